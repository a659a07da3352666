/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): one stop of the application threads at a
 * safepoint: how long they were stopped, how long stopping them took (TTSP) and, when it is one of
 * the VMOperations, why. JDK 8 to 16 logs print it as "Total time for which application threads
 * were stopped"; for JDK 17+ the stand-in builds it from the "[safepoint] Safepoint ..." lines.
 */
package com.kodewerk.gcsee.event.jvm;

import com.kodewerk.gcsee.time.DateTimeStamp;

public final class ApplicationStoppedTime extends JVMEvent {

    /** The safepoint reasons gcsee knows; any other operation has no reason (null). */
    public enum VMOperations {
        BulkRevokeBias, CGC_Operation, Cleanup, Deoptimize, EnableBiasedLocking, Exit,
        G1CollectForAllocation, RevokeBias
    }

    private final double timeToStopThreads;
    private final VMOperations safePointReason;

    /**
     * @param duration          seconds stopped
     * @param timeToStopThreads seconds taken to reach the safepoint, negative when unknown
     * @param safePointReason   the operation, or null when unknown or not one of VMOperations
     */
    public ApplicationStoppedTime(final DateTimeStamp dateTimeStamp, final double duration,
                                  final double timeToStopThreads, final VMOperations safePointReason) {
        super(dateTimeStamp, duration);
        this.timeToStopThreads = timeToStopThreads;
        this.safePointReason = safePointReason;
    }

    public boolean hasTTSP() {
        return timeToStopThreads >= 0;
    }

    /** Seconds taken to reach the safepoint; only meaningful when {@link #hasTTSP()}. */
    public double getTimeToStopThreads() {
        return timeToStopThreads;
    }

    /** The operation, or null. */
    public VMOperations getSafePointReason() {
        return safePointReason;
    }
}
