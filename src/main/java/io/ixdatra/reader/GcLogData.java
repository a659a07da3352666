/*
 * The result of one GC-log analysis, as the report reads it: the headline counts and times, the
 * pause events and statistics, and one value object per report section. The package-private
 * constructor assembles it once, after the end of the log, from the aggregator's GcStats and the
 * line facts of GcLogParser. Sizes are KB unless a name says otherwise; -1 marks unknown values.
 * The nullable sections (metaspace, sampledThroughput, stringDedup) are null when the log has no
 * data for them; every other field is non-null.
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** One analysed GC log; public fields read by the report. */
public final class GcLogData {

    /** After-GC heap occupancy over the log, KB; trend is "growing", "shrinking" or "stable". */
    public record HeapTrend(String trend, long startKb, long endKb, long peakKb, long meanKb, long p95Kb,
                            int samples) {
        public static final HeapTrend EMPTY = new HeapTrend("unknown", -1, -1, -1, -1, -1, 0);

        static HeapTrend of(final List<Long> kb) {
            if (kb.isEmpty()) return EMPTY;
            final PauseStats s = PauseStats.of(kb);
            return new HeapTrend(GcLogData.trend(kb, 1.2, "growing", "shrinking"), kb.getFirst(), kb.getLast(),
                    (long) s.max(), (long) s.mean(), (long) s.p95(), kb.size());
        }
    }

    /** Soft, weak, final and phantom references ZGC encountered, discovered and enqueued. */
    public record ReferenceStats(long softEncountered, long softDiscovered, long softEnqueued,
                                 long weakEncountered, long weakDiscovered, long weakEnqueued,
                                 long finalEncountered, long finalDiscovered, long finalEnqueued,
                                 long phantomEncountered, long phantomDiscovered, long phantomEnqueued) {
        public boolean anyNonZero() {
            return softEncountered + softDiscovered + weakEncountered + weakDiscovered + finalEncountered
                    + finalDiscovered + phantomEncountered + phantomDiscovered > 0 || anyEnqueued();
        }

        public boolean anyEnqueued() {
            return softEnqueued + weakEnqueued + finalEnqueued + phantomEnqueued > 0;
        }
    }

    /**
     * ZGC signals: real STW per cycle (ms), lowest MMU (%), load averages, remap roots (ms),
     * large pages reclaimed and large-page size per cycle (MB), promotion per major cycle (KB).
     */
    public record ZgcStats(boolean available, boolean generational, PauseStats zgcStwPerCycle,
                           PauseStats zgcMmu2ms, PauseStats systemLoadAvg1Min, PauseStats systemLoadAvg5Min,
                           PauseStats systemLoadAvg15Min, PauseStats zgcConcurrentRemapRootsMs,
                           PauseStats zgcLargePagesReclaimedPerCycle, PauseStats zgcLargePageCount,
                           PauseStats zgcMajorCycle, long zgcNmethodsRegisteredTotal,
                           long zgcNmethodsUnregisteredTotal, HeapTrend zgcHeapTrend,
                           List<GcLogRecords.AllocationStall> allocationStalls, ReferenceStats references) {
    }

    /** Allocation rate between pauses, MB/s; spikey when the peak is above 3× the mean. */
    public record AllocationRate(PauseStats stats, boolean spikey) {
    }

    /** Old-gen growth between young pauses, MB/s; accelerating when the last third is 1.5× the first. */
    public record PromotionRate(PauseStats stats, boolean accelerating) {
    }

    /** Heap freed per pause, KB; trend is "declining", "improving" or "stable". */
    public record Reclamation(PauseStats stats, String trend) {
    }

    /** Concurrent phase time: total ms (0 = none), whether it kept up and why not, stats per phase. */
    public record ConcurrentPhases(double totalBeforeMixed, boolean keepingUp, String reason,
                                   Map<String, PauseStats> phaseStats) {
        static final ConcurrentPhases NONE = new ConcurrentPhases(0, true, "", Map.of());
    }

    /** G1 region figures: region size, pauses with humongous regions, humongous and old regions live. */
    public record G1Regions(boolean available, int heapRegionSizeKb, int samples, PauseStats humongousLive,
                            PauseStats oldGenLive) {
    }

    /** Peak live data against the heap's capacity; headroomPct is a fraction. */
    public record HeapSizing(long peakLiveKb, long estimatedHeapKb, double headroomPct, String assessment) {
    }

    /** Safepoint count, stopped time (ms), time to safepoint (ms) and stop time per trigger (ms). */
    public record Safepoints(boolean available, long count, double totalStoppedMs, PauseStats ttsp,
                             Map<String, PauseStats> categories) {
    }

    /** Metaspace used after GC (KB) and its peaks. */
    public record Metaspace(PauseStats usedStats, long peakUsedKb, long peakCommittedKb, String trend) {
    }

    /** Throughput from the application's sampled running and stopped time. */
    public record SampledThroughput(double throughputPct, double runningSec, double stoppedSec) {
    }

    /** G1 string deduplication: reports, KB reclaimed and reduction percentages. */
    public record StringDedup(long eventCount, long totalReclaimedKb, double avgReductionPct,
                              PauseStats reductionPctStats) {
    }

    /** A GC cause: events and their summed duration. */
    public record CauseCount(String cause, long count, double totalPauseMs) {
    }

    /** The phases of one Parallel full GC and its pause duration (ms). */
    public record FullGcPhases(int eventIndex, double markMs, double summaryMs, double adjustRootsMs,
                               double compactionMs, double postCompactMs, double totalPauseRealMs) {
    }

    /** VM operations that are collections (or that ZGC, Shenandoah or CMS run). */
    private static final Pattern GC_OPERATION =
            Pattern.compile("GC|Collect|G1|CGC_|Z[A-Z]|Shenandoah|CMS|Parallel|HeapInspection|HeapDump");

    public final String collector;
    public final boolean unifiedLogging;
    public final boolean isC4;
    public final long totalEvents;
    public final long stwEvents;
    public final double throughputPercent;
    public final double totalStwMs;
    public final long startEpochMillis;
    public final long endEpochMillis;
    public final double startUptimeSec;
    public final double endUptimeSec;
    public final double durationSec;
    public final int kernelGtUserEvents;
    public final long heapUsedAtExitKb;
    public final long heapCapacityAtExitKb;
    public final Map<GcEventKind, PauseStats> pauseStats;
    public final List<CauseCount> causes;
    public final List<PauseEvent> pauseEvents;
    public final List<AllocationInterval> allocationIntervals;
    public final Map<String, PauseStats> g1SubPhases;
    public final Map<String, ZgcStallStats> zgcStalls;
    public final List<TenuringRecord> tenuringEvents;
    public final List<FullGcPhases> parallelFullGcEvents;
    public final List<ParallelYoungEvent> parallelYoungEvents;
    public final List<SafepointEvent> safepointEvents;
    public final List<HumongousEvent> humongousEvents;
    public final HeapTrend heapTrend;
    public final ZgcStats zgc;
    public final AllocationRate allocationRate;
    public final PromotionRate promotionRate;
    public final Reclamation reclamation;
    public final PauseStats userCpu;
    public final PauseStats kernelCpu;
    public final ConcurrentPhases concurrentPhases;
    public final G1Regions g1Regions;
    public final HeapSizing heapSizing;
    public final Safepoints safepoints;
    public final GcLogRecords.GcInitInfo jvmConfig;
    public final Metaspace metaspace;
    public final SampledThroughput sampledThroughput;
    public final StringDedup stringDedup;

    /** Assembles the analysis from the finished aggregation and the line facts. */
    GcLogData(final String collector, final boolean unifiedLogging, final boolean isC4, final GcStats s,
              final GcLogParser p) {
        this.collector = collector;
        this.unifiedLogging = unifiedLogging;
        this.isC4 = isC4;
        totalEvents = s.eventCount;
        stwEvents = s.stwEvents;
        totalStwMs = s.totalStwMs;
        startUptimeSec = Double.isNaN(s.firstSeconds) ? -1 : s.firstSeconds;
        endUptimeSec = Double.isNaN(s.lastSeconds) ? -1 : s.lastSeconds;
        startEpochMillis = s.firstDateTime == null ? -1 : s.firstDateTime.toInstant().toEpochMilli();
        endEpochMillis = s.lastDateTime == null ? -1 : s.lastDateTime.toInstant().toEpochMilli();
        durationSec = startUptimeSec >= 0 ? endUptimeSec - startUptimeSec
                : startEpochMillis >= 0 ? (endEpochMillis - startEpochMillis) / 1000.0 : 0;
        throughputPercent = durationSec > 0 ? Math.max(0, 100 * (1 - totalStwMs / (durationSec * 1000))) : 100;
        kernelGtUserEvents = s.kernelDominantCount;
        heapUsedAtExitKb = p.getUsedHeap();
        heapCapacityAtExitKb = p.getHeapCapacity();
        pauseStats = s.pauseStats;
        causes = s.causes;
        pauseEvents = List.copyOf(s.pauses);
        safepointEvents = List.copyOf(s.safepointEvents);
        humongousEvents = List.copyOf(s.humongousEvents);
        tenuringEvents = List.copyOf(p.getTenuringRecords());
        parallelYoungEvents = List.copyOf(p.getHeapEvents());
        zgcStalls = p.getGenStats();
        jvmConfig = p.buildInitInfo();
        g1SubPhases = statsByKey(p.getPhaseSubtimes());
        userCpu = PauseStats.of(s.userTimes);
        kernelCpu = PauseStats.of(s.kernelTimes);
        concurrentPhases = s.concurrentPhases;
        sampledThroughput = s.sampledThroughput;
        heapTrend = HeapTrend.of(pauseEvents.stream().map(PauseEvent::heapAfterKb).filter(kb -> kb >= 0).toList());

        // Allocation: from the end of each pause to the start of the next young pause. Windows under
        // a millisecond, the resolution of the uptime stamps, are left out: their rate is noise.
        final List<AllocationInterval> intervals = new ArrayList<>();
        final List<Double> promotion = new ArrayList<>();
        final List<Double> reclaimed = new ArrayList<>();
        PauseEvent prev = null;
        PauseEvent prevYoung = null;
        for (final PauseEvent e : pauseEvents) {
            if (e.heapBeforeKb() >= 0 && e.heapAfterKb() >= 0 && e.heapBeforeKb() >= e.heapAfterKb()) {
                reclaimed.add((double) (e.heapBeforeKb() - e.heapAfterKb()));
            }
            if (e.kind() == GcEventKind.YOUNG && prev != null && e.timestampSec() >= 0 && prev.timestampSec() >= 0
                    && e.heapBeforeKb() >= prev.heapAfterKb() && prev.heapAfterKb() >= 0) {
                final double start = prev.timestampSec() + prev.durationMs() / 1000;
                final double seconds = e.timestampSec() - start;
                if (Math.round(seconds * 1e6) >= 1000) {
                    final long bytes = (e.heapBeforeKb() - prev.heapAfterKb()) << 10;
                    intervals.add(new AllocationInterval(start, e.timestampSec(), seconds, bytes,
                            bytes / 1048576.0 / seconds));
                }
            }
            if (e.kind() == GcEventKind.YOUNG && prevYoung != null && e.oldAfterKb() >= prevYoung.oldAfterKb()
                    && prevYoung.oldAfterKb() >= 0 && e.timestampSec() > prevYoung.timestampSec()) {
                promotion.add((e.oldAfterKb() - prevYoung.oldAfterKb()) / 1024.0
                        / (e.timestampSec() - prevYoung.timestampSec()));
            }
            prev = e;
            if (e.kind() == GcEventKind.YOUNG) prevYoung = e;
        }
        allocationIntervals = List.copyOf(intervals);
        final PauseStats rates = PauseStats.of(intervals.stream().map(AllocationInterval::mbPerSec).toList());
        allocationRate = new AllocationRate(rates, rates.available() && rates.max() > 3 * rates.mean());
        promotionRate = new PromotionRate(PauseStats.of(promotion), promotion.size() >= 6
                && thirdsRatio(promotion) > 1.5);
        reclamation = new Reclamation(PauseStats.of(reclaimed), trend(reclaimed, 1.3, "improving", "declining"));

        final List<FullGcPhases> fullPhases = new ArrayList<>();
        final List<PauseEvent> fulls = pauseEvents.stream().filter(e -> e.kind() == GcEventKind.FULL).toList();
        final List<PhaseTimes> phases = p.getPhaseTimes();
        for (int i = 0; i < phases.size(); i++) {
            final PhaseTimes t = phases.get(i);
            fullPhases.add(new FullGcPhases(t.gcId(), t.markMs(), t.summaryMs(), t.adjustRootsMs(), t.compactionMs(),
                    t.postCompactMs(), i < fulls.size() ? fulls.get(i).durationMs() : -1));
        }
        parallelFullGcEvents = List.copyOf(fullPhases);

        final boolean g1 = collector != null && collector.contains("G1");
        g1Regions = new G1Regions(g1, p.getRegionSizeKb(), s.humongousCount,
                PauseStats.of(s.humongousAssigned.stream().filter(n -> n > 0).toList()),
                PauseStats.of(s.oldRegionsAfter));

        zgc = new ZgcStats(s.hasZgc, !tenuringEvents.isEmpty() || !s.promotedRelocateEnds.isEmpty(),
                PauseStats.of(s.pauseTimes), PauseStats.of(s.mmuValues), PauseStats.of(s.loadAverage1),
                PauseStats.of(s.loadAverage5), PauseStats.of(s.loadAverage15), PauseStats.of(s.concurrentRemapRoots),
                PauseStats.of(s.emptyPagesKb.stream().map(kb -> kb / 1024.0).toList()),
                PauseStats.of(s.pageSizesKb.stream().map(kb -> kb / 1024.0).toList()),
                PauseStats.of(s.promotedRelocateEnds.stream().map(b -> b / 1024.0).toList()),
                s.nmethodsRegistered, s.nmethodsUnregistered, HeapTrend.of(s.usedKb),
                List.copyOf(p.getAllocationStalls()),
                new ReferenceStats(s.softEncountered, s.softDiscovered, s.softEnqueued, s.weakEncountered,
                        s.weakDiscovered, s.weakEnqueued, s.finalEncountered, s.finalDiscovered, s.finalEnqueued,
                        s.phantomEncountered, s.phantomDiscovered, s.phantomEnqueued));

        final long peakLive = Math.max(heapTrend.peakKb(), zgc.zgcHeapTrend().peakKb());
        final long capacity = jvmConfig.maxHeapMb() > 0 ? jvmConfig.maxHeapMb() << 10
                : s.maxCapacityKb > 0 ? s.maxCapacityKb : s.maxHeapAfter;
        final double headroom = capacity > 0 && peakLive > 0 ? (capacity - peakLive) / (double) capacity : 0;
        heapSizing = new HeapSizing(peakLive, capacity, headroom, capacity <= 0 || peakLive <= 0 ? "unknown"
                : headroom < 0.2 ? "undersized" : headroom > 0.6 ? "oversized" : "adequate");

        safepoints = new Safepoints(s.safepointCount > 0, s.safepointCount, s.totalStoppedSeconds * 1000,
                PauseStats.of(s.timeToStopThreads), statsByKey(s.safepointsByReason));

        final List<Long> metaUsed = s.metaspaceSamples.stream().map(GcStats.MetaspaceSample::occupiedKb).toList();
        metaspace = metaUsed.isEmpty() ? null : new Metaspace(PauseStats.of(metaUsed),
                metaUsed.stream().mapToLong(Long::longValue).max().orElse(0),
                s.metaspaceSamples.stream().mapToLong(GcStats.MetaspaceSample::sizeKb).max().orElse(0),
                trend(metaUsed, 1.2, "growing", "shrinking"));

        final List<Double> reductions = s.dedupSamples.stream().map(GcStats.DedupSample::percentReduction).toList();
        final PauseStats reductionStats = PauseStats.of(reductions);
        stringDedup = reductions.isEmpty() ? null : new StringDedup(reductions.size(),
                (long) s.dedupSamples.stream().mapToDouble(d -> d.startingStringVolume() - d.endingStringVolume()).sum(),
                reductionStats.mean(), reductionStats);
    }

    /**
     * True for a safepoint trigger that is not a collection. "unknown" (an operation the parser
     * could not name) counts as a collection, since most stops of a GC log are.
     */
    public static boolean isNonGcSafepoint(final String trigger) {
        return trigger != null && !"unknown".equals(trigger) && !GC_OPERATION.matcher(trigger).find();
    }

    /** Statistics of each series, in the series' key order; the map may be added to. */
    static Map<String, PauseStats> statsByKey(final Map<String, ? extends Collection<? extends Number>> series) {
        final Map<String, PauseStats> out = new LinkedHashMap<>();
        series.forEach((key, values) -> out.put(key, PauseStats.of(values)));
        return out;
    }

    /** Mean of the last third over the mean of the first third; 1 when there are too few samples. */
    private static double thirdsRatio(final List<? extends Number> v) {
        final int third = v.size() / 3;
        if (third == 0) return 1;
        final double first = v.subList(0, third).stream().mapToDouble(Number::doubleValue).average().orElse(0);
        final double last = v.subList(v.size() - third, v.size()).stream().mapToDouble(Number::doubleValue)
                .average().orElse(0);
        return first > 0 ? last / first : 1;
    }

    /** up when the last third is factor× the first third, down when below 1/factor, else "stable". */
    private static String trend(final List<? extends Number> v, final double factor, final String up,
                                final String down) {
        final double ratio = v.size() < 6 ? 1 : thirdsRatio(v);
        return ratio > factor ? up : ratio < 1 / factor ? down : "stable";
    }
}
