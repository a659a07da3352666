/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a G1 stop-the-world pause (young, mixed,
 * remark, cleanup, full), its type telling which. Pools are in KB; any of them, the CPU summary
 * and the region summaries may be null when the log does not give them.
 */
package com.kodewerk.gcsee.event.g1gc;

import com.kodewerk.gcsee.event.CPUSummary;
import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GCEvent;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.event.MemoryPoolSummary;
import com.kodewerk.gcsee.event.RegionSummary;
import com.kodewerk.gcsee.time.DateTimeStamp;

public class G1GCPauseEvent extends GCEvent {

    private final MemoryPoolSummary heap;
    private final MemoryPoolSummary eden;
    private final MemoryPoolSummary tenured;
    private final MemoryPoolSummary permOrMetaspace;
    private final CPUSummary cpuSummary;
    private final RegionSummary humongousRegionSummary;
    private final RegionSummary oldRegionSummary;

    public G1GCPauseEvent(final DateTimeStamp dateTimeStamp, final GarbageCollectionTypes type, final GCCause cause,
                          final double duration, final MemoryPoolSummary heap, final MemoryPoolSummary eden,
                          final MemoryPoolSummary tenured, final MemoryPoolSummary permOrMetaspace,
                          final CPUSummary cpuSummary, final RegionSummary humongousRegionSummary,
                          final RegionSummary oldRegionSummary) {
        super(dateTimeStamp, type, cause, duration);
        this.heap = heap;
        this.eden = eden;
        this.tenured = tenured;
        this.permOrMetaspace = permOrMetaspace;
        this.cpuSummary = cpuSummary;
        this.humongousRegionSummary = humongousRegionSummary;
        this.oldRegionSummary = oldRegionSummary;
    }

    public MemoryPoolSummary getHeap() {
        return heap;
    }

    public MemoryPoolSummary getEden() {
        return eden;
    }

    public MemoryPoolSummary getTenured() {
        return tenured;
    }

    public MemoryPoolSummary getPermOrMetaspace() {
        return permOrMetaspace;
    }

    public CPUSummary getCpuSummary() {
        return cpuSummary;
    }

    public RegionSummary getHumongousRegionSummary() {
        return humongousRegionSummary;
    }

    public RegionSummary getOldRegionSummary() {
        return oldRegionSummary;
    }
}
