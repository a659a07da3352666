/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the kind of a collection or concurrent
 * phase. The constants and labels are those of GCToolKit's GarbageCollectionTypes, translated by
 * name, plus the two C4 (Azul Zing) pause kinds, which no parser of the stand-in produces.
 */
package com.kodewerk.gcsee.event;

public enum GarbageCollectionTypes {
    GC("GC"),
    Young("Young"),
    FullGC("Full GC"),
    Full("FUll GC"),
    SystemGC("System.gc()"),
    PSYoungGen("PSYoungGen"),
    ScavengeBeforeFull("PSYoungGen (System)"),
    PSFull("PSFull"),
    DefNew("DefNew"),
    ParNew("ParNew"),
    ParNewPromotionFailed("ParNew (promotion failed)"),
    ConcurrentModeFailure("Concurrent mode failure"),
    ConcurrentModeInterrupted("Concurrent mode interrupted"),
    InitialMark("Initial mark"),
    Initial_Mark("Initial Mark"),
    Remark("Remark"),
    ConcurrentPhase("CMS Concurrent Phase"),
    CMSPausePhase("CMS Pause Phase"),
    ConcurrentMark("Concurrent mark"),
    Concurrent_Mark("Mark"),
    Concurrent_Preclean("Concurrent preclean"),
    Abortable_Preclean("Concurrent abortable preclean"),
    Concurrent_Sweep("Concurrent sweep"),
    Concurrent_Reset("Concurrent reset"),
    Mixed("Mixed"),
    Concurrent_Cycle("Concurrent Cycle"),
    ConcurrentClearClaimedMarks("Clear Claimed Marks"),
    ConcurrentScanRootRegions("Scan Root Regions"),
    ConcurrentCreateLiveData("Create Live Data"),
    ConcurrentCompleteCleanup("Complete Cleanup"),
    ConcurrentCleanupForNextMark("Cleanup for Next Mark"),
    ConcurrentStringDeduplication("G1GC Concurrent String deduplication"),
    ConcurrentRootRegionScan("G1GC Root Region Scan"),
    G1GCConcurrentUndoCycle("Concurrent Undo Cycle"),
    G1GCRemark("G1GC Remark"),
    G1GCCleanup("G1GC Cleanup"),
    G1GCConcurrentCleanup("G1GC concurrent cleanup"),
    G1ConcurrentMarkResetForOverflow("G1GC Concurrent Mark Reset for Overflow"),
    G1ConcurrentRebuildRememberedSets("Rebuild Remembered Sets"),
    G1GCYoungInitialMark("G1GC Young Initial mark"),
    G1GCMixedInitialMark("G1GC Mixed Initial mark"),
    G1GCConcurrentMark("G1GC Concurrent mark"),
    G1GCFull("Full"),
    G1Trap("G1GC Trap"),
    Unknown("Unknown"),
    ZGCFull("ZGC FULL"),
    ZGCMajor("ZGC Major"),
    ZGCMinor("ZGC Minor"),
    Shenandoah("Shenandoah"),
    C4NewPause("C4 New Pause"),
    C4OldPause("C4 Old Pause");

    private final String label;

    GarbageCollectionTypes(final String label) {
        this.label = label;
    }

    /** The text the log prints for this value. */
    public String getLabel() {
        return label;
    }
}
