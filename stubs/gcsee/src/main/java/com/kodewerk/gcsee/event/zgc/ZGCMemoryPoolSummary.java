/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the ZGC heap at one point of a cycle (Mark
 * Start, Relocate End): used and capacity, in bytes.
 */
package com.kodewerk.gcsee.event.zgc;

public final class ZGCMemoryPoolSummary {

    private final long used;
    private final long capacity;

    public ZGCMemoryPoolSummary(final long used, final long capacity) {
        this.used = used;
        this.capacity = capacity;
    }

    public long getUsed() {
        return used;
    }

    public long getCapacity() {
        return capacity;
    }
}
