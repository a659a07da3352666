/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the base of the ZGC collection events. One
 * young collection, one old collection or one full (non-generational) cycle; its figures come in a
 * Values record. Pause durations are in milliseconds, sizes in bytes, MMU in percent; a figure the
 * log did not give is 0 or null. The duration (seconds) is the cycle's wall time.
 */
package com.kodewerk.gcsee.event.zgc;

import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GCEvent;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.time.DateTimeStamp;

import java.util.List;

public abstract class ZGCCollection extends GCEvent {

    /** MMU windows in ms; {@code Values.mmu} holds one percentage per window, in this order. */
    private static final int[] MMU_WINDOWS = { 2, 5, 10, 20, 50, 100 };
    /** Load-average windows in minutes; {@code Values.loadAverages} follows this order. */
    private static final int[] LOAD_WINDOWS = { 1, 5, 15 };

    /** The figures of one collection, as the stand-in's parser gathers them. */
    public record Values(long gcId, double pauseMarkStartMs, double pauseMarkEndMs, double pauseRelocateStartMs,
                         double[] mmu, double[] loadAverages, ZGCMemoryPoolSummary markStart,
                         ZGCMemoryPoolSummary relocateEnd, ZGCMemorySummary memorySummary,
                         ZGCPromotedSummary promotedSummary, ZGCReferenceSummary softRefs,
                         ZGCReferenceSummary weakRefs, ZGCReferenceSummary finalRefs,
                         ZGCReferenceSummary phantomRefs, double concurrentRemapRootsMs,
                         ZGCNMethodSummary nMethodSummary, ZGCPageSummary largePageSummary,
                         List<String> ageTableSummary) {
    }

    private final Values values;

    protected ZGCCollection(final DateTimeStamp dateTimeStamp, final GarbageCollectionTypes type,
                            final GCCause cause, final double duration, final Values values) {
        super(dateTimeStamp, type, cause, duration);
        this.values = values;
    }

    public long getGcId() {
        return values.gcId();
    }

    public double getPauseMarkStartDuration() {
        return values.pauseMarkStartMs();
    }

    public double getPauseMarkEndDuration() {
        return values.pauseMarkEndMs();
    }

    public double getPauseRelocateStartDuration() {
        return values.pauseRelocateStartMs();
    }

    /** Minimum mutator utilisation in percent over a window of 2, 5, 10, 20, 50 or 100 ms; 0 if unknown. */
    public double getMMU(final int windowMs) {
        return at(values.mmu(), MMU_WINDOWS, windowMs);
    }

    /** The system load average over 1, 5 or 15 minutes; 0 if unknown. */
    public double getLoadAverageAt(final int minutes) {
        return at(values.loadAverages(), LOAD_WINDOWS, minutes);
    }

    public ZGCNMethodSummary getNMethodSummary() {
        return values.nMethodSummary();
    }

    /** The rows of the cycle's age table, as printed, or an empty list. */
    public List<String> getAgeTableSummary() {
        return values.ageTableSummary();
    }

    public ZGCMemoryPoolSummary getMarkStart() {
        return values.markStart();
    }

    public ZGCMemoryPoolSummary getRelocateEnd() {
        return values.relocateEnd();
    }

    public ZGCPageSummary getLargePageSummary() {
        return values.largePageSummary();
    }

    public ZGCPromotedSummary getPromotedSummary() {
        return values.promotedSummary();
    }

    public ZGCReferenceSummary getSoftRefSummary() {
        return values.softRefs();
    }

    public ZGCReferenceSummary getWeakRefSummary() {
        return values.weakRefs();
    }

    public ZGCReferenceSummary getFinalRefSummary() {
        return values.finalRefs();
    }

    public ZGCReferenceSummary getPhantomRefSummary() {
        return values.phantomRefs();
    }

    public ZGCMemorySummary getMemorySummary() {
        return values.memorySummary();
    }

    /** Milliseconds spent in Concurrent Remap Roots; 0 if the cycle had none. */
    public double getConcurrentRemapRootsDuration() {
        return values.concurrentRemapRootsMs();
    }

    private static double at(final double[] figures, final int[] windows, final int window) {
        for (int i = 0; figures != null && i < windows.length && i < figures.length; i++) {
            if (windows[i] == window) return figures[i];
        }
        return 0.0;
    }
}
