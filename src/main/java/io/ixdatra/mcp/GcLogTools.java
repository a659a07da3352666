/*
 * Handlers of the gc-log toolset. gc_log__read analyses a GC log (and its rotated siblings)
 * through GcLogAnalyzer, makes it the loaded log and returns the full report. The four drill-down
 * tools filter the loaded log's events against a threshold, by default one derived from the log's
 * own p99, and answer with a hint to call gc_log__read first while no log is loaded.
 */
package io.ixdatra.mcp;

import io.ixdatra.reader.AllocationInterval;
import io.ixdatra.reader.GcLogAnalyzer;
import io.ixdatra.reader.GcLogData;
import io.ixdatra.reader.PauseEvent;
import io.ixdatra.reader.PauseStats;
import io.ixdatra.reader.SafepointEvent;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;

/** The gc_log__* tool handlers. */
final class GcLogTools {
    /** Largest GC log file read, per file; 0 disables the cap. */
    static final String MAX_FILE_BYTES = "io.ixdatra.gcLog.maxFileBytes";

    /** The log the last gc_log__read loaded; the drill-down tools work on it. */
    private static final AtomicReference<GcLogData> LOADED = new AtomicReference<>();

    private GcLogTools() {}

    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        return List.of(
                ToolSupport.spec(McpToolCatalog.gcLogReadTool, args -> read(paths, args)),
                drillDown(McpToolCatalog.gcLogPauseOutliersTool, (data, args) -> GcReportBuilder.pauseOutliers(data,
                        threshold(args, "thresholdMs", 200, 2, data.pauseEvents, PauseEvent::durationMs), limit(args))),
                drillDown(McpToolCatalog.gcLogSafepointOutliersTool, (data, args) -> GcReportBuilder.safepointOutliers(
                        data, threshold(args, "thresholdMs", 50, 2, data.safepointEvents, SafepointEvent::stoppedMs),
                        limit(args))),
                drillDown(McpToolCatalog.gcLogHumongousEventsTool, (data, args) -> GcReportBuilder.humongousEvents(
                        data, ToolSupport.integer(args, "minRegions", 1), limit(args))),
                drillDown(McpToolCatalog.gcLogAllocationSpikesTool, (data, args) -> GcReportBuilder.allocationSpikes(
                        data, threshold(args, "minRateMbs", 500, 1.5, data.allocationIntervals,
                                AllocationInterval::mbPerSec), limit(args))));
    }

    private static String read(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        final Path path = paths.resolve(ToolSupport.required(args, "filePath"));
        final boolean findRotated = ToolSupport.bool(args, "findRotated", true);
        if (findRotated && paths.hasRoot()) {
            throw new ToolSupport.ToolException("findRotated is refused when the server has a path root; "
                    + "pass findRotated=false and load each file individually");
        }
        try {
            final GcLogAnalyzer.Analysis analysis = GcLogAnalyzer.analyze(path, findRotated,
                    ToolSupport.maxBytes(MAX_FILE_BYTES, 4L << 30));
            LOADED.set(analysis.data());
            return GcReportBuilder.buildReport(analysis.summary(), analysis.data());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A drill-down tool on the loaded log. */
    private static McpServerFeatures.SyncToolSpecification drillDown(
            final McpSchema.Tool tool,
            final BiFunction<GcLogData, Map<String, Object>, String> handler) {
        return ToolSupport.spec(tool, args -> {
            final GcLogData data = LOADED.get();
            if (data == null) {
                throw new ToolSupport.ToolException("No GC log is loaded; call gc_log__read first");
            }
            return handler.apply(data, args);
        });
    }

    /** The caller's threshold, or max(floor, p99 × factor) over the values of the rows. */
    private static <T> double threshold(final Map<String, Object> args, final String name, final double floor,
                                        final double factor, final List<T> rows, final Function<T, Double> value) {
        final Double given = ToolSupport.number(args, name);
        return given != null ? given : Math.max(floor, PauseStats.of(rows.stream().map(value).toList()).p99() * factor);
    }

    private static int limit(final Map<String, Object> args) {
        return ToolSupport.integer(args, "limit", 20);
    }
}
