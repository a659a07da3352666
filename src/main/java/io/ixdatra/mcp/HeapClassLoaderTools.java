/*
 * Handlers of the heap-dump class-loader tools: class loaders, modules, service loaders, duplicate classes and duplicate strings.
 * Each reads its rows from ClassLoaderTables or DuplicateStrings on the selected dump, filters and
 * sorts them as its arguments say, and renders one page as a Markdown table whose '#' column
 * counts from the first row of all pages.
 */
package io.ixdatra.mcp;

import io.ixdatra.reader.ClassLoaderTables;
import io.ixdatra.reader.DuplicateStrings;
import io.ixdatra.reader.HeapGraph;
import io.modelcontextprotocol.server.McpServerFeatures;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.LongFunction;

/** The heap-dump class-loader tools: class loaders, modules, service loaders, duplicate classes and duplicate strings. */
final class HeapClassLoaderTools {
    private HeapClassLoaderTools() {}

    /**
     * Four of the five tools go through HeapDiff.spec, which takes both a single-dump renderer and
     * a diff renderer. Duplicate strings uses a plain spec and picks diff mode itself. In the
     * ServiceLoaders diff, rows are keyed by service name and each ServiceLoader counts 1. In the
     * duplicate-classes diff, rows are keyed by class name and carry the number of definitions.
     */
    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        return List.of(
                HeapDiff.spec(paths, McpToolCatalog.heapDumpClassLoadersTool, HeapClassLoaderTools::classLoaders,
                        HeapClassLoaderTools::classLoadersDiff),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpModulesTool, HeapClassLoaderTools::modules,
                        HeapClassLoaderTools::modulesDiff),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpServiceLoadersTool, HeapClassLoaderTools::serviceLoaders,
                        (dumps, args) -> HeapDiff.table("ServiceLoaders", "Service: ServiceLoader instances", dumps,
                                HeapDiff.rows(dumps, ClassLoaderTables::serviceLoaders,
                                        ClassLoaderTables.ServiceLoaderRow::service, null, s -> 1L),
                                args, 100, Long::toString)),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpDuplicateClassesTool, HeapClassLoaderTools::duplicateClasses,
                        (dumps, args) -> HeapDiff.table("Duplicate classes", "Class: definitions", dumps,
                                HeapDiff.rows(dumps, ClassLoaderTables::duplicateClasses,
                                        ClassLoaderTables.DuplicateClassRow::className, null, d -> (long) d.definitions()),
                                args, 100, Long::toString)),
                ToolSupport.spec(McpToolCatalog.heapDumpDuplicateStringsTool, args -> duplicateStrings(paths, args)));
    }

    /** Why a loader is left out: 0 it is not, 1 a JDK builtin under excludeJdk, 2 the className or loaderName filter. */
    private static int excluded(final ClassLoaderTables.LoaderRow l, final Map<String, Object> args) {
        final String className = ToolSupport.string(args, "className");
        final String loaderName = ToolSupport.string(args, "loaderName");
        // The JDK check runs before the filters, so a JDK builtin loader that would also fail
        // className or loaderName is reported as 1. classLoaders relies on this to count it under
        // excludeJdk rather than under the filters.
        if (ToolSupport.bool(args, "excludeJdk", true) && ClassLoaderTables.JDK_LOADERS.contains(l.className())) return 1;
        // The className filter turns slashes into dots, so "java/net" matches
        // "java.net.URLClassLoader". A loaderName filter leaves out every loader whose name is
        // null.
        return className != null && !l.className().contains(className.replace('/', '.'))
                || loaderName != null && (l.name() == null || !l.name().contains(loaderName)) ? 2 : 0;
    }

    /**
     * Sorts every loader into one of three groups: left out as JDK builtin, left out by a filter,
     * or listed. It counts only loaders that defined classes, so the footer can be reconciled with
     * definingLoaderCount.
     */
    private static String classLoaders(final HeapGraph g, final Map<String, Object> args) {
        final boolean excludeJdk = ToolSupport.bool(args, "excludeJdk", true);
        final String className = ToolSupport.string(args, "className");
        final String loaderName = ToolSupport.string(args, "loaderName");
        final List<ClassLoaderTables.LoaderRow> matching = new ArrayList<>();
        // Loaders that defined a class, by why they are not listed: JDK builtin, filtered out.
        int jdk = 0, filtered = 0, listedWithoutClasses = 0;
        for (final ClassLoaderTables.LoaderRow l : ClassLoaderTables.classLoaders(g)) {
            // A 1 or 0, so the sums below count only the loaders that defined at least one class.
            final int defining = l.definedClasses() > 0 ? 1 : 0;
            final int why = excluded(l, args);
            if (why == 1) {
                jdk += defining;
            } else if (why == 2) {
                filtered += defining;
            } else {
                matching.add(l);
                // A listed loader with no defined class adds 1 here. These loaders are subtracted
                // from the listed figure the footer reconciles.
                listedWithoutClasses += 1 - defining;
            }
        }
        final int definingLoaders = ClassLoaderTables.definingLoaderCount(g);
        final int listed = matching.size() - listedWithoutClasses;
        // The table shows the loaders in the order ClassLoaderTables returns them, with no sort of
        // its own; the default page is 100 rows. An empty class path is rendered as an em dash.
        final StringBuilder out = new StringBuilder(table("Class loaders", g, args, 100, matching,
                "| # | Loader | Name | Parent | Defined classes | Retained | Class path |",
                l -> cell(l.loader()) + " | " + ReportFormat.formatLabel(l.name()) + " | "
                        + (l.parent() == null ? "bootstrap" : cell(l.parent())) + " | " + l.definedClasses() + " | "
                        + ReportFormat.formatBytes(l.retainedSize()) + " | "
                        + (l.classPath().isEmpty() ? "—" : ReportFormat.formatLabel(String.join(", ", l.classPath()))),
                "class loaders"));
        // The footer adds up to the summary's count of loaders that defined a class.
        out.append("\nThe heap_dump__read summary's 'Class loaders' (").append(definingLoaders).append(") counts the loaders "
                + "that defined at least one class: ").append(listed).append(" listed here");
        // The JDK count is shown only when excludeJdk is on. With it off, excluded never returns
        // 1, so jdk stays 0.
        if (excludeJdk) out.append(" + ").append(jdk).append(" JDK builtin left out by excludeJdk");
        if (className != null || loaderName != null) out.append(" + ").append(filtered).append(" left out by className/loaderName");
        out.append(" + the bootstrap loader, which is no object");
        // Whatever the listed, JDK and filtered counts and the bootstrap loader do not explain.
        // For example, 12 defining loaders with 5 listed, 3 JDK and 2 filtered leave 12-5-3-2-1 =
        // 1. The term is shown whenever it is non-zero.
        final int unlisted = definingLoaders - listed - jdk - filtered - 1;
        if (unlisted != 0) out.append(" + ").append(unlisted).append(" not found as loader objects");
        out.append('.');
        if (listedWithoutClasses > 0) {
            out.append(" The other ").append(listedWithoutClasses).append(" listed loaders defined no class.");
        }
        return out.append('\n').toString();
    }

    /** Diff of the loaders per class and name (the filters apply). */
    private static String classLoadersDiff(final List<HeapGraph> dumps, final Map<String, Object> args) {
        // Keys each loader by its class name plus its name in parentheses, and counts 1 per
        // loader. Two loaders of the same class with the same name therefore give a value of 2 in
        // one row.
        return HeapDiff.table("Class loaders", "Loader class (name): loaders", dumps, HeapDiff.rows(dumps,
                g -> ClassLoaderTables.classLoaders(g).stream().filter(l -> excluded(l, args) == 0).toList(),
                l -> l.className() + (l.name() == null ? "" : " (" + l.name() + ")"), null, l -> 1L), args, 100, Long::toString);
    }

    /** Diff of the modules per name and version; unnamed modules per loader class. */
    private static String modulesDiff(final List<HeapGraph> dumps, final Map<String, Object> args) {
        // An unnamed module is keyed by the part of its loader label before " @ ", so a loader
        // labelled "X @ Y" gives "(unnamed module of X)". Unnamed modules of one loader class
        // share a row. A version, when present, is appended after "@".
        return HeapDiff.table("Modules", "Module@version: instances", dumps, HeapDiff.rows(dumps, ClassLoaderTables::modules,
                m -> (m.name() != null ? m.name() : "(unnamed module of " + (m.loader() == null ? "bootstrap"
                        : m.loader().substring(0, m.loader().indexOf(" @ "))) + ")")
                        + (m.version() == null ? "" : "@" + m.version()), null, m -> 1L), args, 100, Long::toString);
    }

    private static String modules(final HeapGraph g, final Map<String, Object> args) {
        final List<ClassLoaderTables.ModuleRow> rows = ClassLoaderTables.modules(g);
        final StringBuilder detail = new StringBuilder();
        // detail is filled as a side effect of rendering each row. Since table renders only the
        // rows of the current page, the Provides section covers just the modules shown.
        final String out = table("Modules", g, args, 100, rows,
                "| # | Module | Name | Version | Main class | Loader | Provides |",
                m -> {
                    if (!m.provides().isEmpty()) {
                        // An unnamed module's heading falls back to its object label.
                        detail.append("\n**").append(m.name() == null ? m.module() : m.name()).append("**\n");
                        m.provides().forEach(p -> detail.append("- ").append(p).append('\n'));
                    }
                    return cell(m.module()) + " | " + (m.name() == null ? "(unnamed)" : m.name()) + " | "
                            + ReportFormat.formatLabel(m.version()) + " | " + ReportFormat.formatLabel(m.mainClass())
                            + " | " + (m.loader() == null ? "bootstrap" : cell(m.loader())) + " | " + m.provides().size();
                },
                "modules");
        // The Provides section is added only when some shown module provides a service.
        return rows.isEmpty() ? out + "(No java.lang.Module instances: expected for a JDK 8 or earlier dump.)\n"
                : detail.isEmpty() ? out : out + "\n### Provides (service -> provider classes)\n" + detail;
    }

    private static String serviceLoaders(final HeapGraph g, final Map<String, Object> args) {
        final List<ClassLoaderTables.ServiceLoaderRow> rows = ClassLoaderTables.serviceLoaders(g);
        final StringBuilder detail = new StringBuilder();
        final String out = table("ServiceLoaders", g, args, 100, rows,
                "| # | Service | ServiceLoader | Loader | Providers |",
                s -> {
                    // Each rendered ServiceLoader adds a detail entry, even one with no providers.
                    detail.append("\n**").append(s.service()).append("** (").append(cell(s.serviceLoader())).append(")\n");
                    if (s.providers().isEmpty()) detail.append("- no providers (never iterated)\n");
                    // A provider without an instance was found by the loader but never created.
                    s.providers().forEach(p -> detail.append("- ").append(s.service()).append(" -> ").append(p.className())
                            .append(p.instance() == null ? " [discovered, not instantiated]"
                                    : " [instantiated: " + cell(p.instance()) + "]").append('\n'));
                    return ReportFormat.formatLabel(s.service()) + " | " + cell(s.serviceLoader()) + " | "
                            + (s.loader() == null ? "—" : cell(s.loader())) + " | " + s.providers().size();
                },
                "ServiceLoader instances");
        // Whenever there are rows, the Providers heading is appended. Its entries are limited to
        // the rows of the current page.
        return rows.isEmpty() ? out + "(Nothing used ServiceLoader before the dump.)\n"
                : out + "\n### Providers\n" + detail;
    }

    private static String duplicateClasses(final HeapGraph g, final Map<String, Object> args) {
        // Lists the class names defined by more than one loader, in the order ClassLoaderTables
        // returns them.
        return table("Duplicate classes", g, args, 100, ClassLoaderTables.duplicateClasses(g),
                "| # | Class | Definitions | Instances | Shallow | Retained |",
                d -> cell(d.className()) + " | " + d.definitions() + " | " + d.instances() + " | "
                        + ReportFormat.formatBytes(d.shallowSize()) + " | " + ReportFormat.formatBytes(d.retainedSize()),
                "class names defined by more than one loader");
    }

    private static String duplicateStrings(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        // Rejects the request as soon as includeUnreachable is present with any value, even false,
        // and filePaths holds more than one entry.
        if (args.get("includeUnreachable") != null && args.get("filePaths") instanceof List<?> list && list.size() > 1) {
            throw new ToolSupport.ToolException("includeUnreachable is not supported in diff mode (two or more "
                    + "filePaths), which compares live-only totals");
        }
        // sortBy is checked before any dump is loaded, so a bad value fails even in diff mode,
        // where the order is not used.
        final String sortBy = args.get("sortBy") == null ? "wasted" : args.get("sortBy").toString();
        final Comparator<DuplicateStrings.Group> order = switch (sortBy) {
            case "wasted" -> Comparator.comparingLong(DuplicateStrings.Group::wasted);
            case "instances" -> Comparator.comparingInt(DuplicateStrings.Group::instances);
            case "bytes" -> Comparator.comparingLong(DuplicateStrings.Group::bytes);
            default -> throw new ToolSupport.ToolException("sortBy must be wasted, instances or bytes, got " + sortBy);
        };
        final List<HeapGraph> dumps = HeapDiff.dumps(paths, args);
        if (dumps != null) return duplicateStringsDiff(dumps);
        final boolean includeUnreachable = ToolSupport.bool(args, "includeUnreachable", false);
        final HeapGraph g = HeapDumpTools.select(paths, args);
        final List<DuplicateStrings.Group> groups = new ArrayList<>(DuplicateStrings.groups(g, includeUnreachable));
        // Reversed for largest first. List.sort is stable, so groups with equal keys keep the
        // order DuplicateStrings.groups gave them.
        groups.sort(order.reversed());
        // The total covers all groups, not just the page shown.
        final long wasted = groups.stream().mapToLong(DuplicateStrings.Group::wasted).sum();
        final String out = table("Duplicate strings", g, args, 20, groups,
                "| # | Instances | Arrays | Length | Array bytes | Wasted | Hash | Example |",
                s -> s.instances() + " | " + s.arrays() + " | " + s.length() + " | " + ReportFormat.formatBytes(s.bytes())
                        + " | " + ReportFormat.formatBytes(s.wasted()) + " | " + s.hash() + " | " + cell(s.example()),
                "duplicate-string groups");
        // The total goes under the heading.
        final int body = out.indexOf("\n\n") + 2;
        // body points just past the first blank line, which is the end of table's "## …" heading.
        // The summary is inserted there, between the heading and the table.
        return out.substring(0, body) + "Deduplication potential: " + ReportFormat.formatBytes(wasted) + " (" + wasted
                + " bytes) in " + groups.size() + " groups of " + (includeUnreachable ? "all" : "live")
                + " Strings, sorted by " + sortBy + ". String content is withheld; Hash 0 means hashCode() never ran.\n\n"
                + out.substring(body);
    }

    /** The live-only totals of the duplicate-string groups across the dumps; no content is shown. */
    private static String duplicateStringsDiff(final List<HeapGraph> dumps) {
        // Only live groups are used (includeUnreachable false), which matches the rejection of
        // includeUnreachable in diff mode.
        final List<List<DuplicateStrings.Group>> groups = dumps.stream().map(g -> DuplicateStrings.groups(g, false)).toList();
        final LongFunction<String> count = Long::toString;
        // The three rows are paired in order with the formatters passed to scalars: bytes for
        // wasted, then counts for groups and strings. The group count is cast to long so every row
        // holds a Long.
        final List<HeapDiff.Row> rows = List.of(
                new HeapDiff.Row("Wasted (live; deduplication potential)", groups.stream().map(l -> (Object)
                        l.stream().mapToLong(DuplicateStrings.Group::wasted).sum()).toList(), null),
                new HeapDiff.Row("Groups", groups.stream().map(l -> (Object) (long) l.size()).toList(), null),
                new HeapDiff.Row("Strings in groups", groups.stream().map(l -> (Object)
                        l.stream().mapToLong(DuplicateStrings.Group::instances).sum()).toList(), null));
        return HeapDiff.header("Duplicate strings (live)", dumps) + "String content is withheld.\n\n"
                + HeapDiff.scalars("Total", dumps.size(), rows, List.of(ReportFormat::formatBytes, count, count));
    }

    /**
     * A heading, the page of rows that limit (0 = all) and offset select, each rendered after its
     * rank, and a line saying which rows of how many were shown.
     */
    private static <T> String table(final String title, final HeapGraph g, final Map<String, Object> args,
                                    final int defaultLimit, final List<T> rows, final String header,
                                    final Function<T, String> row, final String noun) {
        final int limit = ToolSupport.integer(args, "limit", defaultLimit);
        final int offset = ToolSupport.integer(args, "offset", 0);
        // Clamping means an offset past the end gives from == to == size. The page is then empty
        // and the "No rows at offset" message is used.
        final int from = Math.min(offset, rows.size());
        // limit 0 means every row. The sum is taken in long so that a large limit cannot overflow
        // int, for example from 10 with limit Integer.MAX_VALUE.
        final int to = limit == 0 ? rows.size() : (int) Math.min(rows.size(), (long) from + limit);
        final StringBuilder out = new StringBuilder("## " + title + " of " + g.key() + "\n\n");
        if (from < to) {
            // Every run of non-pipe characters becomes "---", so the separator has exactly as many
            // columns as the header. For example, "| # | Name |" becomes "|---|---|".
            out.append(header).append('\n').append(header.replaceAll("[^|]+", "---")).append('\n');
            // The rank is i + 1 over all rows, not over the page, so numbering carries across
            // pages.
            for (int i = from; i < to; i++) out.append("| ").append(i + 1).append(" | ").append(row.apply(rows.get(i))).append(" |\n");
            out.append('\n');
        }
        // Empty input, an offset past the end, and a normal page each get their own line. The last
        // names the next offset only when rows remain.
        out.append(rows.isEmpty() ? "No " + noun + " found."
                : from == to ? "No rows at offset " + offset + "; there are " + rows.size() + " " + noun + "."
                : "Rows " + (from + 1) + "-" + to + " of " + rows.size() + " " + noun
                        + (to < rows.size() ? "; pass offset=" + to + " for more." : "."));
        return out.append('\n').toString();
    }

    /** An object label as a code span. */
    private static String cell(final String label) {
        // Backticks become apostrophes so a label cannot close the code span early.
        return "`" + label.replace("`", "'") + "`";
    }
}
