/*
 * Handlers of the heap-dump snapshot tools: heap_dump__read loads and analyses a dump into the
 * registry (LoadedDumps) or re-marks a loaded one as default, reconfigure_snapshot re-analyses it
 * with other layout settings, a reference filter or a mapping, list_snapshots and close manage the
 * registry, and get_summary re-renders the baseline summary. select() is how every heap-dump tool
 * picks the dump it works on.
 */
package io.ixdatra.mcp;

import io.ixdatra.reader.HeapAnalysis;
import io.ixdatra.reader.HeapGraph;
import io.ixdatra.reader.HeapSummary;
import io.ixdatra.reader.LoadedDumps;
import io.modelcontextprotocol.server.McpServerFeatures;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.UnaryOperator;

/** The heap_dump__* snapshot tools, and the registration of every heap-dump tool. */
final class HeapDumpTools {
    private HeapDumpTools() {}

    /** The read and reconfigure arguments that change the layout or the dominator filter. */
    private static final List<String> SETTINGS = List.of("jdk_version", "compressed_oops", "compressed_class_pointers",
            "compact_object_headers", "legacy_field_layout", "array_base_offset", "dominator_exclude_refs");

    /**
     * Builds the tool list in a fixed order: the five snapshot tools, then the class, object,
     * JVM-state and class-loader groups, which all get the same path resolver. The summary tool
     * goes through HeapDiff.spec, so a call whose filePaths names two or more dumps gets
     * summaryDiff. A single-dump call gets summary with an empty note, and its other arguments are
     * ignored.
     */
    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        // List.of is wrapped in an ArrayList because List.of returns an immutable list, and the
        // addAll calls below would throw UnsupportedOperationException on it.
        final List<McpServerFeatures.SyncToolSpecification> specs = new ArrayList<>(List.of(
                ToolSupport.spec(McpToolCatalog.heapDumpReadTool, args -> read(paths, args)),
                ToolSupport.spec(McpToolCatalog.heapDumpReconfigureTool, args -> reconfigure(paths, args)),
                ToolSupport.spec(McpToolCatalog.heapDumpListSnapshotsTool, args -> list()),
                ToolSupport.spec(McpToolCatalog.heapDumpCloseTool, args -> close(paths, args)),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpSummaryTool, (g, args) -> summary(g, ""),
                        (dumps, args) -> summaryDiff(dumps))));
        specs.addAll(HeapClassTools.specs(paths));
        specs.addAll(HeapObjectTools.specs(paths));
        specs.addAll(HeapJvmStateTools.specs(paths));
        specs.addAll(HeapClassLoaderTools.specs(paths));
        return specs;
    }

    /** The loaded dump a call targets (filePath, one filePaths entry, an objectId's @label, or the default). */
    static HeapGraph select(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        // The registry is keyed by the same function that read uses, so a filePath given to any
        // tool finds the dump that read stored under that key.
        return LoadedDumps.select(args, keys(paths));
    }

    /** Maps a filePath argument to its registry key: the absolute path, or the path relative to the root. */
    static UnaryOperator<String> keys(final ToolSupport.PathResolver paths) {
        // Each call resolves the path again, so equal inputs give equal keys. With a root, the key
        // is relative to it: a root of /data and a resolved path of /data/a/x.hprof give
        // a/x.hprof. Without a root, the key is the resolved path's text.
        return filePath -> {
            final Path resolved = paths.resolve(filePath);
            return paths.hasRoot() ? paths.root().relativize(resolved).toString() : resolved.toString();
        };
    }

    /**
     * Loads the dump under its key and prepends a note to its summary when some arguments could
     * not take effect.
     */
    private static String read(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        final String filePath = ToolSupport.required(args, "filePath");
        final String key = keys(paths).apply(filePath);
        final String mapping = ToolSupport.string(args, "mapping_path");
        // hit is read before load is called, so it records whether the dump was already in the
        // registry when this call began. The note below relies on that.
        final boolean hit = LoadedDumps.get(key) != null;
        // The lambda can capture only effectively final locals, so a one-element array carries a
        // mapping failure out of it. The failure is recorded, not thrown, so the dump still loads
        // and is analysed without the mapping.
        final String[] mappingError = new String[1];
        final HeapGraph graph = LoadedDumps.load(key, paths.resolve(filePath), g -> {
            if (mapping != null) {
                try {
                    HeapAnalysis.applyMapping(g, paths.resolve(mapping), mapping);
                } catch (IOException | RuntimeException e) {
                    // IOException and RuntimeException are both kept as their toString text for
                    // the note. Any other Throwable propagates.
                    mappingError[0] = e.toString();
                }
            }
            return HeapAnalysis.analyse(g, settings(args));
        });
        String note = "";
        // && binds tighter than ||, so this note appears only for a dump that was already loaded,
        // and only when a layout or filter setting or a mapping_path was passed.
        if (hit && SETTINGS.stream().anyMatch(args::containsKey) || hit && mapping != null) {
            note = "_Already loaded: the layout, filter and mapping arguments were not applied; use "
                    + "heap_dump__reconfigure_snapshot to change them._\n\n";
        } else if (mappingError[0] != null) {
            note = "_Mapping " + mapping + " could not be read (" + mappingError[0] + "); the dump is loaded without "
                    + "deobfuscation. Retry with heap_dump__reconfigure_snapshot and mapping_path._\n\n";
        }
        // The note is placed between the summary title and its Layout section.
        return summary(graph, note);
    }

    /**
     * Reanalyses the dump that select picks, then re-renders its summary with no note.
     */
    private static String reconfigure(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        final HeapGraph graph = select(paths, args);
        final String mapping = ToolSupport.string(args, "mapping_path");
        LoadedDumps.reanalyse(graph, g -> {
            if (mapping != null) {
                try {
                    // Unlike read, a mapping that cannot be read fails the whole call here. Only
                    // IOException is caught, and it is rethrown as IllegalArgumentException from
                    // inside the reanalyse callback.
                    HeapAnalysis.applyMapping(g, paths.resolve(mapping), mapping);
                } catch (IOException e) {
                    throw new IllegalArgumentException("Mapping " + mapping + " could not be read: " + e);
                }
            }
            return HeapAnalysis.analyse(g, settings(args));
        });
        return summary(graph, "");
    }

    /** The layout and dominator-filter arguments of read and reconfigure_snapshot; absent ones are null. */
    private static HeapAnalysis.Settings settings(final Map<String, Object> args) {
        // Each omitted argument stays null, so Settings can tell a setting that was left out from
        // one that was given. The integer fallback of 0 is never used because null is checked
        // first. dominator_exclude_refs becomes a list of strings only when it is a list; any
        // other value gives null.
        return new HeapAnalysis.Settings(
                args.get("jdk_version") == null ? null : ToolSupport.integer(args, "jdk_version", 0),
                flag(args, "compressed_oops"), flag(args, "compressed_class_pointers"),
                flag(args, "compact_object_headers"), flag(args, "legacy_field_layout"),
                args.get("array_base_offset") == null ? null : ToolSupport.integer(args, "array_base_offset", 0),
                args.get("dominator_exclude_refs") instanceof List<?> refs ? refs.stream().map(String::valueOf).toList() : null);
    }

    private static Boolean flag(final Map<String, Object> args, final String name) {
        // Returns a boxed Boolean so that absence (null) survives next to true and false.
        return args.get(name) == null ? null : ToolSupport.bool(args, name, false);
    }

    private static String list() {
        final List<LoadedDumps.Snapshot> all = LoadedDumps.snapshots();
        // An empty registry gets a hint instead of an empty table.
        if (all.isEmpty()) return "No heap dump is loaded; load one with heap_dump__read.";
        final StringBuilder out = new StringBuilder("| | filePath | File size | Est. off-heap | Load time | Layout | Dominator filter |\n"
                + "|---|---|---|---|---|---|---|\n");
        // Sums the estimated off-heap bytes of every snapshot for the footer.
        long total = 0;
        for (final LoadedDumps.Snapshot s : all) {
            total += s.offHeapBytes();
            // The default snapshot gets a * in the first column. A negative fileBytes is shown as
            // "file gone" rather than as a size.
            out.append(s.isDefault() ? "| * | " : "| | ").append(ReportFormat.formatLabel(s.key())).append(" | ")
                    .append(s.fileBytes() < 0 ? "file gone" : ReportFormat.formatBytes(s.fileBytes())).append(" | ")
                    .append(ReportFormat.formatBytes(s.offHeapBytes())).append(" | ")
                    .append(ReportFormat.formatMillis(s.loadMillis())).append(" | ")
                    .append(s.layout()).append(" | ").append(s.referenceFilter()).append(" |\n");
        }
        return out.append("\n`*` = default snapshot. ").append(all.size()).append(" loaded, ~")
                .append(ReportFormat.formatBytes(total)).append(" estimated off-heap.\n").toString();
    }

    private static String close(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        // close maps filePath through the same key function as read. Its result supplies the key
        // that is reported.
        final String key = LoadedDumps.close(ToolSupport.required(args, "filePath"), keys(paths)).key();
        final List<LoadedDumps.Snapshot> left = LoadedDumps.snapshots();
        // The last remaining snapshot is reported as the new default.
        return "Closed " + key + " and freed its off-heap memory. "
                + (left.isEmpty() ? "No heap dump is loaded now." : "Default snapshot: " + left.getLast().key() + ".");
    }

    /** The baseline summary of a dump, after an optional note. */
    private static String summary(final HeapGraph graph, final String note) {
        // The summary is computed once, and every section below reads from it.
        final HeapSummary s = HeapSummary.of(graph);
        final StringBuilder out = new StringBuilder("# Heap dump summary: ").append(ReportFormat.formatLabel(s.key()))
                .append("\n\n").append(note);
        out.append("## Layout\n\n| Setting | Value |\n|---|---|\n");
        s.layout().forEach((k, v) -> row(out, k, ReportFormat.formatLabel(v)));
        row(out, "object header", s.objectHeaderSize() + " bytes (identifier size " + s.identifierSize() + ")");
        if (s.valhalla() != null) {
            // A null reason shows the generated-ID convention text; otherwise the reason follows
            // the status.
            row(out, "Valhalla flattening", s.valhalla().status() + (s.valhalla().reason() == null ? " (HotSpot generated-ID convention)"
                    : ": " + s.valhalla().reason()));
        }
        out.append("\nChange these with heap_dump__reconfigure_snapshot.\n\n## Heap\n\n| Metric | Value |\n|---|---|\n");
        row(out, "Heap size", ReportFormat.formatBytes(s.heapBytes()) + " (shallow, all objects)");
        // The guard keeps an empty heap from dividing 0.0 by 0, which would print NaN. For
        // example, 300 live bytes of a 1,200-byte heap show 25.0%.
        row(out, "Live", String.format(Locale.ROOT, "%s in %,d objects (%.1f%% of the heap)", ReportFormat.formatBytes(s.liveBytes()),
                s.liveObjects(), s.heapBytes() == 0 ? 0 : 100.0 * s.liveBytes() / s.heapBytes()));
        // Garbage is derived rather than stored: heap minus live bytes, and all objects minus live
        // objects.
        row(out, "Garbage (unreachable)", String.format(Locale.ROOT, "%s in %,d objects",
                ReportFormat.formatBytes(s.heapBytes() - s.liveBytes()), s.objects() - s.liveObjects()));
        row(out, "Objects", String.format(Locale.ROOT, "%,d", s.objects()));
        row(out, "Classes", String.format(Locale.ROOT, "%,d", s.classes()));
        row(out, "Class loaders", String.format(Locale.ROOT, "%,d (that defined a class, bootstrap included)", s.classLoaders()));
        row(out, "GC roots", String.format(Locale.ROOT, "%,d", s.gcRoots()));
        row(out, "GC roots (records)", String.format(Locale.ROOT, "%,d", s.gcRootRecords()));
        // Flattened-record counts appear only when Valhalla data is present and has no reason
        // attached.
        if (s.valhalla() != null && s.valhalla().reason() == null) {
            row(out, "Flattened records", String.format(Locale.ROOT, "%,d (live %,d, garbage %,d)",
                    s.valhalla().total(), s.valhalla().live(), s.valhalla().garbage()));
        }
        // A negative file size reads "gone". The gzip member count is added only when there are
        // members.
        row(out, "File", (s.fileBytes() < 0 ? "gone" : ReportFormat.formatBytes(s.fileBytes()))
                + (s.gzMembers() > 0 ? ", gzip with " + s.gzMembers() + " members" : ""));
        // A dump time of zero or less is left out rather than shown as the epoch.
        if (s.dumpTime() > 0) row(out, "Dumped at", Instant.ofEpochMilli(s.dumpTime()).toString());
        out.append("\n## JVM\n\n| Property | Value |\n|---|---|\n");
        row(out, "JDK build", ReportFormat.formatLabel(s.jdkBuild()));
        row(out, "VM", ReportFormat.formatLabel(s.vmVendor()));
        row(out, "JVM languages", String.join(", ", s.languages()));
        row(out, "GC algorithm", s.gcAlgorithm() == null ? "not recorded (no GC MXBean or -XX:+Use…GC argument in the dump)"
                : s.gcAlgorithm() + " (from " + ReportFormat.formatLabel(s.gcEvidence()) + ")");
        // Region rows are shown only for G1 or Shenandoah.
        if (s.gcAlgorithm() != null && (s.gcAlgorithm().equals("G1") || s.gcAlgorithm().equals("Shenandoah"))) {
            row(out, "Region size", s.regionSize() == 0 ? "unknown (no region-size or max-heap argument in the dump)"
                    : ReportFormat.formatBytes(s.regionSize()));
            // The threshold is half the region size: a 4 MiB region gives 2 MiB. It is skipped
            // when the region size is unknown (0).
            if (s.regionSize() > 0) row(out, "Humongous threshold", ReportFormat.formatBytes(s.regionSize() / 2));
        }
        row(out, "Notable flags", s.notableFlags().isEmpty() ? "none found" : ReportFormat.formatLabel(String.join(" ", s.notableFlags())));
        row(out, "VM arguments", s.vmArguments().isEmpty() ? "not in the dump (held only once JMX read them)"
                : ReportFormat.formatLabel(String.join(" ", s.vmArguments())));
        row(out, "Container", s.container());
        return out.toString();
    }

    /**
     * The scalar diff of several dumps' summaries: heap size, object, class, GC-root and garbage
     * rows, the JVM rows, and a warning when the JVMs differ.
     */
    private static String summaryDiff(final List<HeapGraph> dumps) {
        // Summarises each dump once. rows and formats are parallel lists, and formats.get(i)
        // renders the counts of rows.get(i).
        final List<HeapSummary> s = dumps.stream().map(HeapSummary::of).toList();
        final List<HeapDiff.Row> rows = new ArrayList<>();
        final List<LongFunction<String>> formats = new ArrayList<>();
        final LongFunction<String> count = n -> String.format(Locale.ROOT, "%,d", n);
        scalar(rows, formats, s, "Heap size", h -> h.heapBytes(), ReportFormat::formatBytes);
        scalar(rows, formats, s, "Live objects", h -> h.liveObjects(), count);
        scalar(rows, formats, s, "Total objects", h -> h.objects(), count);
        // The cast boxes the value as a Long, the only type HeapDiff counts and passes to format.
        // Any other value is rendered as text.
        scalar(rows, formats, s, "Classes", h -> (long) h.classes(), count);
        scalar(rows, formats, s, "GC roots", h -> h.gcRoots(), count);
        scalar(rows, formats, s, "Garbage", h -> h.heapBytes() - h.liveBytes(), ReportFormat::formatBytes);
        scalar(rows, formats, s, "Garbage objects", h -> h.objects() - h.liveObjects(), count);
        // The JVM rows hold text, so they have no format.
        scalar(rows, formats, s, "JVM (vendor)", HeapSummary::vmVendor, null);
        scalar(rows, formats, s, "JVM version", HeapSummary::jdkBuild, null);
        // The check reads the last two rows, so it relies on the vendor and version rows being
        // added last. A row appended after them would be checked instead. For example, vendors A,
        // A, B give two distinct values and trigger the warning.
        final boolean mismatch = rows.getLast().values().stream().distinct().count() > 1
                || rows.get(rows.size() - 2).values().stream().distinct().count() > 1;
        return HeapDiff.header("Heap dump summary", dumps) + (mismatch ? "**Warning:** the dumps come from different "
                + "JVM vendors or versions, so their counts may not compare like for like.\n\n" : "")
                + HeapDiff.scalars("Metric", dumps.size(), rows, formats);
    }

    private static void scalar(final List<HeapDiff.Row> rows, final List<LongFunction<String>> formats,
            final List<HeapSummary> summaries, final String name, final Function<HeapSummary, Object> value,
            final LongFunction<String> format) {
        // same is null, so rows are compared by their values. scalars shows every row whether or
        // not it changed.
        rows.add(new HeapDiff.Row(name, summaries.stream().map(value).toList(), null));
        formats.add(format);
    }

    private static void row(final StringBuilder out, final String name, final String value) {
        // Appends one two-column table row as given. Callers pass free text through
        // ReportFormat.formatLabel before it reaches this method.
        out.append("| ").append(name).append(" | ").append(value).append(" |\n");
    }
}
