/*
 * The kinds of GC event the report groups pauses by, in the order its tables list them. Each
 * collector type of gcsee maps onto one kind; concurrent phases and whole ZGC or Shenandoah cycles
 * (wall time, not stop-the-world) are CONCURRENT, and types without a meaning here are OTHER.
 */
package io.ixdatra.reader;

import com.kodewerk.gcsee.event.GarbageCollectionTypes;

/** The category of a GC event. */
public enum GcEventKind {
    YOUNG, MIXED, FULL, REMARK, CONCURRENT, C4_NEW_PAUSE, C4_OLD_PAUSE, OTHER;

    /** True for the stop-the-world kinds. */
    public boolean isPause() {
        return this != CONCURRENT && this != OTHER;
    }

    static GcEventKind fromCollectorType(final GarbageCollectionTypes type) {
        return switch (type) {
            case Young, PSYoungGen, DefNew, ParNew, ParNewPromotionFailed, G1GCYoungInitialMark, ScavengeBeforeFull,
                 GC -> YOUNG;
            case Mixed, G1GCMixedInitialMark -> MIXED;
            case Full, FullGC, PSFull, SystemGC, G1GCFull, ConcurrentModeFailure, ConcurrentModeInterrupted -> FULL;
            case Remark, InitialMark, Initial_Mark, G1GCRemark, G1GCCleanup, CMSPausePhase -> REMARK;
            case C4NewPause -> C4_NEW_PAUSE;
            case C4OldPause -> C4_OLD_PAUSE;
            case Unknown, G1Trap -> OTHER;
            default -> CONCURRENT;
        };
    }
}
