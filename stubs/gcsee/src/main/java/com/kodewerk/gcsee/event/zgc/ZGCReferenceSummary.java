/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): one reference kind's counts in a ZGC cycle
 * ("Soft: 1234 encountered, 0 discovered, 0 enqueued").
 */
package com.kodewerk.gcsee.event.zgc;

public final class ZGCReferenceSummary {

    private final long encountered;
    private final long discovered;
    private final long enqueued;

    public ZGCReferenceSummary(final long encountered, final long discovered, final long enqueued) {
        this.encountered = encountered;
        this.discovered = discovered;
        this.enqueued = enqueued;
    }

    public long getEncountered() {
        return encountered;
    }

    public long getDiscovered() {
        return discovered;
    }

    public long getEnqueued() {
        return enqueued;
    }
}
