/*
 * Handlers of the heap-dump class tools: class histogram, class hierarchy, GC roots, threads and instances.
 * Each reads its arguments, asks the readers (ClassHistogram, HeapRoots, InstanceQuery) for rows of
 * one dump and renders them as Markdown; ranks count from the first row, so they survive paging.
 */
package io.ixdatra.mcp;

import io.ixdatra.reader.ClassHistogram;
import io.ixdatra.reader.HeapGraph;
import io.ixdatra.reader.HeapRoots;
import io.ixdatra.reader.HeapSnapshot;
import io.ixdatra.reader.HexAddressNormalizer;
import io.ixdatra.reader.InstanceQuery;
import io.ixdatra.reader.TypeNameFormatter;
import io.modelcontextprotocol.server.McpServerFeatures;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/** The heap-dump class tools: class histogram, class hierarchy, GC roots, threads and instances. */
final class HeapClassTools {
    private HeapClassTools() {}

    /** Entries of a disambiguation list. */
    private static final int MAX_CHOICES = 50;

    /**
     * Each handler captures the same PathResolver. Diff mode is chosen inside the handlers that
     * support it, not here.
     */
    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        return List.of(
                ToolSupport.spec(McpToolCatalog.heapDumpClassesTool, args -> classes(paths, args)),
                ToolSupport.spec(McpToolCatalog.heapDumpClassHierarchyTool, args -> hierarchy(paths, args)),
                ToolSupport.spec(McpToolCatalog.heapDumpGcRootsTool, args -> gcRoots(paths, args)),
                ToolSupport.spec(McpToolCatalog.heapDumpThreadsTool, args -> threads(paths, args)),
                ToolSupport.spec(McpToolCatalog.heapDumpInstancesTool, args -> instances(paths, args)));
    }

    // ---- heap_dump__get_classes ----

    private static String classes(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        final List<HeapGraph> dumps = HeapDiff.dumps(paths, args);
        // HeapDiff.dumps returns a list only for a multi-dump request. Otherwise a single dump is
        // selected.
        if (dumps != null) return classesDiff(dumps, args);
        final HeapGraph g = HeapDumpTools.select(paths, args);
        // The defaults are scope live, sort retained, and flattening any, which keeps classes with
        // or without flattened instances.
        final String sortBy = choice(args, "sortBy", "retained",
                "count", "size", "retained", "static_retained", "flattened");
        final String scope = choice(args, "scope", "live", "live", "garbage", "all");
        final boolean onlyFlattened = "flattened".equals(choice(args, "flattening", "any", "any", "flattened"));
        final boolean flat = onlyFlattened || "flattened".equals(sortBy);
        // Both flattened options depend on ClassHistogram.valueFlattening for the dump and are
        // refused without it.
        if (flat && !ClassHistogram.valueFlattening(g)) {
            throw new ToolSupport.ToolException("sortBy='flattened' and flattening='flattened' need a dump whose "
                    + "Valhalla value-flattening status is DETECTED_IMPLEMENTATION_HEURISTIC; " + g.key() + " is not one");
        }
        final boolean grouped = "package".equals(choice(args, "groupBy", null, "package"));
        final int limit = ToolSupport.integer(args, "limit", 10), offset = ToolSupport.integer(args, "offset", 0);
        final List<Integer> matched = matched(g, args);
        // Maps scope to two flags: live is (true, false), garbage is (false, true) and all is
        // (true, true). excludeFiller defaults to true only for the garbage scope.
        List<ClassHistogram.Row> rows = ClassHistogram.rows(g, !"garbage".equals(scope), !"live".equals(scope),
                ToolSupport.bool(args, "excludeFiller", "garbage".equals(scope)), matched);
        // The flattened filter runs before grouping, so package rows are built only from classes
        // that have flattened instances.
        if (onlyFlattened) rows = rows.stream().filter(r -> r.flattened() > 0).toList();
        if (grouped) rows = ClassHistogram.byPackage(rows);
        final ToLongFunction<ClassHistogram.Row> metric = switch (sortBy) {
            case "count" -> ClassHistogram.Row::count;
            case "size" -> ClassHistogram.Row::shallow;
            case "static_retained" -> ClassHistogram.Row::staticRetained;
            case "flattened" -> ClassHistogram.Row::flattened;
            default -> ClassHistogram.Row::retained;
        };
        // Copied into an ArrayList because the lists from toList() cannot be sorted in place.
        rows = new ArrayList<>(rows);
        // Sorts by the metric, largest first, with ties broken by name. This keeps the order fixed
        // between calls, so pages do not overlap or skip rows.
        rows.sort(Comparator.comparingLong(metric).reversed().thenComparing(ClassHistogram.Row::name));
        final StringBuilder out = new StringBuilder("## Classes of ").append(g.key()).append(" (scope ").append(scope)
                .append(", sorted by ").append(sortBy).append(")\n\n");
        // Totals cover every row, not just the page shown.
        long count = 0, shallow = 0;
        for (ClassHistogram.Row r : rows) {
            count += r.count();
            shallow += r.shallow();
        }
        out.append(rows.size()).append(grouped ? " packages, " : " classes, ").append(count).append(" objects, ")
                .append(ReportFormat.formatBytes(shallow)).append(" shallow\n\n");
        // The table header is written only when the offset falls inside the rows.
        if (offset < rows.size()) {
            out.append("| # | ").append(grouped ? "Package" : "Class")
                    .append(" | Count | Shallow | Retained | Static Retained | % Live |")
                    .append(flat ? " Flattened |" : "")
                    .append("\n|---|---|---|---|---|---|---|").append(flat ? "---|" : "").append('\n');
        }
        // Ranks are i + 1 over the whole sorted list, so they stay the same across pages.
        for (int i = offset; i < Math.min(rows.size(), offset + limit); i++) {
            final ClassHistogram.Row r = rows.get(i);
            out.append("| ").append(i + 1).append(" | ").append(ReportFormat.formatLabel(r.label())).append(" | ")
                    .append(r.count()).append(" | ").append(ReportFormat.formatBytes(r.shallow())).append(" | ")
                    .append(ReportFormat.formatBytes(r.retained())).append(" | ")
                    .append(ReportFormat.formatBytes(r.staticRetained())).append(" | ")
                    .append(ClassHistogram.percentLive(g, r.retained())).append(" |")
                    .append(flat ? " " + r.flattened() + " |" : "").append('\n');
        }
        // The footer counts against rows.size(), which is the number of packages when grouped.
        return out.append(footer(offset, limit, rows.size())).toString();
    }

    /**
     * Diff of the live histogram: the instance-count series for sortBy count or size, the retained
     * series for retained or static_retained; a row is unchanged when its instance count is.
     * Generated class names are folded by HexAddressNormalizer unless normalizeGenerated=false.
     */
    private static String classesDiff(final List<HeapGraph> dumps, final Map<String, Object> args) {
        // The diff defaults to sortBy count, while a single dump defaults to retained. Any option
        // that needs other than live classes, or the flattened or package views, is refused.
        final String sortBy = choice(args, "sortBy", "count", "count", "size", "retained", "static_retained", "flattened");
        if ("flattened".equals(sortBy) || "flattened".equals(choice(args, "flattening", "any", "any", "flattened"))
                || ToolSupport.string(args, "groupBy") != null
                || !"live".equals(choice(args, "scope", "live", "live", "garbage", "all"))) {
            throw new ToolSupport.ToolException("diff mode (two or more filePaths) compares live classes only: "
                    + "sortBy='flattened', flattening='flattened', groupBy and a scope other than live are not supported");
        }
        final String className = ToolSupport.string(args, "className");
        final Map<HeapGraph, List<ClassHistogram.Row>> histograms = new HashMap<>();
        for (HeapGraph g : dumps) {
            // Each dump contributes its live histogram only (true, false). Here excludeFiller
            // defaults to false.
            histograms.put(g, ClassHistogram.rows(g, true, false, ToolSupport.bool(args, "excludeFiller", false),
                    className == null ? null
                            : ClassHistogram.matchClasses(g, className, ToolSupport.bool(args, "useRegex", false))));
        }
        final boolean normalize = ToolSupport.bool(args, "normalizeGenerated", true);
        // With normalization on, generated class names that differ only in an embedded address
        // fall into one key. The label shows the normalized name only when normalizing changed it.
        final Function<ClassHistogram.Row, String> key = r -> normalize ? HexAddressNormalizer.normalize(r.name()) : r.name();
        final Function<ClassHistogram.Row, String> label = r -> key.apply(r).equals(r.name()) ? r.label() : key.apply(r);
        final Map<String, HeapDiff.Row> counts = HeapDiff.rows(dumps, histograms::get, key, label, r -> r.count());
        final boolean retained = sortBy.endsWith("retained");
        final Map<String, HeapDiff.Row> rows = new HashMap<>(counts);
        // For the retained sorts, each row's values become retained sizes. The instance counts are
        // kept as the third value, and per the method comment they decide whether a row is
        // unchanged.
        if (retained) {
            HeapDiff.rows(dumps, histograms::get, key, label, r -> r.retained()).forEach((k, r) ->
                    rows.put(k, new HeapDiff.Row(r.label(), r.values(), counts.get(k).values())));
        }
        // The note appears only when flattening is detected in some of the dumps but not all.
        final long flattenedDumps = dumps.stream().filter(ClassHistogram::valueFlattening).count();
        return HeapDiff.header("Classes (live, sortBy " + sortBy + ")", dumps)
                + (flattenedDumps > 0 && flattenedDumps < dumps.size() ? "Note: Valhalla flattening is detected in only some "
                        + "of these dumps; their instance counts include flattened value records.\n\n" : "")
                + HeapDiff.section(retained ? "Class (retained)" : "Class (instances)", dumps.size(), rows, args, 25,
                        retained ? ReportFormat::formatBytes : Long::toString);
    }

    // ---- heap_dump__get_class_hierarchy ----

    private static String hierarchy(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        final HeapGraph g = HeapDumpTools.select(paths, args);
        // The default is direct subclasses. none skips the subclass section entirely.
        final String mode = choice(args, "subclassMode", "direct", "none", "direct", "recursive");
        final String objectId = ToolSupport.string(args, "objectId");
        final int classIndex;
        // objectId takes precedence; className is consulted only without it.
        if (objectId != null) {
            classIndex = ClassHistogram.classOfObject(g, objectId);
        } else {
            if (ToolSupport.string(args, "className") == null) {
                throw new ToolSupport.ToolException("pass className or objectId");
            }
            final List<Integer> matched = matched(g, args);
            // An ambiguous name returns a list of choices rather than an error, capped at
            // MAX_CHOICES entries plus a count of the rest.
            if (matched.size() > 1) {
                final StringBuilder out = new StringBuilder("className '").append(args.get("className"))
                        .append("' matches ").append(matched.size()).append(" classes; call again with one of these ")
                        .append("objectIds, or with useRegex=true and anchors (^...$):\n\n");
                for (int i = 0; i < Math.min(matched.size(), MAX_CHOICES); i++) {
                    out.append("- ").append(ClassHistogram.label(g, matched.get(i))).append('\n');
                }
                if (matched.size() > MAX_CHOICES) {
                    out.append("- … ").append(matched.size() - MAX_CHOICES).append(" more\n");
                }
                return out.toString();
            }
            // matched has already thrown when nothing matched, so there is exactly one class here.
            classIndex = matched.getFirst();
        }
        // The defaults are depth 4 and 50 subclasses. The depth limit is shown in the heading only
        // for recursive mode.
        final int depthLimit = ToolSupport.integer(args, "subclassDepthLimit", 4);
        final ClassHistogram.Hierarchy h = ClassHistogram.hierarchy(g, classIndex, mode, depthLimit,
                ToolSupport.integer(args, "maxSubclasses", 50));
        final StringBuilder out = new StringBuilder("## Class hierarchy of ")
                .append(ClassHistogram.label(g, classIndex))
                .append("\n\nSuper-chain (root → self; live instances):\n\n");
        for (ClassHistogram.Row r : h.superChain()) out.append("- ").append(entry(r)).append('\n');
        if (!"none".equals(mode)) {
            out.append("\nSubclasses (").append(mode).append("recursive".equals(mode) ? ", depth ≤ " + depthLimit : "")
                    .append("): ")
                    .append(h.subclassTotal()).append("\n\n");
            for (ClassHistogram.SubclassEntry e : h.subclasses()) {
                // Indents two spaces per level below the first, so depth must be at least 1.
                out.append("  ".repeat(e.depth() - 1)).append("- ").append(entry(e.row())).append('\n');
            }
            // This note appears only when maxSubclasses cut the list short.
            if (h.subclasses().size() < h.subclassTotal()) {
                out.append("\nShowing ").append(h.subclasses().size()).append(" of ").append(h.subclassTotal())
                        .append(" subclasses; raise maxSubclasses for more.\n");
            }
        }
        return out.toString();
    }

    private static String entry(final ClassHistogram.Row r) {
        return r.label() + " — " + r.count() + " instances, shallow " + ReportFormat.formatBytes(r.shallow())
                + ", retained " + ReportFormat.formatBytes(r.retained());
    }

    // ---- heap_dump__get_gc_roots ----

    private static String gcRoots(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        // type must be one of HeapRoots.ROOT_TYPES. Null means every type.
        final String type = choice(args, "type", null, HeapRoots.ROOT_TYPES.toArray(String[]::new));
        final List<HeapGraph> dumps = HeapDiff.dumps(paths, args);
        if (dumps != null) return gcRootsDiff(dumps, type, args);
        final HeapGraph g = HeapDumpTools.select(paths, args);
        final int limit = ToolSupport.integer(args, "limit", 50), offset = ToolSupport.integer(args, "offset", 0);
        final Map<String, List<HeapRoots.RootEntry>> groups = HeapRoots.gcRoots(g, type);
        final StringBuilder out = new StringBuilder("## GC roots of ").append(g.key())
                .append("\n\nDistinct rooted objects per root type ")
                .append("(an object rooted several ways appears under each).\n");
        groups.forEach((name, entries) -> {
            // Without a type, empty root types are skipped. A requested type always gets its
            // heading, even with a count of 0.
            if (entries.isEmpty() && type == null) return;
            out.append("\n### ").append(name).append(" (").append(entries.size()).append(")\n\n");
            if (entries.isEmpty()) return;
            // Every root type is paged with the same offset and limit, and limit 0 shows all
            // entries.
            final int end = limit == 0 ? entries.size() : Math.min(entries.size(), offset + limit);
            if (offset < end) out.append("| # | Object | Class | Shallow | Retained |\n|---|---|---|---|---|\n");
            for (int i = offset; i < end; i++) {
                final HeapRoots.RootEntry e = entries.get(i);
                out.append("| ").append(i + 1).append(" | ").append(e.objectId())
                        .append(" | ").append(ReportFormat.formatLabel(e.className())).append(" | ")
                        .append(ReportFormat.formatBytes(e.shallow())).append(" | ")
                        .append(ReportFormat.formatBytes(e.retained())).append(" |\n");
            }
            // Passing the full size as the limit when it is 0 makes the footer report every entry
            // as shown.
            out.append(footer(offset, limit == 0 ? entries.size() : limit, entries.size()));
        });
        return out.toString();
    }

    /** Diff of the rooted objects of each root type, counted per class; each type's table paged on its own. */
    private static String gcRootsDiff(final List<HeapGraph> dumps, final String type, final Map<String, Object> args) {
        // Each dump's roots are gathered once and then read per type.
        final Map<HeapGraph, Map<String, List<HeapRoots.RootEntry>>> groups = new HashMap<>();
        for (HeapGraph g : dumps) groups.put(g, HeapRoots.gcRoots(g, type));
        final StringBuilder out = new StringBuilder(HeapDiff.header("GC roots", dumps))
                .append("Distinct rooted objects per root type, counted per class.\n");
        // Walks ROOT_TYPES in their fixed order, and counts rooted objects per class name within
        // each type.
        for (String t : HeapRoots.ROOT_TYPES) {
            if (type != null && !type.equals(t)) continue;
            final Map<String, HeapDiff.Row> rows = HeapDiff.rows(dumps, g -> groups.get(g).get(t),
                    HeapRoots.RootEntry::className, null, e -> 1L);
            if (rows.isEmpty() && type == null) continue;
            out.append("\n### ").append(t).append("\n\n")
                    .append(HeapDiff.section("Class (rooted objects)", dumps.size(), rows, args, 50, Long::toString));
        }
        return out.toString();
    }

    // ---- heap_dump__get_threads ----

    private static String threads(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        final List<HeapGraph> dumps = HeapDiff.dumps(paths, args);
        if (dumps != null) {
            // In diff mode, threads are keyed by name and compared by retained size.
            return HeapDiff.table("Threads", "Thread (retained)", dumps, HeapDiff.rows(dumps, HeapRoots::threads,
                    HeapRoots.ThreadRow::name, null, t -> t.retained()), args, 50, ReportFormat::formatBytes);
        }
        final HeapGraph g = HeapDumpTools.select(paths, args);
        final boolean byName = "name".equals(choice(args, "sortBy", "retained", "retained", "name"));
        final int limit = ToolSupport.integer(args, "limit", 50), offset = ToolSupport.integer(args, "offset", 0);
        // frame_limit 0 prints every frame of a stack.
        final int frameLimit = ToolSupport.integer(args, "frame_limit", 0);
        final boolean summary = ToolSupport.bool(args, "summary", false);
        final List<HeapRoots.ThreadRow> rows = new ArrayList<>(HeapRoots.threads(g));
        // Ties in retained size are broken by name, so the order stays stable across pages.
        rows.sort(byName ? Comparator.comparing(HeapRoots.ThreadRow::name)
                : Comparator.comparingLong(HeapRoots.ThreadRow::retained).reversed()
                        .thenComparing(HeapRoots.ThreadRow::name));
        // Both ends are clamped to the list size, so an offset past the end gives an empty page.
        final List<HeapRoots.ThreadRow> page = rows.subList(Math.min(offset, rows.size()),
                Math.min(rows.size(), offset + limit));
        final String head = "## Threads of " + g.key() + " (" + rows.size() + ", sorted by "
                + (byName ? "name" : "retained") + ")\n\n";
        // Full stacks are tried first. If the text would exceed ToolSupport.INLINE_CAP, the code
        // falls through to the summary table below. summary=true goes straight to that table.
        if (!summary) {
            final StringBuilder out = new StringBuilder(head);
            for (int i = 0; i < page.size(); i++) {
                final HeapRoots.ThreadRow t = page.get(i);
                out.append("### #").append(offset + i + 1).append(" \"").append(t.name()).append("\" — ")
                        .append(t.label()).append("\n\n").append(facts(g, t)).append("\n\n");
                final int shown = frameLimit == 0 ? t.frames().size() : Math.min(frameLimit, t.frames().size());
                if (!t.frames().isEmpty()) {
                    out.append("```\n");
                    for (String f : t.frames().subList(0, shown)) out.append(f).append('\n');
                    if (shown < t.frames().size()) {
                        out.append("… ").append(t.frames().size() - shown).append(" more frames\n");
                    }
                    out.append("```\n\n");
                }
            }
            if (out.length() <= ToolSupport.INLINE_CAP) return out.append(footer(offset, limit, rows.size())).toString();
        }
        final StringBuilder out = new StringBuilder(head);
        if (!summary) {
            // This note explains the fallback only when summary was not asked for.
            out.append("The stacks exceed the inline cap; summary mode ")
                    .append("(page with limit/offset or pass frame_limit for stacks).\n\n");
        }
        out.append("| # | Thread | Type | State | Daemon | Priority | Retained | % Live | Frames |\n")
                .append("|---|---|---|---|---|---|---|---|---|\n");
        for (int i = 0; i < page.size(); i++) {
            final HeapRoots.ThreadRow t = page.get(i);
            // Ranks continue from the offset, matching the verbose form.
            out.append("| ").append(offset + i + 1).append(" | ")
                    .append(ReportFormat.formatLabel(t.name() + " (" + t.label() + ")")).append(" | ")
                    .append(t.virtual() ? "virtual" : "platform").append(" | ").append(ReportFormat.formatLabel(t.state()))
                    .append(" | ").append(t.daemon() == null ? "—" : t.daemon()).append(" | ")
                    .append(t.priority() == null ? "—" : t.priority()).append(" | ")
                    .append(ReportFormat.formatBytes(t.retained())).append(" | ")
                    .append(ClassHistogram.percentLive(g, t.retained())).append(" | ").append(t.frames().size()).append(" |\n");
        }
        return out.append(footer(offset, limit, rows.size())).toString();
    }

    private static String facts(final HeapGraph g, final HeapRoots.ThreadRow t) {
        // A null daemon flag or priority is left out rather than shown as a dash.
        return (t.virtual() ? "virtual" : "platform") + ", state " + (t.state() == null ? "—" : t.state())
                + (t.daemon() == null ? "" : t.daemon() ? ", daemon" : ", non-daemon")
                + (t.priority() == null ? "" : ", priority " + t.priority())
                + ", retained " + ReportFormat.formatBytes(t.retained())
                + " (" + ClassHistogram.percentLive(g, t.retained()) + " live)";
    }

    // ---- heap_dump__get_instances ----

    private static String instances(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        final HeapGraph g = HeapDumpTools.select(paths, args);
        // A random sample is not a stable order. The ranks below therefore start at 1 and no
        // paging footer is added.
        final String sortBy = choice(args, "sortBy", "retained", "retained", "shallow", "random");
        final boolean random = "random".equals(sortBy);
        final int limit = ToolSupport.integer(args, "limit", 10), offset = ToolSupport.integer(args, "offset", 0);
        final List<String> fields = list(args, "fields", String.class);
        // Field names with "@" or "." are rejected, because projection matches them only against
        // declared field names.
        for (String f : fields == null ? List.<String>of() : fields) {
            if (f.startsWith("@") || f.contains(".")) {
                throw new ToolSupport.ToolException("fields takes plain declared field names; not '" + f
                        + "' (use filters for pseudo-fields and paths)");
            }
        }
        List<Integer> classes = null;
        final StringBuilder out = new StringBuilder();
        // classes stays null when no className is given. Otherwise it holds the matched classes,
        // widened with subclasses on request, and they are listed for the caller.
        if (ToolSupport.string(args, "className") != null) {
            classes = matched(g, args);
            if (ToolSupport.bool(args, "includeSubclasses", false)) classes = ClassHistogram.withSubclasses(g, classes);
            out.append("Resolved classes: ");
            for (int i = 0; i < classes.size(); i++) {
                out.append(i > 0 ? ", " : "").append(ClassHistogram.label(g, classes.get(i)));
            }
            out.append("\n\n");
        }
        final List<?> filters = list(args, "filters", Map.class);
        final boolean unreachable = ToolSupport.bool(args, "includeUnreachable", false);
        final InstanceQuery.Result result = InstanceQuery.find(g, classes, unreachable,
                filters == null ? List.of() : filters, sortBy, offset, limit);
        out.append("## Instances in ").append(g.key()).append(": ").append(result.matched())
                .append(unreachable ? " (live and unreachable)" : " (live)").append(", ")
                .append(random ? "random sample" : "sorted by " + sortBy).append("\n\n");
        // A fields list gives the compact one-row-per-instance table; without one, each instance
        // gets its own block.
        if (fields != null) {
            projection(out, result.page(), fields, random ? 0 : offset);
        } else {
            for (int i = 0; i < result.page().size(); i++) {
                block(out, result.page().get(i), (random ? 0 : offset) + i + 1);
            }
        }
        return random ? out.toString()
                : out.append(footer(offset, limit, (int) Math.min(Integer.MAX_VALUE, result.matched()))).toString();
    }

    /** The verbose block of one instance: header, Value line for arrays, field table. */
    private static void block(final StringBuilder out, final InstanceQuery.Instance in, final int rank) {
        out.append("### #").append(rank).append(' ').append(in.label()).append("\n\nShallow ")
                .append(ReportFormat.formatBytes(in.snapshot().shallowSize())).append(", retained ")
                .append(ReportFormat.formatBytes(in.snapshot().retainedSize())).append("\n\n");
        if (in.value() != null) out.append("Value: ").append(in.value()).append("\n\n");
        // An object with no fields gets just its header lines, without a field table.
        if (in.snapshot().fields().isEmpty()) return;
        HeapObjectTools.fieldTable(out, in.snapshot().fields(), in.fieldTypes());
        out.append('\n');
    }

    /** The compact table: one row per instance, one column per requested field ("*": all declared). */
    private static void projection(final StringBuilder out, final List<InstanceQuery.Instance> page,
            final List<String> fields, final int offset) {
        // The LinkedHashSet keeps the requested order and drops duplicates. "*" adds every field
        // name of every instance on the page, in the order first seen.
        final Set<String> columns = new LinkedHashSet<>();
        for (String f : fields) {
            if (!f.equals("*")) columns.add(f);
            else for (InstanceQuery.Instance in : page) in.snapshot().fields().forEach(v -> columns.add(v.name()));
        }
        out.append("| # | Object ID | Class | Shallow | Retained |");
        for (String c : columns) out.append(' ').append(c).append(" |");
        out.append("\n|---|---|---|---|---|").append("---|".repeat(columns.size())).append('\n');
        for (int i = 0; i < page.size(); i++) {
            final InstanceQuery.Instance in = page.get(i);
            final HeapSnapshot s = in.snapshot();
            out.append("| ").append(offset + i + 1).append(" | ")
                    .append(in.label().substring(in.label().lastIndexOf(" @ ") + 3)).append(" | ")
                    .append(ReportFormat.formatLabel(TypeNameFormatter.typeName(s.className()))).append(" | ")
                    .append(ReportFormat.formatBytes(s.shallowSize())).append(" | ")
                    .append(ReportFormat.formatBytes(s.retainedSize())).append(" |");
            for (String c : columns) {
                // The first field with the column's name supplies the value. An instance without
                // that field shows "-".
                final String value = s.fields().stream().filter(v -> v.name().equals(c))
                        .map(HeapSnapshot.FieldValue::value).findFirst().orElse("-");
                out.append(' ').append(ReportFormat.formatLabel(value)).append(" |");
            }
            out.append('\n');
        }
    }

    // ---- shared ----

    /** The classes className names (substring, or RE2 find() with useRegex); none is an error. */
    private static List<Integer> matched(final HeapGraph g, final Map<String, Object> args) {
        // Returns null when no className is given, which callers treat as no class restriction. It
        // is an error only when a name is given and matches nothing.
        final String className = ToolSupport.string(args, "className");
        final boolean useRegex = ToolSupport.bool(args, "useRegex", false);
        final List<Integer> classes = ClassHistogram.matchClasses(g, className, useRegex);
        if (className != null && classes.isEmpty()) {
            throw new ToolSupport.ToolException("No class matches '" + className + "' in " + g.key()
                    + (useRegex ? " (RE2 find() on internal and pretty names)" : ""));
        }
        return className == null ? null : classes;
    }

    /** An enum argument: its value, the default when absent, an error when not one of the choices. */
    private static String choice(final Map<String, Object> args, final String name, final String defaultValue,
            final String... choices) {
        final String value = ToolSupport.string(args, name);
        // An absent argument takes the default, which may be null.
        if (value == null) return defaultValue;
        if (!List.of(choices).contains(value)) {
            throw new ToolSupport.ToolException(name + " must be one of " + String.join(", ", choices)
                    + "; got '" + value + "'");
        }
        return value;
    }

    /** A list argument whose entries have the given type, or null when absent. */
    private static <T> List<T> list(final Map<String, Object> args, final String name, final Class<T> type) {
        final Object value = args.get(name);
        if (value == null) return null;
        // Any non-list value, or any entry of another type, is rejected. The message says
        // "objects" for Map entries and "strings" otherwise.
        if (!(value instanceof List<?> items) || !items.stream().allMatch(type::isInstance)) {
            throw new ToolSupport.ToolException(name + " must be an array of "
                    + (type == Map.class ? "objects" : "strings"));
        }
        return items.stream().map(type::cast).toList();
    }

    /** "Showing a–b of n", with the offset of the next page when there is one. */
    private static String footer(final int offset, final int limit, final int total) {
        if (total == 0) return "No entries.\n";
        // For offset 20, limit 10 and total 25, end is 25 and the result is "Showing 21–25 of
        // 25.". With offset 0, the result is "Showing 1–10 of 25; next page: offset=10.".
        final int end = Math.min(total, offset + limit);
        if (offset >= total) return "Offset " + offset + " is past the last of " + total + " entries.\n";
        return "Showing " + (offset + 1) + "–" + end + " of " + total
                + (end < total ? "; next page: offset=" + end : "") + ".\n";
    }
}
