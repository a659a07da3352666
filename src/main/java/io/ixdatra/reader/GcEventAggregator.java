/*
 * Folds parsed JVM and garbage-collector log events into one shared GcStats object, with a handler
 * registered per event class in the constructor. Generational and G1 pauses and concurrent phases
 * go through common helpers that record the time range, per-kind and per-cause totals, and, for
 * true pauses only, heap, region, CPU and metaspace detail. ZGC young collections are held in a
 * map keyed by GC id until an old collection with the same id arrives; older unmatched ones are
 * processed alone when a later old or full collection comes. Termination drains that buffer before
 * asking GcStats to finish its pause and concurrent summaries, so every buffered young collection
 * is counted first.
 */
package io.ixdatra.reader;

import com.kodewerk.gcsee.aggregator.Aggregates;
import com.kodewerk.gcsee.aggregator.Aggregator;
import com.kodewerk.gcsee.aggregator.EventSource;
import com.kodewerk.gcsee.event.CPUSummary;
import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GCEvent;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.event.MemoryPoolSummary;
import com.kodewerk.gcsee.event.RegionSummary;
import com.kodewerk.gcsee.event.g1gc.G1ConcurrentStringDeduplication;
import com.kodewerk.gcsee.event.g1gc.G1GCConcurrentEvent;
import com.kodewerk.gcsee.event.g1gc.G1GCPauseEvent;
import com.kodewerk.gcsee.event.generational.CMSConcurrentEvent;
import com.kodewerk.gcsee.event.generational.GenerationalGCPauseEvent;
import com.kodewerk.gcsee.event.jvm.ApplicationConcurrentTime;
import com.kodewerk.gcsee.event.jvm.ApplicationStoppedTime;
import com.kodewerk.gcsee.event.jvm.JVMTermination;
import com.kodewerk.gcsee.event.jvm.Safepoint;
import com.kodewerk.gcsee.event.jvm.SurvivorRecord;
import com.kodewerk.gcsee.event.zgc.ZGCCollection;
import com.kodewerk.gcsee.event.zgc.ZGCFullCollection;
import com.kodewerk.gcsee.event.zgc.ZGCMemoryPoolSummary;
import com.kodewerk.gcsee.event.zgc.ZGCMemorySummary;
import com.kodewerk.gcsee.event.zgc.ZGCNMethodSummary;
import com.kodewerk.gcsee.event.zgc.ZGCOldCollection;
import com.kodewerk.gcsee.event.zgc.ZGCPageSummary;
import com.kodewerk.gcsee.event.zgc.ZGCPromotedSummary;
import com.kodewerk.gcsee.event.zgc.ZGCReferenceSummary;
import com.kodewerk.gcsee.event.zgc.ZGCYoungCollection;
import com.kodewerk.gcsee.time.DateTimeStamp;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Event aggregator that populates {@link GcStats}. Buffers ZGC young collections until they
 * can be paired with an old collection of the same GC id.
 *
 * Events consumed (everything else falls through):
 * <ul>
 *   <li>{@link ApplicationStoppedTime} → safepoint count + total stopped time</li>
 *   <li>{@link ApplicationConcurrentTime} → concurrent (running) time samples</li>
 *   <li>{@link Safepoint} → safepoint count + per-operation durations</li>
 *   <li>{@link SurvivorRecord} → survivor records</li>
 *   <li>{@link JVMTermination} → flushes buffered ZGC collections and finishes the stats</li>
 *   <li>{@link G1GCPauseEvent} / {@link G1GCConcurrentEvent} → pause + concurrent durations</li>
 *   <li>{@link GenerationalGCPauseEvent} / {@link CMSConcurrentEvent} → pause + concurrent</li>
 *   <li>{@link ZGCYoungCollection}/{@link ZGCOldCollection}/{@link ZGCFullCollection} → ZGC</li>
 * </ul>
 */
@Aggregates({
        EventSource.G1GC,
        EventSource.GENERATIONAL,
        EventSource.CMS_UNIFIED,
        EventSource.CMS_PREUNIFIED,
        EventSource.ZGC,
        EventSource.SHENANDOAH,
        EventSource.SAFEPOINT,
        EventSource.SURVIVOR
})
public final class GcEventAggregator extends Aggregator<GcStats> {

    // MMU windows sampled per ZGC collection.
    private static final int[] mmuWindows = { 2, 5, 10, 20, 50, 100 };
    // Only the first three entries are read, by fixed index, in recordMmuAndLoad, giving the 1, 5
    // and 15 samples in that order.
    private static final int[] loadAverageWindows = { 1, 5, 15 };

    // ZGC young collections wait here for an old collection with the same GC id; earlier ones
    // are processed on their own when an old or full collection arrives, or at termination.
    private final TreeMap<Long, ZGCYoungCollection> youngCollections = new TreeMap<>();

    // Takes the GcStats that every handler below writes into; each register call ties one event
    // class to the handler that consumes it.
    public GcEventAggregator(GcStats aggregation) {
        super(aggregation);

        register(ApplicationStoppedTime.class, this::onStoppedTime);
        register(ApplicationConcurrentTime.class, this::onConcurrentTime);
        register(Safepoint.class, this::onSafepoint);
        register(SurvivorRecord.class, this::onSurvivor);
        register(JVMTermination.class, this::onTermination);

        // Pauses from every generational-family collector
        register(G1GCPauseEvent.class, this::onG1Pause);
        register(GenerationalGCPauseEvent.class, this::onGenerationalPause);

        // Concurrent work
        register(G1GCConcurrentEvent.class, this::onG1Concurrent);
        register(CMSConcurrentEvent.class, this::onCmsConcurrent);

        // ZGC per-cycle signals
        register(ZGCYoungCollection.class, this::onZgcYoung);
        register(ZGCOldCollection.class, this::onZgcOld);
        register(ZGCFullCollection.class, this::onZgcFull);
    }

    // ---- JVM stopped/concurrent time ----

    private void onStoppedTime(ApplicationStoppedTime event) {
        // Durations arrive in seconds; the per-reason lists and the event record store
        // milliseconds, so 0.0125 s becomes 12.5 ms.
        GcStats s = aggregation();
        s.safepointCount++;
        s.totalStoppedSeconds += event.getDuration();
        // Group stop durations by the safepoint reason of this record.
        String reason = event.getSafePointReason() != null ? event.getSafePointReason().name() : "unknown";
        s.safepointsByReason.computeIfAbsent(reason, k -> new ArrayList<>())
                .add(event.getDuration() * 1000.0);
        // -1 marks a record that carries no time-to-stop-threads value, both here and in the
        // SafepointEvent built below.
        double ttsp = -1.0;
        if (event.hasTTSP()) {
            ttsp = event.getTimeToStopThreads() * 1000.0;
            s.timeToStopThreads.add(ttsp);
        }
        // Only non-GC reasons get a per-event record.
        if (GcLogData.isNonGcSafepoint(reason)) {
            // -1 stands for a record without an uptime stamp; only the timestamp part is used,
            // never the date part.
            double ts = -1.0;
            DateTimeStamp d = event.getDateTimeStamp();
            if (d != null && d.hasTimeStamp()) ts = d.toSeconds();
            s.safepointEvents.add(new SafepointEvent(ts, reason, event.getDuration() * 1000.0, ttsp));
        }
    }

    private void onConcurrentTime(ApplicationConcurrentTime event) {
        // Zero and negative durations are dropped, so a 0.0 s sample never reaches
        // concurrentTimes.
        if (event.getDuration() > 0.0) {
            aggregation().concurrentTimes.add(event.getDuration());
        }
    }

    // Counts into the same safepointCount and totalStoppedSeconds as onStoppedTime; here the
    // grouping key is the VM operation name, with "unknown" when it is null.
    private void onSafepoint(Safepoint event) {
        GcStats s = aggregation();
        s.safepointCount++;
        s.totalStoppedSeconds += event.getDuration();
        String reason = event.getVmOperation() != null ? event.getVmOperation() : "unknown";
        s.safepointsByReason.computeIfAbsent(reason, k -> new ArrayList<>())
                .add(event.getDuration() * 1000.0);
    }

    private void onSurvivor(SurvivorRecord rec) {
        aggregation().survivors.add(rec);
    }

    // The order matters: buffered young collections are recorded first so the finish calls see
    // their pauses and counts.
    private void onTermination(JVMTermination ev) {
        // Flush any young collections that never paired with an old.
        flushAllYoung();
        aggregation().finishPauses();
        aggregation().finishConcurrent();
    }

    // ---- Generational family ----

    private void onG1Pause(G1GCPauseEvent pause) {
        // Both checks are needed because NaN compares false with everything, so NaN < 0 alone
        // would let a NaN duration through.
        double durationMs = pause.getDuration() * 1000.0;
        if (Double.isNaN(durationMs) || durationMs < 0) return;

        GcStats s = aggregation();
        // The time range and per-kind totals are updated for every kind, including non-pause
        // kinds; only the diagnostics after the isPause check are limited to real pauses.
        recordTimeRange(pause);
        GcEventKind kind = kindOf(pause);
        recordPause(s, pause, kind, durationMs);
        if (!kind.isPause()) return;

        // The remaining diagnostics describe pause collections only.
        double ts = timeStampSeconds(pause);
        MemoryPoolSummary heap = pause.getHeap();
        MemoryPoolSummary eden = pause.getEden();
        MemoryPoolSummary tenured = pause.getTenured();
        String cause = causeLabel(pause);
        CPUSummary cpu = pause.getCpuSummary();

        // occupancyOf gives -1 when the heap summary is missing or invalid, and that -1 is carried
        // into the humongous and pause records.
        long heapBefore = occupancyOf(heap, true);
        long heapAfter = occupancyOf(heap, false);

        // Track the heap capacity high-water mark.
        if (heap != null && heap.isValid()) {
            long after = heap.getSizeAfterCollection();
            if (after > s.maxHeapAfter) s.maxHeapAfter = after;
        }

        // G1 region summaries: humongous assignments and old regions after collection.
        RegionSummary humongousDelta = null;
        RegionSummary humongous = pause.getHumongousRegionSummary();
        RegionSummary regions = pause.getOldRegionSummary();
        // A non-negative assigned count is always sampled, zero included; only a positive count
        // bumps humongousCount and yields a HumongousEvent, so assigned 0 adds a sample but no
        // event.
        if (humongous != null && humongous.getAssigned() >= 0) {
            int assigned = humongous.getAssigned();
            s.humongousAssigned.add(assigned);
            if (assigned > 0) {
                s.humongousCount++;
                humongousDelta = humongous;
            }
        }
        if (regions != null && regions.getAfter() >= 0) {
            s.oldRegionsAfter.add(regions.getAfter());
        }
        recordPermOrMetaspace(s, pause.getPermOrMetaspace());

        if (humongousDelta != null) {
            s.humongousEvents.add(new HumongousEvent(ts, cause,
                    humongousDelta.getBefore(), humongousDelta.getAfter(), humongousDelta.getAssigned(),
                    heapBefore, heapAfter, durationMs));
        }

        // G1 passes its eden pool where the generational handler passes the young pool, so both
        // fill the same PauseEvent fields.
        recordGenerationalDetail(s, ts, kind, cause, durationMs, eden, tenured, cpu, heapBefore, heapAfter);
    }

    // Follows the same steps as onG1Pause, without the region and humongous tracking.
    private void onGenerationalPause(GenerationalGCPauseEvent pause) {
        double durationMs = pause.getDuration() * 1000.0;
        if (Double.isNaN(durationMs) || durationMs < 0) return;

        GcStats s = aggregation();
        recordTimeRange(pause);
        GcEventKind kind = kindOf(pause);
        recordPause(s, pause, kind, durationMs);
        if (!kind.isPause()) return;

        double ts = timeStampSeconds(pause);
        String cause = causeLabel(pause);
        MemoryPoolSummary heap = pause.getHeap();
        MemoryPoolSummary young = pause.getYoung();
        MemoryPoolSummary tenured = pause.getTenured();
        CPUSummary cpu = pause.getCpuSummary();

        long heapBefore = occupancyOf(heap, true);
        long heapAfter = occupancyOf(heap, false);

        if (heap != null && heap.isValid()) {
            long after = heap.getSizeAfterCollection();
            if (after > s.maxHeapAfter) s.maxHeapAfter = after;
        }
        recordPermOrMetaspace(s, pause.getPermOrMetaspace());

        recordGenerationalDetail(s, ts, kind, cause, durationMs, young, tenured, cpu, heapBefore, heapAfter);
    }

    /**
     * Shared detail recorder for generational-family pause events. Adds a {@link PauseEvent};
     * user/kernel are left at -1 when the event carries no {@link CPUSummary}.
     */
    private static void recordGenerationalDetail(GcStats s, double ts, GcEventKind kind, String cause,
                                                 double durationMs,
                                                 MemoryPoolSummary edenPool, MemoryPoolSummary oldPool,
                                                 CPUSummary cpu,
                                                 long heapBefore, long heapAfter) {
        // Each occupancy is -1 when its pool is null or invalid; the old pool's before value is
        // never read.
        long edenBefore = occupancyOf(edenPool, true);
        long edenAfter = occupancyOf(edenPool, false);
        long oldAfter = occupancyOf(oldPool, false);
        double user = -1, kernel = -1;
        if (cpu != null) {
            user = cpu.getUser();
            kernel = cpu.getKernel();
            s.userTimes.add(user);
            s.kernelTimes.add(kernel);
            // Counts pauses where kernel CPU time exceeds user time, for example user 0.02 and
            // kernel 0.05.
            if (kernel > user) s.kernelDominantCount++;
        }
        s.pauses.add(new PauseEvent(ts, kind, cause, durationMs,
                heapBefore, heapAfter, user, kernel,
                edenBefore, edenAfter, oldAfter));
    }

    // Returns uptime seconds, or -1 when there is no stamp or it carries only a date.
    private static double timeStampSeconds(GCEvent e) {
        DateTimeStamp stamp = e.getDateTimeStamp();
        return (stamp != null && stamp.hasTimeStamp()) ? stamp.toSeconds() : -1.0;
    }

    private static long occupancyOf(MemoryPoolSummary pool, boolean before) {
        // -1 is the shared "not available" value for every occupancy read in this class.
        if (pool == null || !pool.isValid()) return -1;
        return before ? pool.getOccupancyBeforeCollection() : pool.getOccupancyAfterCollection();
    }

    private static void recordPause(GcStats s, GCEvent e, GcEventKind kind, double durationMs) {
        // Every observed event goes into the per-kind duration pool and the per-cause totals.
        s.pauseDurationsByKind.get(kind).add(durationMs);
        String label = causeLabel(e);
        // slot[0] is the event count and slot[1] the total in microseconds, rounded per event:
        // 12.3456 ms adds 12346.
        long[] slot = s.pauseTotalsByCause.computeIfAbsent(label, k -> new long[2]);
        slot[0]++;
        slot[1] += Math.round(durationMs * 1000.0);
        // eventCount counts every event passed here, concurrent phases and ZGC collections
        // included, not only stop-the-world pauses.
        s.eventCount++;
    }

    private static void recordPermOrMetaspace(GcStats s, MemoryPoolSummary pool) {
        if (pool == null || !pool.isValid()) return;
        long occupied = pool.getOccupancyAfterCollection();
        long size = pool.getSizeAfterCollection();
        // A negative occupancy or size means the value was absent, so the sample is skipped rather
        // than stored with a bogus number.
        if (occupied >= 0L && size >= 0L) {
            s.metaspaceSamples.add(new GcStats.MetaspaceSample(occupied, size));
        }
    }

    private static String causeLabel(GCEvent e) {
        GCCause cause = e.getGCCause();
        return cause != null ? cause.getLabel() : "Unknown";
    }

    private static GcEventKind kindOf(GCEvent e) {
        // Map the collector-type enum to an event kind.
        GarbageCollectionTypes t = e.getGarbageCollectionType();
        // Events without a collector type fall into OTHER, which still gets a duration pool
        // through recordPause.
        return t != null ? GcEventKind.fromCollectorType(t) : GcEventKind.OTHER;
    }

    private void recordTimeRange(GCEvent pause) {
        DateTimeStamp stamp = pause.getDateTimeStamp();
        if (stamp == null) return;
        GcStats s = aggregation();
        if (stamp.hasTimeStamp()) {
            double secs = stamp.toSeconds();
            // NaN means no value yet, so the first stamp sets both bounds; stamps at 3.2, 1.5 and
            // 7.0 s leave first 1.5 and last 7.0.
            if (Double.isNaN(s.firstSeconds) || secs < s.firstSeconds) s.firstSeconds = secs;
            if (Double.isNaN(s.lastSeconds) || secs > s.lastSeconds) s.lastSeconds = secs;
        }
        // Date stamps are tracked separately from uptime, so a log with only one kind of stamp
        // still fills its own range.
        if (stamp.hasDateStamp()) {
            ZonedDateTime dt = stamp.getDateTime();
            if (s.firstDateTime == null || dt.isBefore(s.firstDateTime)) s.firstDateTime = dt;
            if (s.lastDateTime == null || dt.isAfter(s.lastDateTime)) s.lastDateTime = dt;
        }
    }

    // ---- Concurrent ----

    private void onG1Concurrent(G1GCConcurrentEvent event) {
        double durationMs = event.getDuration() * 1000.0;
        if (Double.isNaN(durationMs) || durationMs < 0) return;

        GcStats s = aggregation();
        recordTimeRange(event);
        GcEventKind kind = kindOf(event);
        recordPause(s, event, kind, durationMs);
        // Only CONCURRENT phases with a known collector type are grouped by that type's label;
        // other kinds reach only the totals kept by recordPause.
        if (kind == GcEventKind.CONCURRENT && event.getGarbageCollectionType() != null) {
            s.concurrentByLabel.computeIfAbsent(event.getGarbageCollectionType().getLabel(),
                    k -> new ArrayList<>()).add(durationMs);
        }
        // String deduplication: capture start/end string volumes and the reduction.
        if (event instanceof G1ConcurrentStringDeduplication dedup) {
            // Any G1 concurrent event that is a deduplication record also adds its start and end
            // string volumes and its reduction percentage.
            s.dedupSamples.add(new GcStats.DedupSample(
                    dedup.getStartingStringVolume(),
                    dedup.getEndingStringVolume(),
                    dedup.getPercentReduction()));
        }
    }

    // Same steps as onG1Concurrent, without the deduplication sample.
    private void onCmsConcurrent(CMSConcurrentEvent event) {
        double durationMs = event.getDuration() * 1000.0;
        if (Double.isNaN(durationMs) || durationMs < 0) return;

        GcStats s = aggregation();
        recordTimeRange(event);
        GcEventKind kind = kindOf(event);
        recordPause(s, event, kind, durationMs);
        if (kind == GcEventKind.CONCURRENT && event.getGarbageCollectionType() != null) {
            s.concurrentByLabel.computeIfAbsent(event.getGarbageCollectionType().getLabel(),
                    k -> new ArrayList<>()).add(durationMs);
        }
    }

    // ---- ZGC ----

    private void onZgcYoung(ZGCYoungCollection young) {
        // A second young collection with the same GC id replaces the first one still buffered, so
        // only the latest is ever processed.
        youngCollections.put(young.getGcId(), young);
    }

    // Pairs an old collection with the buffered young collection of the same GC id.
    private void onZgcOld(ZGCOldCollection old) {
        long gcId = old.getGcId();
        // Any young collection still in the map with an id < gcId is orphaned
        // (its Old never arrived) — process it standalone now.
        flushYoungBefore(gcId);
        // young is null when no young collection was buffered for this id; processZgcCycle then
        // records the old collection alone.
        ZGCYoungCollection young = youngCollections.remove(gcId);
        processZgcCycle(young, old);
    }

    private void onZgcFull(ZGCFullCollection full) {
        flushAllYoung();
        processFull(full);
    }

    private void flushYoungBefore(long gcId) {
        // headMap is a live view of the ids strictly below gcId, so clearing it removes them from
        // the buffer: with ids 3, 5 and 7 and an old at 5, id 3 is processed alone, 5 is paired, 7
        // stays.
        SortedMap<Long, ZGCYoungCollection> earlier = youngCollections.headMap(gcId);
        for (ZGCYoungCollection y : earlier.values()) processYoung(y);
        earlier.clear();
    }

    private void flushAllYoung() {
        // The map iterates in ascending GC id, so buffered collections are recorded in id order.
        for (ZGCYoungCollection y : youngCollections.values()) processYoung(y);
        youngCollections.clear();
    }

    /** Young-only cycle with no matching Old event (e.g. flushed at Full or application end). */
    private void processYoung(ZGCYoungCollection y) {
        GcStats s = aggregation();
        s.hasZgc = true;
        recordTimeRange(y);
        // Records the duration as given, without the NaN or negative checks done by the
        // generational handlers.
        recordPause(s, y, kindOf(y), y.getDuration() * 1000.0);
        double pauseTotal = pauseTotalDuration(y);
        if (pauseTotal > 0) s.pauseTimes.add(pauseTotal);
        recordMmuAndLoad(s, y);
        recordPageSizes(s, y.getLargePageSummary(), null);
        recordNMethods(s, y);
        recordEmptyPages(s, y.getLargePageSummary());
        recordReferences(s, y.getSoftRefSummary(), y.getWeakRefSummary(), y.getFinalRefSummary(), y.getPhantomRefSummary());
        recordAgeTable(s, y);
        ZGCMemorySummary mem = y.getMemorySummary();
        // Occupancy is converted from bytes to KB by integer division, so values under 1024 bytes
        // are recorded as 0 KB.
        if (mem != null && mem.getOccupancyAfter() > 0) s.usedKb.add(mem.getOccupancyAfter() / 1024L);
        recordHeapCapacity(s, y);
    }

    // Records one cycle from either half or both. Young supplies pauses, MMU, pages, promotion,
    // nmethods, age table and capacity; references and used memory come from old when present,
    // else from young, so each cycle adds at most one such sample.
    private void processZgcCycle(ZGCYoungCollection young, ZGCOldCollection old) {
        GcStats s = aggregation();
        s.hasZgc = true;
        double pauseTotal = 0;
        if (young != null) {
            recordTimeRange(young);
            recordPause(s, young, kindOf(young), young.getDuration() * 1000.0);
            pauseTotal += pauseTotalDuration(young);
            recordMmuAndLoad(s, young);
            recordPageSizes(s, young.getLargePageSummary(), null);
            ZGCPromotedSummary promoted = young.getPromotedSummary();
            if (promoted != null && promoted.getRelocateEnd() > 0) s.promotedRelocateEnds.add(promoted.getRelocateEnd());
            recordNMethods(s, young);
            recordEmptyPages(s, young.getLargePageSummary());
            recordAgeTable(s, young);
            recordHeapCapacity(s, young);
        }
        if (old != null) {
            recordTimeRange(old);
            recordPause(s, old, kindOf(old), old.getDuration() * 1000.0);
            // The cycle pause total is young's three pause phases plus old's mark-end and
            // relocate-start phases; a cycle summing to zero adds nothing to pauseTimes.
            pauseTotal += old.getPauseMarkEndDuration() + old.getPauseRelocateStartDuration();
            double remap = old.getConcurrentRemapRootsDuration();
            if (remap > 0) s.concurrentRemapRoots.add(remap);
            recordReferences(s, old.getSoftRefSummary(), old.getWeakRefSummary(), old.getFinalRefSummary(), old.getPhantomRefSummary());
            ZGCMemorySummary mem = old.getMemorySummary();
            if (mem != null && mem.getOccupancyAfter() > 0) s.usedKb.add(mem.getOccupancyAfter() / 1024L);
        } else if (young != null) {
            recordReferences(s, young.getSoftRefSummary(), young.getWeakRefSummary(), young.getFinalRefSummary(), young.getPhantomRefSummary());
            ZGCMemorySummary mem = young.getMemorySummary();
            if (mem != null && mem.getOccupancyAfter() > 0) s.usedKb.add(mem.getOccupancyAfter() / 1024L);
        }
        if (pauseTotal > 0) s.pauseTimes.add(pauseTotal);
    }

    // Handles a full collection on its own; its used and capacity figures come from the
    // relocate-end pool, or the mark-start pool when that is absent, through recordPageSizes.
    private void processFull(ZGCFullCollection full) {
        GcStats s = aggregation();
        s.hasZgc = true;
        recordTimeRange(full);
        recordPause(s, full, kindOf(full), full.getDuration() * 1000.0);
        double pauseTotal = full.getPauseMarkStartDuration() + full.getPauseMarkEndDuration() + full.getPauseRelocateStartDuration();
        if (pauseTotal > 0) s.pauseTimes.add(pauseTotal);
        recordMmuAndLoad(s, full);
        // Only full collections pass a pool here; young and paired cycles pass null and report
        // used memory through their memory summaries instead.
        recordPageSizes(s, full.getLargePageSummary(), full.getRelocateEnd() != null ? full.getRelocateEnd() : full.getMarkStart());
        recordNMethods(s, full);
        double remap = full.getConcurrentRemapRootsDuration();
        if (remap > 0) s.concurrentRemapRoots.add(remap);
        recordEmptyPages(s, full.getLargePageSummary());
        recordReferences(s, full.getSoftRefSummary(), full.getWeakRefSummary(), full.getFinalRefSummary(), full.getPhantomRefSummary());
        recordAgeTable(s, full);
    }

    private static double pauseTotalDuration(ZGCCollection c) {
        // Sums the three pause phases reported for one ZGC collection.
        return c.getPauseMarkStartDuration() + c.getPauseMarkEndDuration() + c.getPauseRelocateStartDuration();
    }

    private static void recordMmuAndLoad(GcStats s, ZGCCollection c) {
        // Fold per-window MMU into a single "worst seen" value: the lowest positive MMU
        // across all windows.
        double minMmu = Double.NaN;
        for (int w : mmuWindows) {
            double v = c.getMMU(w);
            // Non-positive values are skipped, so windows reading 0, 62.5, 48.0 and 71.0 give
            // 48.0; if none is positive, no MMU sample is added.
            if (v > 0 && (Double.isNaN(minMmu) || v < minMmu)) minMmu = v;
        }
        if (!Double.isNaN(minMmu)) s.mmuValues.add(minMmu);
        // Each load average is kept only when positive, so a missing 5 reading does not block the
        // 1 and 15 samples.
        double l1 = c.getLoadAverageAt(loadAverageWindows[0]);
        if (l1 > 0) s.loadAverage1.add(l1);
        double l5 = c.getLoadAverageAt(loadAverageWindows[1]);
        if (l5 > 0) s.loadAverage5.add(l5);
        double l15 = c.getLoadAverageAt(loadAverageWindows[2]);
        if (l15 > 0) s.loadAverage15.add(l15);
    }

    private static void recordPageSizes(GcStats s, ZGCPageSummary summary, ZGCMemoryPoolSummary used) {
        // Page size goes in as KB by integer division; 2,097,152 bytes becomes 2048.
        if (summary != null && summary.getSize() > 0) s.pageSizesKb.add(summary.getSize() / 1024L);
        if (used != null) {
            long usedKb = used.getUsed() / 1024L;
            if (usedKb > 0) s.usedKb.add(usedKb);
            long capacityKb = used.getCapacity() / 1024L;
            // Capacity is a high-water mark shared with recordHeapCapacity, so maxCapacityKb only
            // ever grows.
            if (capacityKb > s.maxCapacityKb) s.maxCapacityKb = capacityKb;
        }
    }

    private static void recordNMethods(GcStats s, ZGCCollection c) {
        ZGCNMethodSummary n = c.getNMethodSummary();
        if (n == null) return;
        // Registered and unregistered counts are summed over all collections that carry an nmethod
        // summary.
        s.nmethodsRegistered += n.getRegistered();
        s.nmethodsUnregistered += n.getUnregistered();
    }

    private static void recordEmptyPages(GcStats s, ZGCPageSummary summary) {
        // Zero or negative empty-page sizes are treated as absent.
        if (summary == null || summary.getEmpty() <= 0) return;
        s.emptyPagesKb.add(summary.getEmpty() / 1024L);
    }

    private static void recordAgeTable(GcStats s, ZGCCollection c) {
        List<String> table = c.getAgeTableSummary();
        // Later non-empty tables replace earlier ones, so ageTable holds the last one seen.
        if (table != null && !table.isEmpty()) s.ageTable = table;
    }

    private static void recordHeapCapacity(GcStats s, ZGCCollection c) {
        // Capacity is read from the mark-start pool, and a collection without one leaves the
        // maximum unchanged.
        ZGCMemoryPoolSummary before = c.getMarkStart();
        if (before == null) return;
        long capacityKb = before.getCapacity() / 1024L;
        if (capacityKb > s.maxCapacityKb) s.maxCapacityKb = capacityKb;
    }

    private static void recordReferences(GcStats s, ZGCReferenceSummary soft, ZGCReferenceSummary weak,
                                         ZGCReferenceSummary fref, ZGCReferenceSummary pref) {
        // Each reference kind is summed independently, so a missing summary for one kind does not
        // affect the other totals.
        if (soft != null) { s.softEncountered += soft.getEncountered(); s.softDiscovered += soft.getDiscovered(); s.softEnqueued += soft.getEnqueued(); }
        if (weak != null) { s.weakEncountered += weak.getEncountered(); s.weakDiscovered += weak.getDiscovered(); s.weakEnqueued += weak.getEnqueued(); }
        if (fref != null) { s.finalEncountered += fref.getEncountered(); s.finalDiscovered += fref.getDiscovered(); s.finalEnqueued += fref.getEnqueued(); }
        if (pref != null) { s.phantomEncountered += pref.getEncountered(); s.phantomDiscovered += pref.getDiscovered(); s.phantomEnqueued += pref.getEnqueued(); }
    }
}
