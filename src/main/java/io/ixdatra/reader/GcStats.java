/*
 * The aggregation GcEventAggregator fills while the parsed events arrive: raw series per pause
 * kind, cause, safepoint reason, concurrent phase and ZGC signal. At the end of the log the
 * aggregator calls finishPauses and finishConcurrent, which derive the pause and concurrent
 * summaries from the raw series. Both recompute from scratch, so calling them again gives the same
 * result. GcLogData reads the raw series and the summaries when it is assembled.
 */
package io.ixdatra.reader;

import com.kodewerk.gcsee.aggregator.Aggregation;
import com.kodewerk.gcsee.event.jvm.SurvivorRecord;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Raw GC-log series and the summaries derived from them at termination. */
public final class GcStats extends Aggregation {

    /** Metaspace after a GC: occupied and committed size, KB. */
    record MetaspaceSample(long occupiedKb, long sizeKb) {
    }

    /** One G1 string-deduplication report. */
    record DedupSample(double startingStringVolume, double endingStringVolume, double percentReduction) {
    }

    // Safepoints and application time.
    long safepointCount;
    double totalStoppedSeconds;
    final Map<String, List<Double>> safepointsByReason = new LinkedHashMap<>();
    final List<Double> timeToStopThreads = new ArrayList<>();
    final List<SafepointEvent> safepointEvents = new ArrayList<>();
    final List<Double> concurrentTimes = new ArrayList<>();
    final List<SurvivorRecord> survivors = new ArrayList<>();

    // Pauses: heap, regions, CPU, per kind and per cause.
    long maxHeapAfter;
    final List<Integer> humongousAssigned = new ArrayList<>();
    int humongousCount;
    final List<Integer> oldRegionsAfter = new ArrayList<>();
    final List<HumongousEvent> humongousEvents = new ArrayList<>();
    final List<Double> userTimes = new ArrayList<>();
    final List<Double> kernelTimes = new ArrayList<>();
    int kernelDominantCount;
    final List<PauseEvent> pauses = new ArrayList<>();
    final Map<GcEventKind, List<Double>> pauseDurationsByKind = new EnumMap<>(GcEventKind.class);
    final Map<String, long[]> pauseTotalsByCause = new LinkedHashMap<>();
    long eventCount;
    final List<MetaspaceSample> metaspaceSamples = new ArrayList<>();
    double firstSeconds = Double.NaN;
    double lastSeconds = Double.NaN;
    ZonedDateTime firstDateTime;
    ZonedDateTime lastDateTime;
    final Map<String, List<Double>> concurrentByLabel = new LinkedHashMap<>();
    final List<DedupSample> dedupSamples = new ArrayList<>();

    // ZGC.
    boolean hasZgc;
    final List<Double> pauseTimes = new ArrayList<>();
    final List<Double> mmuValues = new ArrayList<>();
    final List<Double> loadAverage1 = new ArrayList<>();
    final List<Double> loadAverage5 = new ArrayList<>();
    final List<Double> loadAverage15 = new ArrayList<>();
    final List<Long> promotedRelocateEnds = new ArrayList<>();
    final List<Long> usedKb = new ArrayList<>();
    final List<Double> concurrentRemapRoots = new ArrayList<>();
    final List<Long> pageSizesKb = new ArrayList<>();
    final List<Long> emptyPagesKb = new ArrayList<>();
    long maxCapacityKb;
    long nmethodsRegistered;
    long nmethodsUnregistered;
    List<String> ageTable = List.of();
    long softEncountered, softDiscovered, softEnqueued;
    long weakEncountered, weakDiscovered, weakEnqueued;
    long finalEncountered, finalDiscovered, finalEnqueued;
    long phantomEncountered, phantomDiscovered, phantomEnqueued;

    // Summaries set by finishPauses and finishConcurrent.
    Map<GcEventKind, PauseStats> pauseStats = Map.of();
    List<GcLogData.CauseCount> causes = List.of();
    double totalStwMs;
    long stwEvents;
    GcLogData.ConcurrentPhases concurrentPhases = GcLogData.ConcurrentPhases.NONE;
    GcLogData.SampledThroughput sampledThroughput;

    public GcStats() {
        for (final GcEventKind kind : GcEventKind.values()) pauseDurationsByKind.put(kind, new ArrayList<>());
    }

    /**
     * Per-kind pause statistics, the cause list (largest total first) and the stop-the-world
     * totals: every pause kind plus ZGC's real pauses per cycle.
     */
    void finishPauses() {
        final Map<GcEventKind, PauseStats> stats = new EnumMap<>(GcEventKind.class);
        double stwMs = 0;
        long stw = 0;
        for (final var entry : pauseDurationsByKind.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            final PauseStats ps = PauseStats.of(entry.getValue());
            stats.put(entry.getKey(), ps);
            if (entry.getKey().isPause()) {
                stwMs += ps.total();
                stw += ps.count();
            }
        }
        for (final double ms : pauseTimes) stwMs += ms;
        pauseStats = stats;
        totalStwMs = stwMs;
        stwEvents = stw + pauseTimes.size();
        causes = pauseTotalsByCause.entrySet().stream()
                .map(e -> new GcLogData.CauseCount(e.getKey(), e.getValue()[0], e.getValue()[1] / 1000.0))
                .sorted(Comparator.comparingDouble(GcLogData.CauseCount::totalPauseMs).reversed())
                .toList();
    }

    /**
     * Concurrent phases per label and whether they kept up: a Full GC not asked for by
     * System.gc() while a concurrent collector ran means they did not. Also the throughput
     * sampled from the application's running and stopped time, when the log has it.
     */
    void finishConcurrent() {
        final Map<String, PauseStats> phases = GcLogData.statsByKey(concurrentByLabel);
        final List<Double> concurrent = pauseDurationsByKind.get(GcEventKind.CONCURRENT);
        if (phases.isEmpty() && !concurrent.isEmpty()) phases.put("Concurrent cycle", PauseStats.of(concurrent));
        final double total = concurrent.stream().mapToDouble(Double::doubleValue).sum();
        final long fulls = pauses.stream()
                .filter(p -> p.kind() == GcEventKind.FULL && !String.valueOf(p.cause()).contains("System.gc")).count();
        concurrentPhases = new GcLogData.ConcurrentPhases(total, fulls == 0,
                fulls == 0 ? "" : fulls + " Full GC(s) fell back to stop-the-world collection", phases);
        final double running = concurrentTimes.stream().mapToDouble(Double::doubleValue).sum();
        sampledThroughput = running <= 0 ? null : new GcLogData.SampledThroughput(
                100 * running / (running + totalStoppedSeconds), running, totalStoppedSeconds);
    }
}
