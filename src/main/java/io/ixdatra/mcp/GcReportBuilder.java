/*
 * Turns one parsed GC log analysis (`GcLogData`), plus a `GcLogSummary` of which files were read
 * or skipped, into a Markdown report. `buildReport` writes an optional note about skipped sibling
 * files, an optional TL;DR, and a file-properties table, then calls a fixed sequence of section
 * renderers. Each renderer reads only the data object and returns a string, and `appendSection`
 * drops blank ones and puts one blank line between the rest. Four package-level methods render
 * filtered event tables on demand, with a threshold and row limit chosen by the caller. Numeric
 * fields stored as negative are treated as unknown and are shown as "—" or left out.
 */
package io.ixdatra.mcp;

import static io.ixdatra.mcp.ReportFormat.formatBytes;
import static io.ixdatra.mcp.ReportFormat.formatLabel;
import static io.ixdatra.mcp.ReportFormat.formatMillis;

import io.ixdatra.reader.AllocationInterval;
import io.ixdatra.reader.GcEventKind;
import io.ixdatra.reader.GcLogData;
import io.ixdatra.reader.GcLogRecords;
import io.ixdatra.reader.GcLogSummary;
import io.ixdatra.reader.HumongousEvent;
import io.ixdatra.reader.ParallelYoungEvent;
import io.ixdatra.reader.PauseEvent;
import io.ixdatra.reader.PauseStats;
import io.ixdatra.reader.SafepointEvent;
import io.ixdatra.reader.ZgcStallStats;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static rendering helpers; the private constructor keeps it from being instantiated.
 */
class GcReportBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(GcReportBuilder.class);

    private GcReportBuilder() {}

    /**
     * Builds the whole report in a fixed order: sibling note, TL;DR, File, the analysis sections,
     * then safepoints last. Sections that render as blank are skipped by `appendSection`. Sections
     * that have no data but return an explanatory sentence still appear. Those sentences have no
     * heading, so they sit between headed sections as plain paragraphs.
     */
    static String buildReport(GcLogSummary summary, GcLogData result) {
        var sb = new StringBuilder();

        // A non-empty skipped list means other files in the set were left unparsed because each
        // began a separate JVM run. The same flag later makes `heapSizingSection` withhold its
        // assessment.
        var hasSiblings = !summary.skipped.isEmpty();
        if (hasSiblings) {
            // Names are sorted so the note lists them in the same order whatever order the summary
            // holds them in.
            var skippedNames = summary.skipped.stream()
                    .map(Path::getFileName)
                    .map(Object::toString)
                    .sorted()
                    .toList();
            // The note is appended to `sb` directly, not through `appendSection`. It ends with its
            // own blank line and always comes before the TL;DR.
            sb.append("> **Note:** ").append(skippedNames.size())
              .append(" sibling file(s) were skipped — each starts with its own JVM startup banner, ")
              .append("indicating separate JVM runs rather than log rotation segments. ")
              .append("Only `").append(Path.of(summary.location).getFileName()).append("` was parsed. ")
              .append("Skipped: `").append(String.join("`, `", skippedNames)).append("`. ")
              .append("To analyse another run, call `gc_log__read` with that file path directly. ")
              .append("Metrics below reflect the single parsed file only.\n\n");
        }
        // The File table goes into its own builder because it has to be placed after the TL;DR,
        // which is computed later.
        var fileBlock = new StringBuilder();
        fileBlock.append("## File\n\n");
        fileBlock.append("| Property | Value |\n|---|---|\n");
        fileBlock.append(String.format("| Path | %s |%n", summary.location));
        // `combinedSize` sums the sizes of every parsed file. `maxMtime` keeps the newest
        // modification time. Zero for `maxMtime` means no file's attributes could be read.
        long combinedSize = 0;
        long maxMtime = 0;
        for (var member : summary.files) {
            try {
                // Any failure to read a file's attributes is swallowed, and that file then adds
                // nothing to the size or the timestamp. So a missing file lowers the reported size
                // rather than failing the report.
                var attrs = Files.readAttributes(member, BasicFileAttributes.class);
                combinedSize += attrs.size();
                maxMtime = Math.max(maxMtime, attrs.lastModifiedTime().toMillis());
            } catch (Exception ex) {
                // skip
            }
        }
        fileBlock.append(String.format("| Size | %s |%n", formatBytes(combinedSize)));
        // The "Last modified" row is left out when no attribute read succeeded and `maxMtime` is
        // still 0.
        if (maxMtime > 0) {
            fileBlock.append(String.format("| Last modified | %s |%n", Instant.ofEpochMilli(maxMtime)));
        }
        if (summary.rotated) {
            var memberNames = summary.files.stream().map(Path::getFileName).map(Object::toString).toList();
            // At most five names are listed. With seven files, for example, the cell shows the
            // first five joined by commas, then " … +2 more".
            var listStr = memberNames.size() <= 5
                    ? String.join(", ", memberNames)
                    : String.join(", ", memberNames.subList(0, 5)) + " … +" + (memberNames.size() - 5) + " more";
            fileBlock.append(String.format("| Files parsed | Rotated set (%d files): %s |%n",
                    memberNames.size(), listStr));
        } else {
            fileBlock.append("| Files parsed | Single file |\n");
        }
        // `formatUptimeRange` returns null when both the wall-clock time and the uptime are
        // unknown, and the matching row is then omitted.
        var logStart = formatUptimeRange(result.startEpochMillis, result.startUptimeSec);
        var logEnd   = formatUptimeRange(result.endEpochMillis, result.endUptimeSec);
        if (logStart != null) fileBlock.append(String.format("| Log starts | %s |%n", logStart));
        if (logEnd   != null) fileBlock.append(String.format("| Log ends | %s |%n", logEnd));
        // The span is cast from seconds to whole milliseconds by truncation. For example, 12.3456
        // s becomes 12345 ms before `formatMillis` formats it.
        fileBlock.append(String.format("| Log span | %s |%n", formatMillis((long) (result.durationSec * 1000))));

        // TL;DR is emitted before the ## File block.
        var tldr = tldrSection(result);

        if (!tldr.isEmpty()) appendSection(sb, tldr);
        appendSection(sb, fileBlock.toString());
        appendSection(sb, buildGcSummary(result));
        appendSection(sb, pauseSummary(result));
        appendSection(sb, causeBreakdown(result));
        appendSection(sb, heapTrendSection(result));
        appendSection(sb, allocationRateSection(result));
        appendSection(sb, promotionRateSection(result));
        appendSection(sb, reclamationSection(result));
        appendSection(sb, concurrentPhaseSection(result));
        appendSection(sb, g1SubphaseSection(result));
        appendSection(sb, zgcPerformanceSection(result));
        appendSection(sb, referenceSection(result));
        appendSection(sb, zgcStatsSection(result));
        appendSection(sb, tenuringSection(result));
        appendSection(sb, g1RegionSection(result));
        appendSection(sb, fullGcPhasesSection(result));
        appendSection(sb, parallelYoungSection(result));
        // `hasSiblings` is passed as the `suspect` flag, which replaces the sizing assessment with
        // a SUSPECT marker.
        appendSection(sb, heapSizingSection(result, hasSiblings));
        appendSection(sb, cpuTimeSection(result));
        appendSection(sb, jvmConfigSection(result));
        var metaspace = metaspaceSection(result);
        if (!metaspace.isEmpty()) appendSection(sb, metaspace);
        var tsStats = sampledThroughputSection(result);
        if (!tsStats.isEmpty()) appendSection(sb, tsStats);
        var dedup = g1StringDedupSection(result);
        if (!dedup.isEmpty()) appendSection(sb, dedup);
        // The safepoint section is appended without the trailing blank line, so the report ends on
        // its last line of text. This section never returns an empty string, because it returns a
        // fallback message when it has no data.
        sb.append(safepointSection(result).stripTrailing());
        return sb.toString();
    }

    /**
     * Strips trailing whitespace, skips sections left empty, and otherwise adds exactly two
     * newlines. For example, "## X\n\n| a |\n" is appended as "## X\n\n| a |" followed by "\n\n".
     */
    private static void appendSection(StringBuilder sb, String section) {
        var trimmed = section.stripTrailing();
        if (trimmed.isEmpty()) return;
        sb.append(trimmed).append("\n\n");
    }

    /**
     * Formats a log boundary as wall-clock time and/or uptime seconds.
     * Returns null if neither is known.
     * @param epochMs epoch millis, or negative if unknown
     * @param uptimeSec uptime seconds, or negative if unknown
     */
    private static String formatUptimeRange(long epochMs, double uptimeSec) {
        // Only negative values mean unknown, so an uptime of exactly 0 s still counts as known.
        boolean hasWall = epochMs >= 0;
        boolean hasUptime = uptimeSec >= 0;
        if (!hasWall && !hasUptime) return null;
        if (hasWall && hasUptime) {
            // With both values known, the result is the ISO-8601 instant followed by the uptime to
            // three decimals, such as " (uptime 12.500s)".
            return Instant.ofEpochMilli(epochMs) + " (uptime " + String.format("%.3f", uptimeSec) + "s)";
        }
        if (hasWall) return Instant.ofEpochMilli(epochMs).toString();
        return "uptime " + String.format("%.3f", uptimeSec) + "s";
    }

    /**
     * Renders the headline metrics table, plus two optional notes: one about a severe tail pause
     * behind high throughput, and one about C4 coverage.
     */
    private static String buildGcSummary(GcLogData result) {
        var sb = new StringBuilder();
        sb.append("## GC Summary\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        sb.append(String.format("| Collector | %s |%n", result.collector));
        sb.append(String.format("| Format | %s |%n", result.unifiedLogging ? "Unified (JDK 9+)" : "Pre-unified (JDK 8)"));
        sb.append(String.format("| Total events | %,d |%n", result.totalEvents));
        sb.append(String.format("| STW events | %,d |%n", result.stwEvents));
        sb.append(String.format("| Throughput | %.2f%% |%n", result.throughputPercent));
        sb.append(String.format("| Total STW time | %s |%n", formatMillis((long) result.totalStwMs)));
        // Region size is stored in KB. Casting to long before the 10-bit shift gives bytes without
        // int overflow. The humongous threshold is half a region, so 1024 KB regions give a 1 MB
        // region size and a 512 KB threshold.
        if (result.g1Regions.available() && result.g1Regions.heapRegionSizeKb() > 0) {
            sb.append(String.format("| G1 heap region size | %s |%n", formatBytes((long) result.g1Regions.heapRegionSizeKb() << 10)));
            sb.append(String.format("| Humongous threshold | ≥ %s |%n", formatBytes(((long) result.g1Regions.heapRegionSizeKb() << 10) / 2)));
        }

        // The tail warning is only considered when average throughput is above 95%. That is the
        // case where the throughput figure could hide a long pause.
        if (result.throughputPercent > 95) {
            double worstMs = -1;
            String worstLabel = null;
            // The scan goes through enum order and skips CONCURRENT, because concurrent phases are
            // not application pauses. The strict `>` keeps the earlier kind on a tie.
            for (var kind : GcEventKind.values()) {
                var ps = result.pauseStats.get(kind);
                if (ps == null || kind == GcEventKind.CONCURRENT) continue;
                if (ps.max() > worstMs) {
                    worstMs = ps.max();
                    worstLabel = pauseCategoryName(kind);
                }
            }
            // Only a worst pause over one second triggers the note. For example, 98% throughput
            // with a 2500 ms Full GC prints "worst Full GC pause was …".
            if (worstMs > 1000) {
                sb.append(String.format(
                        "%n_Throughput is high on average but the tail is severe — " +
                                "worst %s pause was %s. Treat this as a tail-latency problem, not a throughput problem._\n",
                        worstLabel, formatMillis((long) worstMs)));
            }
        }

        // `isC4` adds a fixed paragraph saying which analyses the C4 log format supports.
        if (result.isC4) {
            sb.append("\n_C4 (Azul Zing) log support covers GC cycles, STW pauses, safepoints, " +
                      "heap trend, allocation rate, and reclamation. Promotion rate, tenuring, " +
                      "metaspace, and per-phase breakdowns are not extracted from C4 logs yet._\n");
        }

        return sb.toString();
    }

    /**
     * Returns a bare sentence with no heading when no pause statistics exist, so the report still
     * explains the gap.
     */
    private static String pauseSummary(GcLogData result) {
        var sb = new StringBuilder();
        if (result.pauseStats.isEmpty()) {
            return "No GC pause events found in this log.\n";
        }

        sb.append("## Pause Summary by Category\n\n");
        sb.append("| Category | Count | Min | p50 | p95 | p99 | Max | Total |\n");
        sb.append("|---|---:|---:|---:|---:|---:|---:|---:|\n");

        // Looping over enum values instead of the map gives rows a fixed order, whatever map type
        // `pauseStats` is. Kinds with no statistics are skipped.
        for (var kind : GcEventKind.values()) {
            var ps = result.pauseStats.get(kind);
            if (ps == null) continue;
            // The Total column is rounded to the nearest millisecond with `Math.round`. Other
            // sections truncate with a long cast.
            sb.append(String.format("| %s | %,d | %.1f ms | %.1f ms | %.1f ms | %.1f ms | %.1f ms | %s |%n",
                    pauseCategoryName(kind), ps.count(), ps.min(), ps.p50(), ps.p95(), ps.p99(), ps.max(),
                    formatMillis(Math.round(ps.total()))));
        }

        // This footnote only appears when a Concurrent row was printed, because concurrent
        // durations are wall-clock time and are left out of throughput.
        if (result.pauseStats.containsKey(GcEventKind.CONCURRENT)) {
            sb.append("\n_Note: Concurrent phase durations include wall-clock time, not application pause time. ")
              .append("Throughput is computed from STW categories only._\n");
        }

        return sb.toString();
    }

    /**
     * Rows follow the order of `result.causes` as stored; nothing is sorted here.
     */
    private static String causeBreakdown(GcLogData result) {
        if (result.causes.isEmpty()) {
            return "No GC cause data found in this log.\n";
        }
        var sb = new StringBuilder();
        sb.append("## GC Cause Breakdown\n\n");
        sb.append("| Cause | Count | Total Pause |\n|---|---:|---:|\n");
        for (var cc : result.causes) {
            sb.append(String.format("| %s | %,d | %s |%n",
                    formatLabel(cc.cause()), cc.count(), formatMillis((long) cc.totalPauseMs())));
        }
        return sb.toString();
    }

    /**
     * This switch expression has no default, so adding a `GcEventKind` constant without a case
     * here stops compilation instead of silently mislabelling it.
     */
    private static String pauseCategoryName(GcEventKind kind) {
        return switch (kind) {
            case YOUNG -> "Young";
            case MIXED -> "Mixed (G1)";
            case FULL -> "Full GC";
            case REMARK -> "Remark / InitialMark";
            case CONCURRENT -> "Concurrent";
            case C4_NEW_PAUSE -> "C4 New pause";
            case C4_OLD_PAUSE -> "C4 Old pause";
            case OTHER -> "Other";
        };
    }

    /**
     * Renders a table of pause events ≥ {@code thresholdMs}, in the order they are stored.
     * The threshold is chosen by the caller; this method just filters and renders.
     * {@code limit} == 0 means no cap.
     */
    static String pauseOutliers(GcLogData result, double thresholdMs, int limit) {
        // The filter is inclusive (`>=`) and keeps the stored order of `pauseEvents`, so the first
        // rows are the earliest matches, not the largest.
        var filtered = new ArrayList<PauseEvent>();
        for (var e : result.pauseEvents) {
            if (e.durationMs() >= thresholdMs) filtered.add(e);
        }

        if (filtered.isEmpty()) {
            return String.format("No STW events exceeded %.0f ms (threshold = max(200, p99×2) = %.0f ms).%n",
                    thresholdMs, thresholdMs);
        }

        int total = filtered.size();
        // A limit of 0 shows every match. Otherwise the row count is capped; with limit 10 and 25
        // matches, 10 rows print and the footer reports 15 more.
        int show = (limit == 0) ? total : Math.min(limit, total);

        var sb = new StringBuilder();
        sb.append(String.format("## Top pause outliers (threshold %.0f ms, showing %d of %d)%n%n",
                thresholdMs, show, total));
        sb.append("| # | Duration | Category | Cause | Timestamp | Heap Before | Heap After | User CPU | Kernel CPU |\n");
        sb.append("|---:|---:|---|---|---:|---:|---:|---:|---:|\n");

        for (int i = 0; i < show; i++) {
            var e = filtered.get(i);
            // Each optional field is printed only when it is non-negative, and "—" is shown
            // otherwise. Heap values are in KB and are shifted left 10 bits to get bytes.
            sb.append(String.format("| %d | **%.1f ms** | %s | %s | %s | %s | %s | %s | %s |%n",
                    i + 1,
                    e.durationMs(),
                    pauseCategoryName(e.kind()),
                    formatLabel(e.cause()),
                    e.timestampSec() >= 0 ? String.format("%.3f s", e.timestampSec()) : "—",
                    e.heapBeforeKb() >= 0 ? formatBytes(e.heapBeforeKb() << 10) : "—",
                    e.heapAfterKb() >= 0 ? formatBytes(e.heapAfterKb() << 10) : "—",
                    e.userCpuSec() >= 0 ? String.format("%.3f s", e.userCpuSec()) : "—",
                    e.kernelCpuSec() >= 0 ? String.format("%.3f s", e.kernelCpuSec()) : "—"));
        }

        if (filtered.size() > show) {
            sb.append(String.format("%n… %d more outliers not shown%n", filtered.size() - show));
        }
        return sb.toString();
    }

    /**
     * Reports after-GC occupancy from the collector-independent heap trend. When that has no
     * samples but ZGC has its own trend, it points to the ZGC section so the numbers are not shown
     * twice.
     */
    private static String heapTrendSection(GcLogData result) {
        var ht = result.heapTrend;
        if (ht.samples() == 0) {
            if (result.zgc.available() && result.zgc.zgcHeapTrend().samples() > 0) {
                return "Heap occupancy trend is shown in the ZGC Performance section.\n";
            }
            return "No heap occupancy data in this GC log.\n";
        }
        var sb = new StringBuilder();
        sb.append("## Heap Trend (after-GC occupancy)\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        // `Locale.ROOT` keeps the upper-casing the same whatever the JVM's default locale is.
        sb.append(String.format("| Trend | **%s** |%n", ht.trend().toUpperCase(Locale.ROOT)));
        if (ht.startKb() >= 0) sb.append(String.format("| Start | %s |%n", formatBytes(ht.startKb() << 10)));
        if (ht.endKb() >= 0)   sb.append(String.format("| End | %s |%n", formatBytes(ht.endKb() << 10)));
        sb.append(String.format("| Data points | %,d |%n", ht.samples()));
        if (ht.meanKb() >= 0)  sb.append(String.format("| Mean | %s |%n", formatBytes(ht.meanKb() << 10)));
        if (ht.p95Kb() >= 0)   sb.append(String.format("| p95 | %s |%n", formatBytes(ht.p95Kb() << 10)));
        if (ht.peakKb() >= 0)  sb.append(String.format("| Peak | %s |%n", formatBytes(ht.peakKb() << 10)));
        // Trend strings are compared exactly and in lower case, so only "growing" adds the
        // heap-dump hint.
        if ("growing".equals(ht.trend())) {
            sb.append("\n_Growing live data across the log duration — consider loading a heap dump captured from the same JVM to identify the leaking class._\n");
        }
        return sb.toString();
    }

    /**
     * Needs statistics built from consecutive Young GC intervals. Otherwise it returns an
     * explanation, which also notes that ZGC and Shenandoah do not expose eden deltas.
     */
    private static String allocationRateSection(GcLogData result) {
        var ar = result.allocationRate;
        if (!ar.stats().available()) {
            return "Allocation rate not available — no consecutive Young GC events with young-gen occupancy data. " +
                   "ZGC and Shenandoah do not expose eden deltas.\n";
        }
        var sb = new StringBuilder();
        sb.append("## Allocation Rate\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        // Adds the Intervals count and the mean, p99 and max rows, each suffixed "MB/s".
        appendMsStatsRows(sb, ar.stats(), "MB/s", "Intervals");
        sb.append(String.format("| Spikey | %s |%n",
                ar.spikey() ? "**yes** (peak > 3× mean)" : "no"));
        // The spikey flag is computed elsewhere and only read here. When it is set, the bold "yes"
        // row is followed by a profiling hint.
        if (ar.spikey()) {
            sb.append("\n_Bursty allocation detected. Large spikes drive premature Young collections " +
                      "and increase promotion pressure. Profile object allocation sites._\n");
        }
        return sb.toString();
    }

    /**
     * When no MB/s promotion statistics exist, generational ZGC with major-cycle data gets a
     * pointer to the per-cycle figures in the ZGC section. All other collectors get the generic
     * explanation.
     */
    private static String promotionRateSection(GcLogData result) {
        var pr = result.promotionRate;
        if (!pr.stats().available()) {
            if (result.zgc.generational() && result.zgc.zgcMajorCycle().available()) {
                return "Promotion rate not available as MB/s — generational ZGC promotion is shown per " +
                       "major cycle in the ZGC Performance section.\n";
            }
            return "Promotion rate not available — no consecutive Young GC events with old-gen occupancy data.\n";
        }
        var sb = new StringBuilder();
        sb.append("## Promotion Rate\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        appendMsStatsRows(sb, pr.stats(), "MB/s", "Intervals");
        sb.append(String.format("| Accelerating | %s |%n",
                pr.accelerating() ? "**yes** (last third > 1.5× first third)" : "no"));
        // The accelerating flag comes from the analysis, and the row text describes its rule. This
        // branch only adds the warning paragraph.
        if (pr.accelerating()) {
            sb.append("\n_Promotion rate is accelerating — old gen is filling faster over time. " +
                      "Full GC spiral likely if unchecked. Check allocation rate and object lifetimes._\n");
        }
        return sb.toString();
    }

    /**
     * Reclamation statistics are stored in KB, so they are rendered through `appendByteStatsRows`,
     * which converts them to human-readable bytes.
     */
    private static String reclamationSection(GcLogData result) {
        var rc = result.reclamation;
        if (!rc.stats().available()) {
            return "No reclamation data available.\n";
        }
        var sb = new StringBuilder();
        sb.append("## Reclamation Efficiency\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        appendByteStatsRows(sb, rc.stats(), "Data points");
        sb.append(String.format("| Trend | **%s** |%n", rc.trend().toUpperCase(Locale.ROOT)));
        // Only the exact trend "declining" adds the leak-signal note. Any other trend just shows
        // the upper-cased value.
        if ("declining".equals(rc.trend())) {
            sb.append("\n_Declining reclamation efficiency: each GC cycle recovers less memory than " +
                      "earlier ones. This is an early leak signal — live data is accumulating faster " +
                      "than the collector can reclaim it. Combine with gc_log__get_heap_trend._\n");
        }
        return sb.toString();
    }

    /**
     * Reports per-pause CPU time summed over GC worker threads. The whole section depends on
     * user-CPU statistics being available; without them it prints how to enable CPU logging.
     */
    private static String cpuTimeSection(GcLogData result) {
        if (!result.userCpu.available()) {
            return "No CPU timing data in this GC log.\n" +
                    "Enable with `-Xlog:gc*,gc+cpu=info` (unified) or `-XX:+PrintGCDetails` (pre-unified).\n";
        }
        var sb = new StringBuilder();
        sb.append("## Sys vs User CPU Time\n\n");
        sb.append("_Values are CPU-seconds summed across all parallel GC worker threads per pause. ")
          .append("On an N-core box, expect user-CPU per pause to be up to N× the wall-clock pause duration._\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        sb.append(String.format("| Events with CPU data | %,d |%n", result.userCpu.count()));
        // Only reported with at least 5 such events among at least 20 with CPU data.
        if (result.kernelGtUserEvents >= 5
                && result.userCpu.count() >= 20) {
            // The share is kernel-greater events divided by events with CPU data. For example, 6
            // of 40 prints "6 (15.0%)".
            sb.append(String.format("| Kernel > User events | %,d (%.1f%%) |%n",
                    result.kernelGtUserEvents,
                    (double) result.kernelGtUserEvents / result.userCpu.count() * 100));
        }
        // Parallelism is the mean over events of user CPU seconds divided by wall-clock pause
        // seconds. Events without CPU data (negative) and pauses under 1 ms are skipped, so tiny
        // denominators do not inflate the mean. For example, 0.8 s of user CPU over a 100 ms pause
        // counts as 8.0.
        double parallelismSum = 0;
        int parallelismCount = 0;
        for (var e : result.pauseEvents) {
            if (e.userCpuSec() < 0 || e.durationMs() < 1) continue;
            double wallSec = e.durationMs() / 1000.0;
            parallelismSum += e.userCpuSec() / wallSec;
            parallelismCount++;
        }
        if (parallelismCount > 0) {
            sb.append(String.format("| GC parallelism (mean userCPU / wallPause) | %.1f |%n",
                    parallelismSum / parallelismCount));
        }
        // The user and kernel tables use the unit "s", because these statistics hold CPU seconds,
        // not milliseconds.
        sb.append("\n**User CPU-seconds per pause (sum across GC workers)**\n\n" +
                  "| Metric | Value |\n|---|---|\n");
        appendMsStatsRows(sb, result.userCpu, "s", "Count");
        sb.append("\n**Kernel CPU-seconds per pause (sum across GC workers)**\n\n" +
                  "| Metric | Value |\n|---|---|\n");
        appendMsStatsRows(sb, result.kernelCpu, "s", "Count");

        // The ratio needs a non-negative kernel mean and a positive user mean, which rules out
        // division by zero. For example, 0.03 / 0.05 = 0.60, which is above 0.5 and adds the
        // OS-interference note.
        if (result.kernelCpu.mean() >= 0 && result.userCpu.mean() > 0) {
            double ratio = result.kernelCpu.mean() / result.userCpu.mean();
            sb.append(String.format("%n| Kernel/user ratio (mean) | %.2f |%n", ratio));
            if (ratio > 0.5) {
                sb.append("\n_High kernel-to-user ratio (> 0.5) suggests OS-level interference: " +
                          "I/O pressure, swap activity, or CPU scheduler contention. " +
                          "Investigate with `iostat` and `vmstat` at the time of the pauses._\n");
            }
        }
        return sb.toString();
    }

    /**
     * Treats a zero `totalBeforeMixed` as "no concurrent phases". Otherwise it prints the
     * keeping-up verdict and a per-phase statistics table.
     */
    private static String concurrentPhaseSection(GcLogData result) {
        var cp = result.concurrentPhases;
        if (cp.totalBeforeMixed() == 0) {
            return "No concurrent GC phase data in this log. Purely stop-the-world collectors " +
                   "(Serial, Parallel) have no concurrent phases.\n";
        }
        var sb = new StringBuilder();
        sb.append("## Concurrent Phase Stats\n\n");
        sb.append(String.format("| Keeping up | **%s** |%n",
                cp.keepingUp() ? "YES" : "NO — " + formatLabel(cp.reason())));

        sb.append("\n### Time per phase type\n\n");
        sb.append("| Phase | Count | Min | p50 | p95 | p99 | Max | Total |\n");
        sb.append("|---|---:|---:|---:|---:|---:|---:|---:|\n");
        // Phase rows follow the iteration order of the `phaseStats` map.
        for (var entry : cp.phaseStats().entrySet()) {
            var ps = entry.getValue();
            sb.append(String.format("| %s | %,d | %.1f ms | %.1f ms | %.1f ms | %.1f ms | %.1f ms | %s |%n",
                    formatLabel(entry.getKey()), ps.count(), ps.min(), ps.p50(), ps.p95(), ps.p99(),
                    ps.max(), formatMillis(Math.round(ps.total()))));
        }
        // The fallback warning depends only on the `keepingUp` flag. The reason text is already
        // shown in the verdict row above.
        if (!cp.keepingUp()) {
            sb.append("\n_Concurrent phases are not keeping up with the application's allocation rate. ");
            sb.append("This leads to full/stop-the-world fallback collections. ");
            sb.append("Consider reducing allocation rate, increasing heap size, or tuning concurrent thread count._\n");
        }
        return sb.toString();
    }

    /**
     * Has three outcomes: a non-G1 message, a G1 message with no region data, or the region table.
     * The humongous note at the end is added only when humongous samples exist.
     */
    private static String g1RegionSection(GcLogData result) {
        var rs = result.g1Regions;
        if (!rs.available()) return "Region stats are G1-specific. This log used a different collector (" + formatLabel(result.collector) + ").\n";
        // A G1 log that has neither humongous samples nor old-gen region statistics gets the
        // logging hint instead of an empty table.
        if (rs.samples() == 0 && !rs.oldGenLive().available()) {
            return "No G1 region data found in this log. Enable with -Xlog:gc+heap*.\n";
        }
        var sb = new StringBuilder();
        sb.append("## G1 Region Stats\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        sb.append(String.format("| GC events observing humongous regions | %,d |%n", rs.samples()));
        if (rs.humongousLive().available()) {
            var s = rs.humongousLive();
            sb.append(String.format("| Mean humongous regions live (per GC, snapshot) | %.1f |%n", s.mean()));
            sb.append(String.format("| p99 humongous regions live (per GC, snapshot) | %,.0f |%n", s.p99()));
            sb.append(String.format("| Peak humongous regions live (per GC, snapshot) | %,.0f |%n", s.max()));
        }
        if (rs.oldGenLive().available()) {
            var s = rs.oldGenLive();
            sb.append(String.format("| Old-gen data points | %,d |%n", s.count()));
            sb.append(String.format("| Mean old-gen regions (after GC) | %.1f |%n", s.mean()));
            sb.append(String.format("| p99 old-gen regions (after GC) | %,.0f |%n", s.p99()));
            sb.append(String.format("| Peak old-gen regions (after GC) | %,.0f |%n", s.max()));
        }
        if (rs.heapRegionSizeKb() > 0) {
            sb.append(String.format("| Heap region size | %s |%n",
                    formatBytes((long) rs.heapRegionSizeKb() << 10)));
            sb.append(String.format("| Humongous threshold | ≥ %s |%n",
                    formatBytes(((long) rs.heapRegionSizeKb() << 10) / 2)));
            // Max regions is the estimated heap from the sizing analysis divided by region size,
            // with integer division. For example, 4,194,304 KB / 2048 KB = 2048 regions. The row
            // is left out when there is no estimate.
            long maxHeapKb = result.heapSizing.estimatedHeapKb();
            if (maxHeapKb > 0) {
                long maxRegions = maxHeapKb / rs.heapRegionSizeKb();
                sb.append(String.format("| Max heap regions | %,d |%n", maxRegions));
            }
        }
        if (rs.samples() > 0) {
            // 32768 KB is 32 MB, the value treated here as the largest region size. At or above
            // it, the advice drops the larger-region suggestion.
            String recommendation = rs.heapRegionSizeKb() >= 32768
                    ? "G1 region size is already at its maximum (32 MB) — reduce large object allocation size"
                    : "Consider using a larger G1 region size (-XX:G1HeapRegionSize) or reducing large object allocation size";
            sb.append(String.format("%n_Humongous allocations (objects ≥ region-size/2) bypass Eden and go " +
                    "directly to old gen, increasing Full GC pressure. The numbers above are per-GC snapshots " +
                    "of how many regions are live in old gen as humongous — not per-allocation deltas. One " +
                    "large object survives across many GCs, so 'peak live regions × region size' is an upper " +
                    "bound on cumulative humongous footprint, not the size of any single object. %s._\n",
                    recommendation));
        }
        return sb.toString();
    }

    /**
     * Shows peak live data, the estimated heap capacity and the headroom, then either the
     * analysis's assessment or, when `suspect` is set, a fixed SUSPECT verdict with an
     * explanation.
     */
    private static String heapSizingSection(GcLogData result, boolean suspect) {
        var hs = result.heapSizing;
        var sb = new StringBuilder();
        sb.append("## Heap Sizing Recommendation\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        // Sizes of zero or less are treated as unknown here, so their rows are omitted rather than
        // shown as 0 B.
        if (hs.peakLiveKb() > 0) {
            sb.append(String.format("| Peak live data | %s |%n",
                    formatBytes(hs.peakLiveKb() << 10)));
        }
        if (hs.estimatedHeapKb() > 0) {
            sb.append(String.format("| Estimated -Xmx | %s |%n",
                    formatBytes(hs.estimatedHeapKb() << 10)));
            // `headroomPct` is a fraction, so 0.25 prints as "25.0%". It is shown only when an
            // estimated heap exists.
            sb.append(String.format("| Headroom | %.1f%% |%n", hs.headroomPct() * 100));
        }
        // With sibling runs skipped, the assessment string is never shown, because the data covers
        // one file from a multi-run set.
        if (suspect) {
            sb.append("| Assessment | **SUSPECT** |\n");
            sb.append("\n_Assessment suppressed — metrics were derived from a single file extracted from a " +
                    "multi-run sibling set. The sizing recommendation requires a complete log from one JVM run. " +
                    "Use the skipped file paths to load each run individually._\n");
        } else {
            // The assessment strings are compared exactly. Values other than "unknown",
            // "undersized" and "oversized" get the row but no explanatory note.
            sb.append(String.format("| Assessment | **%s** |%n", hs.assessment().toUpperCase(Locale.ROOT)));
            if ("unknown".equals(hs.assessment())) {
                sb.append("\n_Heap capacity could not be determined from this log. " +
                          "Enable -Xlog:gc+heap* for memory pool sizes._\n");
            } else if ("undersized".equals(hs.assessment())) {
                sb.append(String.format("%n_Heap is undersized — less than 20%% headroom above peak live data. " +
                                "Peak live = %s, estimated capacity = %s. Consider increasing -Xmx._\n",
                        formatBytes(hs.peakLiveKb() << 10),
                        formatBytes(hs.estimatedHeapKb() << 10)));
            } else if ("oversized".equals(hs.assessment())) {
                sb.append(String.format("%n_Heap appears oversized — more than 60%% headroom. " +
                                "Peak live = %s, estimated capacity = %s. " +
                                "Consider reducing -Xmx to free memory for other processes and reduce GC scan time._\n",
                        formatBytes(hs.peakLiveKb() << 10),
                        formatBytes(hs.estimatedHeapKb() << 10)));
            }
        }
        return sb.toString();
    }

    /**
     * Always returns text, either a how-to-enable message or the table. `buildReport` relies on
     * this when it appends this section last without `appendSection`.
     */
    private static String safepointSection(GcLogData result) {
        var sp = result.safepoints;
        if (!sp.available()) {
            return "No safepoint data in this log.\n" +
                   "Enable with: `-Xlog:safepoint*` (unified, JDK 9+) or " +
                   "`-XX:+PrintGCApplicationStoppedTime` (pre-unified, JDK 8).\n";
        }
        var sb = new StringBuilder();
        sb.append("## Safepoint Stats\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        sb.append(String.format("| Safepoint count | %,d |%n", sp.count()));
        sb.append(String.format("| Total application stopped | %s |%n",
                formatMillis((long) sp.totalStoppedMs())));
        // The TTSP count, mean, p99 and max rows continue the same table with the "ms" suffix. A
        // max over 200 ms adds the counted-loop hint.
        if (sp.ttsp().available()) {
            appendMsStatsRows(sb, sp.ttsp(), "ms", "TTSP events");
            if (sp.ttsp().max() > 200) {
                sb.append("\n_High TTSP (> 200 ms) means threads took a long time to reach a safe point. " +
                        "Look for long running counted loops or tight spin loops not reaching a safepoint poll. " +
                        "Add `-XX:+UseCountedLoopSafepoints` (JDK 11+)._\n");
            }
        }
        if (!sp.categories().isEmpty()) {
            sb.append("\n### Stop-time per safepoint trigger\n\n");
            sb.append("| Trigger | Count | Min | p50 | p95 | p99 | Max | Total |\n");
            sb.append("|---|---:|---:|---:|---:|---:|---:|---:|\n");
            // Trigger names are printed as stored, without `formatLabel`, unlike labels in the
            // other tables. Rows follow the map's iteration order.
            for (var entry : sp.categories().entrySet()) {
                var ps = entry.getValue();
                sb.append(String.format("| %s | %,d | %.1f ms | %.1f ms | %.1f ms | %.1f ms | %.1f ms | %s |%n",
                        entry.getKey(), ps.count(), ps.min(), ps.p50(), ps.p95(), ps.p99(), ps.max(),
                        formatMillis(Math.round(ps.total()))));
            }
            // The trigger-vocabulary note appears only when an "unknown" category or a biased-lock
            // revocation category is present, the two cases it explains.
            boolean hasUnknown = sp.categories().containsKey("unknown");
            boolean hasBiasRevoke = sp.categories().containsKey("RevokeBias")
                    || sp.categories().containsKey("BulkRevokeBias");
            if (hasUnknown || hasBiasRevoke) {
                sb.append("\n_Trigger names come from gcsee's closed `VMOperations` enum (BulkRevokeBias, " +
                        "CGC_Operation, Cleanup, Deoptimize, EnableBiasedLocking, Exit, G1CollectForAllocation, " +
                        "RevokeBias). Other VM operations — RedefineClasses, ICBufferFull, ThreadDump, etc. — " +
                        "are reported as `unknown`. High `RevokeBias`/`BulkRevokeBias` volume on JDK 11 indicates " +
                        "biased-lock revocation pressure; consider `-XX:-UseBiasedLocking`._\n");
            }
        }
        return sb.toString();
    }

    /** Appends count, mean, p99 and max rows for a stats block, each value suffixed with {@code unit}. */
    private static void appendMsStatsRows(StringBuilder sb,
                                           PauseStats ps,
                                           String unit,
                                           String countLabel) {
        // Adds nothing when the statistics are unavailable. The unit is spliced into the format
        // string, so it must not contain '%'. An empty unit prints the bare number to three
        // decimals.
        if (!ps.available()) return;
        String fmt = unit.isEmpty() ? "%.3f" : "%.3f " + unit;
        sb.append(String.format("| %s | %,d |%n", countLabel, ps.count()));
        sb.append(String.format("| Mean | " + fmt + " |%n", ps.mean()));
        sb.append(String.format("| p99 | " + fmt + " |%n", ps.p99()));
        sb.append(String.format("| Max | " + fmt + " |%n", ps.max()));
    }

    /**
     * Appends mean/p99/max rows for a KB-unit PauseStats section,
     * converting to human-readable byte units automatically.
     */
    private static void appendByteStatsRows(StringBuilder sb,
                                             PauseStats ps,
                                             String countLabel) {
        // Values are in KB, multiplied by 1024 and truncated to whole bytes. For example, a mean
        // of 1536.7 KB becomes 1,573,580 bytes. Each negative value drops only its own row.
        if (!ps.available()) return;
        sb.append(String.format("| %s | %,d |%n", countLabel, ps.count()));
        if (ps.mean() >= 0) sb.append(String.format("| Mean | %s |%n", formatBytes((long)(ps.mean() * 1024))));
        if (ps.p99()  >= 0) sb.append(String.format("| p99 | %s |%n", formatBytes((long)(ps.p99()  * 1024))));
        if (ps.max()  >= 0) sb.append(String.format("| Max | %s |%n", formatBytes((long)(ps.max()   * 1024))));
    }

    /**
     * Returns an empty string, which `appendSection` skips, when no JVM configuration was parsed.
     * Every other row is guarded on its own field being present or positive.
     */
    private static String jvmConfigSection(GcLogData result) {
        var jc = result.jvmConfig;
        if (!jc.available()) return "";
        var sb = new StringBuilder();
        sb.append("## JVM Configuration\n\n");
        sb.append("| Setting | Value |\n|---|---|\n");
        if (jc.vmVersion() != null)
            sb.append(String.format("| JDK version | %s |%n", formatLabel(jc.vmVersion())));
        if (jc.activeProcessors() > 0)
            sb.append(String.format("| CPUs | %d total |%n", jc.activeProcessors()));
        if (jc.physicalMemoryMb() > 0)
            sb.append(String.format("| Machine memory | %s |%n", formatBytes(jc.physicalMemoryMb() << 10 << 10)));
        // Large pages and NUMA have no unknown state here. Once the configuration is available,
        // both rows always print as Enabled or Disabled.
        sb.append(String.format("| Large Pages | %s |%n", jc.largePages() ? "Enabled" : "Disabled"));
        sb.append(String.format("| NUMA | %s |%n", jc.numa() ? "Enabled" : "Disabled"));
        if (jc.compressedOops() != null)
            sb.append(String.format("| Compressed Oops | %s |%n", formatLabel(jc.compressedOops())));

        // Heap sizes are given in MB.
        if (jc.minHeapMb() > 0 || jc.initialHeapMb() > 0 || jc.maxHeapMb() > 0) {
            String minStr     = jc.minHeapMb()    > 0 ? formatBytes(jc.minHeapMb()    << 10 << 10) : "—";
            String initialStr = jc.initialHeapMb() > 0 ? formatBytes(jc.initialHeapMb() << 10 << 10) : "—";
            String maxStr     = jc.maxHeapMb()     > 0 ? formatBytes(jc.maxHeapMb()     << 10 << 10) : "—";
            // Any of the three heap bounds that is not positive prints as "—", so the row still
            // appears when at least one is known.
            sb.append(String.format("| Heap min / initial / max | %s / %s / %s |%n", minStr, initialStr, maxStr));
            if (jc.minHeapMb() > 0 && jc.maxHeapMb() > 0
                    && jc.minHeapMb() == jc.maxHeapMb()) {
                sb.append("\n_Heap is pinned (min = max). Sizing recommendations require a JVM restart " +
                        "to take effect — tuning -XX:G1HeapRegionSize or reducing allocation size is " +
                        "more immediately actionable._\n");
            }
        }

        if (jc.parallelWorkers() > 0)
            sb.append(String.format("| Parallel workers | %d |%n", jc.parallelWorkers()));
        if (jc.concurrentWorkers() > 0)
            sb.append(String.format("| Concurrent workers | %d |%n", jc.concurrentWorkers()));

        // With a slot count the cell reads "size × slots = total". For example, "16384M × 4 =
        // 65536M". The total comes from the configuration and is not computed here.
        if (jc.zgcAddressSpaceSizeMb() > 0) {
            String addrSpaceStr = jc.zgcAddressSpaceSlots() > 0
                    ? String.format("%dM × %d = %dM",
                            jc.zgcAddressSpaceSizeMb(), jc.zgcAddressSpaceSlots(),
                            jc.zgcAddressSpaceTotalMb())
                    : String.format("%dM", jc.zgcAddressSpaceSizeMb());
            sb.append(String.format("| ZGC address space | %s |%n", addrSpaceStr));
        }
        if (jc.zgcAddressSpaceType() != null)
            sb.append(String.format("| ZGC address space type | %s |%n", formatLabel(jc.zgcAddressSpaceType())));

        // Heap usage at exit is a separate sentence after the table, shown only when both used and
        // capacity are positive. Both are shifted from KB to bytes.
        if (result.heapUsedAtExitKb > 0 && result.heapCapacityAtExitKb > 0) {
            sb.append(String.format("%n_At JVM exit: heap used %s of %s capacity._\n",
                    formatBytes(result.heapUsedAtExitKb << 10),
                    formatBytes(result.heapCapacityAtExitKb << 10)));
        }

        return sb.toString();
    }

    /**
     * Renders the ZGC-only metrics. Every row is guarded by its own availability check, and the
     * allocation-stall row and note come last.
     */
    private static String zgcPerformanceSection(GcLogData result) {
        var zs = result.zgc;
        if (!zs.available()) return "";
        var sb = new StringBuilder();
        sb.append("## ZGC Performance\n\n");
        sb.append(String.format("| Mode | %s |%n", zs.generational() ? "Generational (JDK 21+)" : "Legacy single-gen"));
        sb.append("| Metric | Value |\n|---|---|\n");
        if (zs.zgcStwPerCycle().available()) {
            var s = zs.zgcStwPerCycle();
            sb.append(String.format("| Real STW per cycle (mean) | %.3f ms |%n", s.mean()));
            sb.append(String.format("| Real STW per cycle (p99) | %.3f ms |%n", s.p99()));
            sb.append(String.format("| Real STW per cycle (max) | %.3f ms |%n", s.max()));
            // A prose note breaks a Markdown table, so the `| Metric | Value |` header is written
            // again after it to start a new table for the following rows. The large-page and
            // heap-trend notes below do the same.
            sb.append("\n_Real STW = sum of Pause Mark Start + Pause Mark End + Pause Relocate Start per cycle. " +
                    "All three are sub-millisecond for a healthy ZGC deployment._\n\n");
            sb.append("| Metric | Value |\n|---|---|\n");
        }
        if (zs.zgcMmu2ms().available()) {
            var s = zs.zgcMmu2ms();
            sb.append(String.format("| MMU at 2 ms window (min) | %.1f%% |%n", s.min()));
            sb.append(String.format("| MMU at 2 ms window (mean) | %.1f%% |%n", s.mean()));
        }
        if (zs.systemLoadAvg1Min().available()) {
            var s = zs.systemLoadAvg1Min();
            sb.append(String.format("| System load 1-min (mean at GC) | %.2f |%n", s.mean()));
            sb.append(String.format("| System load 1-min (max at GC) | %.2f |%n", s.max()));
        }
        if (zs.systemLoadAvg5Min().available()) {
            sb.append(String.format("| System load 5-min (mean at GC) | %.2f |%n", zs.systemLoadAvg5Min().mean()));
        }
        if (zs.systemLoadAvg15Min().available()) {
            sb.append(String.format("| System load 15-min (mean at GC) | %.2f |%n", zs.systemLoadAvg15Min().mean()));
        }
        if (zs.zgcConcurrentRemapRootsMs().available()) {
            var r = zs.zgcConcurrentRemapRootsMs();
            sb.append(String.format("| Concurrent Remap Roots (mean) | %.1f ms |%n", r.mean()));
            sb.append(String.format("| Concurrent Remap Roots (p99) | %.1f ms |%n", r.p99()));
        }
        if (zs.zgcLargePagesReclaimedPerCycle().available()) {
            // This statistic is in MB and is multiplied by 1024 × 1024 for bytes. For example, a
            // mean of 2.5 becomes 2,621,440 bytes.
            sb.append(String.format("| Large pages reclaimed/cycle (mean) | %s |%n",
                    formatBytes((long)(zs.zgcLargePagesReclaimedPerCycle().mean() * 1024 * 1024))));
        }
        // Both NMethod rows appear only when the registered total is positive, even if the
        // unregistered total is non-zero.
        if (zs.zgcNmethodsRegisteredTotal() > 0) {
            sb.append(String.format("| NMethods registered (total) | %d |%n", zs.zgcNmethodsRegisteredTotal()));
            sb.append(String.format("| NMethods unregistered (total) | %d |%n", zs.zgcNmethodsUnregisteredTotal()));
        }
        if (zs.zgcLargePageCount().available()) {
            // MB → bytes for human-readable large page size
            var lp = zs.zgcLargePageCount();
            sb.append(String.format("| Large pages / cycle (mean) | %s |%n",
                    formatBytes((long)(lp.mean() * 1024 * 1024))));
            sb.append(String.format("| Large pages / cycle (max) | %s |%n",
                    formatBytes((long)(lp.max() * 1024 * 1024))));
            // A max more than 30% above the mean triggers the large-page note. For example, a mean
            // of 10 MB and a max of 14 MB gives 14 > 13, so it fires.
            if (lp.max() > lp.mean() * 1.3) {
                sb.append("\n_Large page count is growing — the workload allocates objects > 2 MB " +
                        "that bypass the small-page pool. Profile the largest allocating sites._\n\n");
                sb.append("| Metric | Value |\n|---|---|\n");
            }
        }
        // The ZGC heap trend is skipped by comparing it with `HeapTrend.EMPTY`, not by checking a
        // sample count as `heapTrendSection` does.
        if (!GcLogData.HeapTrend.EMPTY.equals(zs.zgcHeapTrend())) {
            var ht = zs.zgcHeapTrend();
            sb.append(String.format("| Heap occupancy trend | **%s** |%n", ht.trend().toUpperCase(Locale.ROOT)));
            if (ht.startKb() >= 0) sb.append(String.format("| Heap start | %s |%n", formatBytes(ht.startKb() << 10)));
            if (ht.endKb() >= 0)   sb.append(String.format("| Heap end | %s |%n", formatBytes(ht.endKb() << 10)));
            if (ht.peakKb() >= 0)  sb.append(String.format("| Heap peak | %s |%n", formatBytes(ht.peakKb() << 10)));
            if ("growing".equals(ht.trend())) {
                sb.append("\n_Growing live data across the log — consider loading a heap dump to identify the leaking class._\n\n");
                sb.append("| Metric | Value |\n|---|---|\n");
            }
        }
        // Promotion per major cycle is in KB, so it is multiplied by 1024. It is shown only for
        // generational mode.
        if (zs.generational() && zs.zgcMajorCycle().available()) {
            var mc = zs.zgcMajorCycle();
            sb.append(String.format("| Promoted / major cycle (mean) | %s |%n",
                    formatBytes((long)(mc.mean() * 1024))));
            sb.append(String.format("| Promoted / major cycle (max) | %s |%n",
                    formatBytes((long)(mc.max() * 1024))));
        }
        if (!zs.allocationStalls().isEmpty()) {
            // Two passes over the stall list give the worst duration and the thread that had it.
            // The list is known to be non-empty here, so the `orElse` defaults are never used.
            double worstStallMs = zs.allocationStalls().stream()
                    .mapToDouble(GcLogRecords.AllocationStall::durationMs).max().orElse(0);
            String worstThread = zs.allocationStalls().stream()
                    .max(Comparator.comparingDouble(GcLogRecords.AllocationStall::durationMs))
                    .map(GcLogRecords.AllocationStall::thread).orElse("?");
            // The event noun is pluralized unless there is exactly one stall.
            sb.append(String.format("| Allocation stalls | **%d event%s**, worst: **%.2f ms** on thread `%s` |%n",
                    zs.allocationStalls().size(), zs.allocationStalls().size() == 1 ? "" : "s", worstStallMs,
                    formatLabel(worstThread)));
            sb.append("\n_Allocation stalls mean the mutator thread had to wait for GC to free memory. " +
                      "Even one stall indicates the heap was exhausted. Consider increasing -Xmx or reducing allocation rate._\n");
        }
        return sb.toString();
    }

    private static String referenceSection(GcLogData result) {
        var zs = result.zgc;
        if (!zs.available() || !zs.references().anyNonZero()) {
            return "";
        }
        var r = zs.references();
        var sb = new StringBuilder();
        sb.append("## Reference Processing\n\n");
        sb.append("| Type | Encountered | Discovered | Enqueued |\n");
        sb.append("|---|---:|---:|---:|\n");
        sb.append(String.format("| Soft | %,d | %,d | %,d |%n", r.softEncountered(), r.softDiscovered(), r.softEnqueued()));
        sb.append(String.format("| Weak | %,d | %,d | %,d |%n", r.weakEncountered(), r.weakDiscovered(), r.weakEnqueued()));
        sb.append(String.format("| Final | %,d | %,d | %,d |%n", r.finalEncountered(), r.finalDiscovered(), r.finalEnqueued()));
        sb.append(String.format("| Phantom | %,d | %,d | %,d |%n", r.phantomEncountered(), r.phantomDiscovered(), r.phantomEnqueued()));
        // The enqueue note depends on `anyEnqueued`. The four table rows are printed whatever the
        // counts are.
        if (r.anyEnqueued()) {
            sb.append("\n_References were enqueued — ReferenceQueue consumers are active. " +
                      "If enqueue rate is high, consider reducing soft/weak reference usage._\n");
        }
        return sb.toString();
    }

    /**
     * Groups the exit statistics by their type, keeping the order types are first seen through a
     * `LinkedHashMap`. The "Critical" group is printed first with bold names, and the rest follow.
     * Only rows marked available are printed.
     */
    private static String zgcStatsSection(GcLogData result) {
        if (result.zgcStalls.isEmpty()) return "";
        var sb = new StringBuilder();
        sb.append("## ZGC Statistics (at JVM exit)\n\n");
        // Group stalls by type; only emit groups that have at least one row.
        var typeOrder = new LinkedHashMap<String, List<ZgcStallStats>>();
        for (var s : result.zgcStalls.values()) {
            typeOrder.computeIfAbsent(s.type(), k -> new ArrayList<>()).add(s);
        }
        // Critical rows are selected separately so they can lead the section even though
        // `typeOrder` keeps them in their first-seen position.
        var criticalAny = result.zgcStalls.values().stream()
                .filter(s -> "Critical".equals(s.type()) && s.available())
                .toList();
        if (!criticalAny.isEmpty()) {
            sb.append("### Critical Stalls\n\n");
            sb.append("| Metric | 10s avg/max | 10m avg/max | 10h avg/max | Total avg/max | Unit |\n");
            sb.append("|---|---|---|---|---|---|\n");
            for (var s : criticalAny) {
                sb.append(String.format("| **%s** | %.1f / %.1f | %.1f / %.1f | %.1f / %.1f | %.1f / %.1f | %s |%n",
                        formatLabel(s.source()),
                        s.w10sAvg(), s.w10sMax(), s.w10mAvg(), s.w10mMax(),
                        s.w10hAvg(), s.w10hMax(), s.totalAvg(), s.totalMax(),
                        formatLabel(s.unit())));
            }
            sb.append("\n");
        }
        boolean printed = false;
        for (var entry : typeOrder.entrySet()) {
            // The Critical group was already rendered above, so it is skipped here to avoid
            // printing it twice.
            if ("Critical".equals(entry.getKey())) continue;
            var nonEmpty = entry.getValue().stream().filter(ZgcStallStats::available).toList();
            if (nonEmpty.isEmpty()) continue;
            printed = true;
            sb.append(String.format("### %s%n%n", formatLabel(entry.getKey())));
            sb.append("| Metric | 10s avg/max | 10m avg/max | 10h avg/max | Total avg/max | Unit |\n");
            sb.append("|---|---|---|---|---|---|\n");
            for (var s : nonEmpty) {
                sb.append(String.format("| %s | %.1f / %.1f | %.1f / %.1f | %.1f / %.1f | %.1f / %.1f | %s |%n",
                        formatLabel(s.source()),
                        s.w10sAvg(), s.w10sMax(), s.w10mAvg(), s.w10mMax(),
                        s.w10hAvg(), s.w10hMax(), s.totalAvg(), s.totalMax(),
                        formatLabel(s.unit())));
            }
            sb.append("\n");
        }
        // When neither the critical nor the other groups had an available row, the lone heading is
        // dropped by returning an empty string.
        if (!printed && criticalAny.isEmpty()) return "";
        return sb.toString();
    }

    /**
     * Shown only for generational ZGC logs that recorded tenuring events. Any other collector gets
     * no section even if events exist.
     */
    private static String tenuringSection(GcLogData result) {
        if (result.tenuringEvents.isEmpty() || !result.zgc.generational()) return "";
        var sb = new StringBuilder();
        sb.append("## Tenuring (ZGC Generational)\n\n");

        // The first event's threshold is the baseline, and `changes` holds every later event with
        // a different value. The summary reports the last such event, not the first change. For
        // thresholds 4, 4, 2, 3 it says "starts at 4, changes to 3" at the fourth event's GC
        // index.
        int firstTenuring = result.tenuringEvents.get(0).tenuringThreshold();
        var changes = result.tenuringEvents.stream()
                .filter(e -> e.tenuringThreshold() != firstTenuring).toList();
        if (changes.isEmpty()) {
            sb.append(String.format("Tenuring threshold: stable at **%d** across all collections.%n%n", firstTenuring));
        } else {
            var last = changes.get(changes.size() - 1);
            sb.append(String.format("Tenuring threshold: starts at **%d**, changes to **%d** at GC(%d).%n%n",
                    firstTenuring, last.tenuringThreshold(), last.eventIndex()));
        }

        // At most the first 20 events are tabulated. For 35 events, the footer reports "15 more
        // events (showing first 20)".
        int cap = Math.min(result.tenuringEvents.size(), 20);
        sb.append("| GC | Generation | Threshold | Mode |\n");
        sb.append("|---|---|---|---|\n");
        for (int i = 0; i < cap; i++) {
            var e = result.tenuringEvents.get(i);
            sb.append(String.format("| GC(%d) | %s | %d | %s |%n",
                    e.eventIndex(), e.generation(), e.tenuringThreshold(),
                    e.computed() ? "Computed" : "Set"));
        }
        if (result.tenuringEvents.size() > cap) {
            sb.append(String.format("%n_... and %d more events (showing first %d)._%n",
                    result.tenuringEvents.size() - cap, cap));
        }
        return sb.toString();
    }

    /**
     * G1 young sub-phases use two decimals, not one, because individual phases are often well
     * under a millisecond. Rows follow the map's order.
     */
    private static String g1SubphaseSection(GcLogData result) {
        if (result.g1SubPhases.isEmpty()) return "";
        var sb = new StringBuilder();
        sb.append("## G1 Young GC Sub-phases\n\n");
        sb.append("| Phase | Count | Min | p50 | p95 | p99 | Max | Total |\n");
        sb.append("|---|---:|---:|---:|---:|---:|---:|---:|\n");
        for (var entry : result.g1SubPhases.entrySet()) {
            var ps = entry.getValue();
            sb.append(String.format("| %s | %,d | %.2f ms | %.2f ms | %.2f ms | %.2f ms | %.2f ms | %s |%n",
                    formatLabel(entry.getKey()), ps.count(), ps.min(), ps.p50(), ps.p95(), ps.p99(),
                    ps.max(), formatMillis(Math.round(ps.total()))));
        }
        return sb.toString();
    }

    /**
     * The Total column is the event's recorded real pause time, not the sum of the phase columns
     * shown.
     */
    private static String fullGcPhasesSection(GcLogData result) {
        if (result.parallelFullGcEvents.isEmpty()) return "";
        var sb = new StringBuilder();
        sb.append("## Full GC Phases (Parallel)\n\n");
        sb.append("| GC | Marking | Summary | Adjust Roots | Compaction | Post Compact | Total |\n");
        sb.append("|---|---:|---:|---:|---:|---:|---:|\n");
        for (var evt : result.parallelFullGcEvents) {
            double total = evt.totalPauseRealMs();
            // Mark compaction-dominant events: compaction > 50% of total.
            boolean dominant = total > 0 && evt.compactionMs() / total > 0.5;
            // Compaction is bolded when it is more than half the total. For example, 60 ms of a
            // 100 ms pause gives 0.6. The `total > 0` guard avoids dividing by zero.
            String compCell = dominant
                    ? String.format("**%.3f ms**", evt.compactionMs())
                    : String.format("%.3f ms", evt.compactionMs());
            sb.append(String.format("| GC(%d) | %.3f ms | %.3f ms | %.3f ms | %s | %.3f ms | %.3f ms |%n",
                evt.eventIndex(), evt.markMs(), evt.summaryMs(), evt.adjustRootsMs(),
                compCell, evt.postCompactMs(), total));
        }
        return sb.toString();
    }

    /**
     * Lists Eden and From-space occupancy before and after each Parallel young collection, with
     * capacities. All values are in KB and shifted to bytes.
     */
    private static String parallelYoungSection(GcLogData result) {
        var events = result.parallelYoungEvents;
        if (events.isEmpty()) return "";
        var sb = new StringBuilder();
        sb.append("## Parallel Young Gen Detail (Eden / From)\n\n");
        sb.append("| GC | Eden before→after | Eden cap | From before→after | From cap |\n");
        sb.append("|---|---|---|---|---|\n");
        // More than 10 events: show only the first 3 and the last 3.
        boolean truncated = false;
        List<ParallelYoungEvent> toShow;
        // Exactly 10 events are still all shown. With 12, rows 1–3 and 10–12 print, and the footer
        // says "of 12 total".
        if (events.size() <= 10) {
            toShow = events;
        } else {
            toShow = new ArrayList<>();
            // The selected entries are copied into a new list, so the stored event list is left
            // unchanged.
            toShow.addAll(events.subList(0, 3));
            toShow.addAll(events.subList(events.size() - 3, events.size()));
            truncated = true;
        }
        for (var e : toShow) {
            sb.append(String.format("| GC(%d) | %s→%s | %s | %s→%s | %s |%n",
                e.eventIndex(),
                formatBytes(e.edenBeforeKb() << 10),
                formatBytes(e.edenAfterKb() << 10),
                formatBytes(e.edenCapKb() << 10),
                formatBytes(e.fromBeforeKb() << 10),
                formatBytes(e.fromAfterKb() << 10),
                formatBytes(e.fromCapKb() << 10)));
        }
        if (truncated) {
            sb.append(String.format("%n_Showing first 3 and last 3 of %d total events._%n", events.size()));
        }
        return sb.toString();
    }

    /**
     * A null metaspace record means no data, and the section is skipped. Percentiles are in KB and
     * multiplied by 1024, and the peaks are shifted left 10 bits.
     */
    private static String metaspaceSection(GcLogData result) {
        var ms = result.metaspace;
        if (ms == null) return "";
        var sb = new StringBuilder();
        sb.append("## Metaspace Stats\n\n");
        sb.append("| | |\n|---|---|\n");
        sb.append(String.format("| Used p50/p95/p99/peak | %s / %s / %s / %s |%n",
            formatBytes((long)(ms.usedStats().p50() * 1024)),
            formatBytes((long)(ms.usedStats().p95() * 1024)),
            formatBytes((long)(ms.usedStats().p99() * 1024)),
            formatBytes(ms.peakUsedKb() << 10)));
        sb.append(String.format("| Committed peak | %s |%n",
            formatBytes(ms.peakCommittedKb() << 10)));
        // The trend is printed as stored, without upper-casing, unlike the heap and reclamation
        // trends.
        sb.append(String.format("| Trend | %s |%n", ms.trend()));
        return sb.toString();
    }

    /**
     * A one-line section whose throughput figure comes from the sampled running and stopped
     * seconds, not from the STW totals in the GC Summary.
     */
    private static String sampledThroughputSection(GcLogData result) {
        var ts = result.sampledThroughput;
        if (ts == null) return "";
        return String.format(
                "## Sampled Throughput%n%nThroughput: **%.1f%%** " +
                "(concurrent: %.1fs, stopped: %.1fs)%n",
                ts.throughputPct(), ts.runningSec(), ts.stoppedSec());
    }

    /**
     * A null dedup record skips the section. Reclaimed space is in KB and shifted to bytes. The
     * reduction figures are already percentages.
     */
    private static String g1StringDedupSection(GcLogData result) {
        var sd = result.stringDedup;
        if (sd == null) return "";
        var sb = new StringBuilder();
        sb.append("## G1 String Dedup\n\n");
        sb.append("| | |\n|---|---|\n");
        sb.append(String.format("| Events | %d |%n", sd.eventCount()));
        sb.append(String.format("| Total reclaimed | %s |%n",
            formatBytes(sd.totalReclaimedKb() << 10)));
        sb.append(String.format("| Avg reduction | %.1f%% |%n", sd.avgReductionPct()));
        sb.append(String.format("| Reduction p50/p99 | %.1f%% / %.1f%% |%n",
            sd.reductionPctStats().p50(), sd.reductionPctStats().p99()));
        return sb.toString();
    }

    /**
     * Collects at most one bullet per concern in a fixed priority order: heap growth or declining
     * reclamation, worst pause, humongous allocations, non-GC safepoints, allocation rate, ZGC
     * stalls, CPU starvation, then critical stalls. Returns "" when no rule fires.
     */
    private static String tldrSection(GcLogData result) {
        var tldrBullets = new ArrayList<String>();
        // The generic heap trend is used unless it is not growing while ZGC's own trend is, in
        // which case the ZGC trend takes its place.
        var topTrend = result.heapTrend;
        if (!"growing".equals(topTrend.trend()) && result.zgc.available()
                && "growing".equals(result.zgc.zgcHeapTrend().trend())) {
            topTrend = result.zgc.zgcHeapTrend();
        }
        if ("growing".equals(topTrend.trend()) && topTrend.startKb() >= 0 && topTrend.endKb() >= 0) {
            // Growth is marked as likely warm-up when the log starts within 30 s of uptime and the
            // starting occupancy is under 1% of the peak. For example, 10,240 KB × 100 =
            // 1,024,000, which is below a 2,097,152 KB peak, so it counts as warm-up.
            boolean likelyWarmup = result.startUptimeSec >= 0
                    && result.startUptimeSec < 30
                    && topTrend.peakKb() > 0
                    && topTrend.startKb() * 100 < topTrend.peakKb();
            var suffix = likelyWarmup
                    ? "growth includes JVM warm-up; check the post-startup segment before concluding a leak"
                    : "consider a heap dump from this JVM";
            tldrBullets.add(String.format("Heap trend: **GROWING** — %s → %s across %s (%s).",
                    formatBytes(topTrend.startKb() << 10), formatBytes(topTrend.endKb() << 10),
                    formatMillis((long) (result.durationSec * 1000)), suffix));
        } else if ("declining".equals(result.reclamation.trend())) {
            tldrBullets.add("Reclamation efficiency: **DECLINING** — each GC cycle recovers less. Early leak signal.");
        }
        // Worst pause, excluding concurrent phases.
        double worstPauseMs = -1;
        String worstPauseKindLabel = null;
        for (var kind : GcEventKind.values()) {
            var ps = result.pauseStats.get(kind);
            if (ps == null || kind == GcEventKind.CONCURRENT) continue;
            if (ps.max() > worstPauseMs) {
                worstPauseMs = ps.max();
                worstPauseKindLabel = pauseCategoryName(kind);
            }
        }
        // Above one second the bullet counts every stored pause event of at least 1000 ms and sets
        // that count against the total STW event count.
        if (worstPauseMs > 1000) {
            long eventsAbove1s = result.pauseEvents.stream()
                    .filter(pe -> pe.durationMs() >= 1000).count();
            tldrBullets.add(String.format(
                    "Worst %s pause: **%s** (%,d event%s ≥ 1 s out of %,d STW). " +
                            "Throughput %.2f%% hides the tail.",
                    worstPauseKindLabel, formatMillis((long) worstPauseMs),
                    eventsAbove1s, eventsAbove1s == 1 ? "" : "s", result.stwEvents,
                    result.throughputPercent));
        } else {
            // Between 200 ms and 1 s, the bullet needs Young statistics and a worst pause more
            // than five times the Young median. For example, a p50 of 30 ms and a worst of 400 ms
            // gives 400 > 150, so it fires.
            var youngPs = result.pauseStats.get(GcEventKind.YOUNG);
            if (worstPauseMs > 200 && youngPs != null && worstPauseMs > 5 * youngPs.p50()) {
                tldrBullets.add(String.format(
                        "Worst %s pause: **%s** — tail is > 5× median (%.0f ms). High pause variance.",
                        worstPauseKindLabel, formatMillis((long) worstPauseMs), youngPs.p50()));
            }
        }
        // The humongous bullet needs G1 with at least one humongous sample. The peak-count and
        // size details are added only when their data exists.
        if (result.g1Regions.available() && result.g1Regions.samples() > 0) {
            String peakPart = result.g1Regions.humongousLive().available()
                    ? String.format(", peak **%,.0f regions**", result.g1Regions.humongousLive().max()) : "";
            String sizePart = "";
            if (result.g1Regions.heapRegionSizeKb() > 0) {
                sizePart = String.format(" (%s each, threshold ≥ %s)",
                        formatBytes((long) result.g1Regions.heapRegionSizeKb() << 10),
                        formatBytes(((long) result.g1Regions.heapRegionSizeKb() << 10) / 2));
                if (result.g1Regions.humongousLive().available() && result.g1Regions.humongousLive().max() > 0) {
                    // The footprint bound is the peak live humongous regions × region KB × 1024.
                    // For example, 40 × 4096 KB gives 167,772,160 bytes. It is an upper bound,
                    // because a region can be only partly filled.
                    long peakBytesUpperBound = (long) (result.g1Regions.humongousLive().max()
                            * result.g1Regions.heapRegionSizeKb() * 1024);
                    long threshold = ((long) result.g1Regions.heapRegionSizeKb() << 10) / 2;
                    sizePart += String.format(" — peak live humongous footprint ≈ %s in old gen " +
                                    "(split across an unknown number of objects, each ≥ %s; " +
                                    "GC logs do not report per-object sizes)",
                            formatBytes(peakBytesUpperBound), formatBytes(threshold));
                }
            }
            String recommendation = result.g1Regions.heapRegionSizeKb() >= 32768
                    ? "region size is already at max (32 MB) — reduce large object allocation size"
                    : "consider larger -XX:G1HeapRegionSize or reduce large object allocation size";
            tldrBullets.add(String.format(
                    "Humongous allocations: %,d events%s%s — %s.",
                    result.g1Regions.samples(), peakPart, sizePart, recommendation));
        }
        // Only triggers classed as non-GC by `isNonGcSafepoint` are considered. The one with the
        // largest total stop time is picked, and it must exceed 5% of all stopped time. For
        // example, 800 ms out of 10,000 ms is 8%, so it is reported.
        var sp = result.safepoints;
        if (sp.available() && !sp.categories().isEmpty() && sp.totalStoppedMs() > 0) {
            String topTrigger = null;
            double topCategoryMs = 0;
            for (var entry : sp.categories().entrySet()) {
                if (!GcLogData.isNonGcSafepoint(entry.getKey())) continue;
                double total = entry.getValue().total();
                if (total > topCategoryMs) {
                    topCategoryMs = total;
                    topTrigger = entry.getKey();
                }
            }
            if (topTrigger != null && topCategoryMs / sp.totalStoppedMs() > 0.05) {
                var topStats = sp.categories().get(topTrigger);
                // Any trigger whose name contains "Bias" gets the biased-locking flag hint.
                var hint = topTrigger.contains("Bias")
                        ? " (try -XX:-UseBiasedLocking)"
                        : "";
                tldrBullets.add(String.format(
                        "Top non-GC safepoint: **%s** — %s across %,d events%s.",
                        topTrigger, formatMillis((long) topCategoryMs), topStats.count(), hint));
            }
        }
        // A bullet is added only when p99 allocation is above 500 MB/s. The spikey marker is
        // appended when that flag is set.
        if (result.allocationRate.stats().available() && result.allocationRate.stats().p99() > 500) {
            tldrBullets.add(String.format(
                    "Allocation rate: mean %.0f MB/s, p99 %.0f MB/s%s.",
                    result.allocationRate.stats().mean(),
                    result.allocationRate.stats().p99(),
                    result.allocationRate.spikey() ? " (**spikey**)" : ""));
        }
        // "stall" and "event" are each pluralized unless exactly one stall was recorded. The worst
        // duration is the maximum over the list.
        if (result.zgc.available() && !result.zgc.allocationStalls().isEmpty()) {
            double worstStallMs = result.zgc.allocationStalls().stream()
                    .mapToDouble(GcLogRecords.AllocationStall::durationMs).max().orElse(0);
            tldrBullets.add(String.format(
                    "ZGC allocation stall%s: **%d event%s**, worst **%.2f ms** — heap was fully exhausted. " +
                    "Increase -Xmx or reduce allocation rate.",
                    result.zgc.allocationStalls().size() == 1 ? "" : "s",
                    result.zgc.allocationStalls().size(),
                    result.zgc.allocationStalls().size() == 1 ? "" : "s",
                    worstStallMs));
        }
        // A 1-min load average above the CPU count signals CPU starvation.
        if (result.zgc.available()
                && result.jvmConfig.activeProcessors() > 0
                && result.zgc.systemLoadAvg1Min().available()
                && result.zgc.systemLoadAvg1Min().mean() > result.jvmConfig.activeProcessors()) {
            tldrBullets.add(String.format(
                    "System load: mean 1-min load **%.1f** exceeds CPU count (%d) — " +
                    "JVM was CPU-starved during GC",
                    result.zgc.systemLoadAvg1Min().mean(),
                    result.jvmConfig.activeProcessors()));
        }
        // ZGC critical stalls from the exit statistics.
        if (!result.zgcStalls.isEmpty()) {
            // Only these three exact keys are looked up, in this order. Other critical entries in
            // the exit statistics do not produce TL;DR bullets.
            var crit = List.of(
                    "Critical: Allocation Stall",
                    "Critical: Relocation Stall",
                    "Critical: JNI Critical Stall");
            for (var k : crit) {
                var s = result.zgcStalls.get(k);
                if (s != null && s.available()) {
                    tldrBullets.add(String.format(
                            "ZGC critical stall — **%s**: total avg %.1f %s " +
                                    "(from exit stats block)",
                            s.source(), s.totalAvg(), s.unit()));
                }
            }
        }

        // Each bullet becomes a Markdown list item under a TL;DR heading. An empty list returns
        // "", which `buildReport` checks before appending.
        return tldrBullets.isEmpty() ? "" : "## TL;DR\n\n" +
                tldrBullets.stream().map(b -> "- " + b).collect(Collectors.joining("\n")) +
                "\n";
    }

    /**
     * Renders a table of non-GC safepoints with stopped time ≥ {@code thresholdMs}, in the order they are stored.
     * The threshold is chosen by the caller; this method just filters and renders.
     * {@code limit} == 0 means no cap.
     */
    static String safepointOutliers(GcLogData result, double thresholdMs, int limit) {
        // Filters the recorded non-GC safepoint events by stopped time, including events equal to
        // the threshold, keeping their stored order.
        var filtered = new ArrayList<SafepointEvent>();
        for (var e : result.safepointEvents) {
            if (e.stoppedMs() >= thresholdMs) filtered.add(e);
        }

        if (filtered.isEmpty()) {
            // An empty event list and a list with nothing above the threshold get different
            // messages, so logging that is switched off is not mistaken for a quiet log.
            if (result.safepointEvents.isEmpty()) {
                return "No non-GC safepoints recorded (safepoint logging may be disabled, " +
                       "or all safepoints were GC-triggered).\n";
            }
            return String.format("No non-GC safepoints exceeded %.0f ms (threshold = max(50, p99×2) = %.0f ms).%n",
                    thresholdMs, thresholdMs);
        }

        int total = filtered.size();
        // As in `pauseOutliers`, a limit of 0 means all matches, and the footer counts the rows
        // that were cut off.
        int show = (limit == 0) ? total : Math.min(limit, total);

        var sb = new StringBuilder();
        sb.append(String.format("## Top safepoint outliers (threshold %.0f ms, showing %d of %d)%n%n",
                thresholdMs, show, total));
        sb.append("| # | Stopped | Trigger | TTSP | Timestamp |\n");
        sb.append("|---:|---:|---|---:|---:|\n");

        for (int i = 0; i < show; i++) {
            var e = filtered.get(i);
            // TTSP and timestamp show "—" when negative. The trigger goes through `formatLabel`,
            // unlike in `safepointSection`.
            sb.append(String.format("| %d | **%.1f ms** | %s | %s | %s |%n",
                    i + 1,
                    e.stoppedMs(),
                    formatLabel(e.trigger()),
                    e.ttspMs() >= 0 ? String.format("%.1f ms", e.ttspMs()) : "—",
                    e.timestampSec() >= 0 ? String.format("%.3f s", e.timestampSec()) : "—"));
        }

        if (filtered.size() > show) {
            sb.append(String.format("%n… %d more outliers not shown%n", filtered.size() - show));
        }
        return sb.toString();
    }

    /**
     * Renders humongous events with at least {@code minRegions} live humongous regions,
     * in the order they are stored. {@code limit} == 0 means no cap.
     */
    static String humongousEvents(GcLogData result, int minRegions, int limit) {
        // Humongous events are only meaningful for G1, so other collectors get a fixed message
        // before any filtering.
        if (!result.g1Regions.available()) {
            return "Humongous events are only available for G1GC logs.\n";
        }

        var filtered = new ArrayList<HumongousEvent>();
        // Events are kept when the live humongous region count is at or above `minRegions`. A
        // `minRegions` of 0 keeps every event.
        for (var e : result.humongousEvents) {
            if (e.humongousRegionsLive() >= minRegions) filtered.add(e);
        }
        if (filtered.isEmpty()) {
            return "No humongous regions observed in this log.\n";
        }
        int total = filtered.size();
        int show = (limit == 0) ? total : Math.min(limit, total);

        var sb = new StringBuilder();
        // The heading pluralizes "region" unless `minRegions` is exactly 1.
        sb.append(String.format("## Top humongous events (min %d region%s, showing %d of %d)%n%n",
                minRegions, minRegions == 1 ? "" : "s", show, total));
        sb.append("| # | Hum. regions live | Before → After | Cause | Timestamp | Duration | Heap Before → After |\n");
        sb.append("|---:|---:|---|---|---:|---:|---:|\n");

        for (int i = 0; i < show; i++) {
            var e = filtered.get(i);
            // The before→after region cell and the heap cell each need both of their values known
            // (non-negative). Otherwise the whole cell is "—".
            String regionsCell = (e.humongousRegionsBefore() >= 0 && e.humongousRegionsAfter() >= 0)
                    ? String.format("%,d → %,d", e.humongousRegionsBefore(), e.humongousRegionsAfter())
                    : "—";
            String heapCell = (e.heapBeforeKb() >= 0 && e.heapAfterKb() >= 0)
                    ? formatBytes(e.heapBeforeKb() << 10) + " → " + formatBytes(e.heapAfterKb() << 10)
                    : "—";
            sb.append(String.format("| %d | **%,d** | %s | %s | %s | %.1f ms | %s |%n",
                    i + 1,
                    e.humongousRegionsLive(),
                    regionsCell,
                    formatLabel(e.cause()),
                    e.timestampSec() >= 0 ? String.format("%.3f s", e.timestampSec()) : "—",
                    e.durationMs(),
                    heapCell));
        }

        if (filtered.size() > show) {
            sb.append(String.format("%n… %d more events not shown%n", filtered.size() - show));
        }

        // This footnote is always added after the table. It warns that the live-region column is a
        // snapshot, so one long-lived object appears in many rows.
        sb.append("\n_`Hum. regions live` is the snapshot count of regions occupied by humongous objects at this GC — not the size or count of objects allocated this pause. A single large object survives across many GCs and shows up in every row until reclaimed. To learn the size of any individual humongous object, load a heap dump and inspect arrays by retained size._\n");
        return sb.toString();
    }

    /**
     * Renders a table of allocation intervals ≥ {@code thresholdMbPerSec} MB/s, in the order they are stored.
     * Operates on {@link GcLogData#allocationIntervals}. {@code limit} == 0 means no cap.
     */
    static String allocationSpikes(GcLogData result, double thresholdMbPerSec, int limit) {
        // Filtering runs before the emptiness checks, but the checks look first at the unfiltered
        // list. That separates "no intervals at all" from "none reached the threshold".
        var filtered = new ArrayList<AllocationInterval>();
        for (var iv : result.allocationIntervals) {
            if (iv.mbPerSec() >= thresholdMbPerSec) filtered.add(iv);
        }

        if (result.allocationIntervals.isEmpty()) {
            return "Allocation rate intervals unavailable for this collector (ZGC/Shenandoah do not expose eden " +
                   "deltas, or no consecutive Young GC events with occupancy data were found).\n";
        }
        if (filtered.isEmpty()) {
            return String.format("No allocation intervals exceeded %.0f MB/s (threshold = max(500, p99×1.5) = %.0f MB/s).%n",
                    thresholdMbPerSec, thresholdMbPerSec);
        }

        int total = filtered.size();
        int show = (limit == 0) ? total : Math.min(limit, total);

        var sb = new StringBuilder();
        sb.append(String.format("## Top allocation spikes (min %.0f MB/s, showing %d of %d)%n%n",
                thresholdMbPerSec, show, total));
        sb.append("| # | Rate (MB/s) | Bytes | Window (start → end) | Duration |\n");
        sb.append("|---:|---:|---:|---:|---:|\n");

        for (int i = 0; i < show; i++) {
            var iv = filtered.get(i);
            // The window is the interval's start and end timestamps to millisecond precision. The
            // Duration column takes the interval's own `durationSec`.
            String windowCell = String.format("%.3f s → %.3f s",
                    iv.startTimestampSec(), iv.endTimestampSec());
            // The rate is printed rounded to a whole number of MB/s and in bold, and bytes go
            // through `formatBytes`.
            sb.append(String.format("| %d | **%.0f** | %s | %s | %.3f s |%n",
                    i + 1,
                    iv.mbPerSec(),
                    formatBytes(iv.bytes()),
                    windowCell,
                    iv.durationSec()));
        }

        if (filtered.size() > show) {
            sb.append(String.format("%n… %d more intervals not shown%n", filtered.size() - show));
        }
        return sb.toString();
    }
}
