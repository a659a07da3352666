/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a memory pool's occupancy before and after
 * a collection and its size after it, in KB. A negative value means the log did not give it, and
 * the summary is then not valid.
 */
package com.kodewerk.gcsee.event;

public final class MemoryPoolSummary {

    private final long occupancyBefore;
    private final long occupancyAfter;
    private final long sizeAfter;

    public MemoryPoolSummary(final long occupancyBefore, final long occupancyAfter, final long sizeAfter) {
        this.occupancyBefore = occupancyBefore;
        this.occupancyAfter = occupancyAfter;
        this.sizeAfter = sizeAfter;
    }

    public boolean isValid() {
        return occupancyBefore >= 0 && occupancyAfter >= 0 && sizeAfter >= 0;
    }

    public long getOccupancyBeforeCollection() {
        return occupancyBefore;
    }

    public long getOccupancyAfterCollection() {
        return occupancyAfter;
    }

    public long getSizeAfterCollection() {
        return sizeAfter;
    }
}
