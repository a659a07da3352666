/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): what a ZGC cycle promoted to the old
 * generation by the end of relocation, in bytes.
 */
package com.kodewerk.gcsee.event.zgc;

public final class ZGCPromotedSummary {

    private final long relocateEnd;

    public ZGCPromotedSummary(final long relocateEnd) {
        this.relocateEnd = relocateEnd;
    }

    public long getRelocateEnd() {
        return relocateEnd;
    }
}
