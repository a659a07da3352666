/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the heap a ZGC cycle leaves in use, in
 * bytes (the right side of "Garbage Collection (...) 120M(47%)->40M(16%)").
 */
package com.kodewerk.gcsee.event.zgc;

public final class ZGCMemorySummary {

    private final long occupancyAfter;

    public ZGCMemorySummary(final long occupancyAfter) {
        this.occupancyAfter = occupancyAfter;
    }

    public long getOccupancyAfter() {
        return occupancyAfter;
    }
}
