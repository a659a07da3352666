/*
 * Handlers of the heap-dump snapshot tools: heap_dump__read loads a dump into the registry
 * (LoadedDumps) or re-marks a loaded one as default, list_snapshots and close manage the registry.
 * select() is how every heap-dump tool picks the dump it works on.
 */
package io.ixdatra.mcp;

import io.ixdatra.reader.HeapAnalysis;
import io.ixdatra.reader.HeapGraph;
import io.ixdatra.reader.LoadedDumps;
import io.modelcontextprotocol.server.McpServerFeatures;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/** The heap_dump__* snapshot tools, and the registration of every heap-dump tool. */
final class HeapDumpTools {
    private HeapDumpTools() {}

    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        final List<McpServerFeatures.SyncToolSpecification> specs = new ArrayList<>(List.of(
                ToolSupport.spec(McpToolCatalog.heapDumpReadTool, args -> read(paths, args)),
                ToolSupport.spec(McpToolCatalog.heapDumpListSnapshotsTool, args -> list()),
                ToolSupport.spec(McpToolCatalog.heapDumpCloseTool, args ->
                        "Closed " + LoadedDumps.close(ToolSupport.required(args, "filePath"), keys(paths)).key())));
        specs.addAll(HeapClassTools.specs(paths));
        specs.addAll(HeapObjectTools.specs(paths));
        specs.addAll(HeapJvmStateTools.specs(paths));
        specs.addAll(HeapClassLoaderTools.specs(paths));
        return specs;
    }

    /** The loaded dump a call targets (filePath, one filePaths entry, an objectId's @label, or the default). */
    static HeapGraph select(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        return LoadedDumps.select(args, keys(paths));
    }

    /** Maps a filePath argument to its registry key: the absolute path, or the path relative to the root. */
    static UnaryOperator<String> keys(final ToolSupport.PathResolver paths) {
        return filePath -> {
            final Path resolved = paths.resolve(filePath);
            return paths.hasRoot() ? paths.root().relativize(resolved).toString() : resolved.toString();
        };
    }

    private static String read(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        final String filePath = ToolSupport.required(args, "filePath");
        final HeapGraph graph = LoadedDumps.load(keys(paths).apply(filePath), paths.resolve(filePath),
                g -> HeapAnalysis.analyse(g, settings(args)));
        return "Loaded " + graph.key();
    }

    /** The layout and dominator-filter arguments of read and reconfigure_snapshot; absent ones are null. */
    private static HeapAnalysis.Settings settings(final Map<String, Object> args) {
        return new HeapAnalysis.Settings(
                args.get("jdk_version") == null ? null : ToolSupport.integer(args, "jdk_version", 0),
                flag(args, "compressed_oops"), flag(args, "compressed_class_pointers"),
                flag(args, "compact_object_headers"), flag(args, "legacy_field_layout"),
                args.get("array_base_offset") == null ? null : ToolSupport.integer(args, "array_base_offset", 0),
                args.get("dominator_exclude_refs") instanceof List<?> refs ? refs.stream().map(String::valueOf).toList() : null);
    }

    private static Boolean flag(final Map<String, Object> args, final String name) {
        return args.get(name) == null ? null : ToolSupport.bool(args, name, false);
    }

    private static String list() {
        final StringBuilder out = new StringBuilder("| | filePath |\n|---|---|\n");
        final List<HeapGraph> all = LoadedDumps.all();
        for (int i = 0; i < all.size(); i++) {
            out.append(i == all.size() - 1 ? "| * | " : "| | ").append(all.get(i).key()).append(" |\n");
        }
        return out.toString();
    }
}
