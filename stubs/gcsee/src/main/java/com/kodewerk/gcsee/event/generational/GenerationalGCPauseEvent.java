/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a stop-the-world pause of the Parallel,
 * Serial or CMS collector (young, full, initial mark, remark), its type telling which. Pools are in
 * KB; any of them and the CPU summary may be null when the log does not give them.
 */
package com.kodewerk.gcsee.event.generational;

import com.kodewerk.gcsee.event.CPUSummary;
import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GCEvent;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.event.MemoryPoolSummary;
import com.kodewerk.gcsee.time.DateTimeStamp;

public class GenerationalGCPauseEvent extends GCEvent {

    private final MemoryPoolSummary heap;
    private final MemoryPoolSummary young;
    private final MemoryPoolSummary tenured;
    private final MemoryPoolSummary permOrMetaspace;
    private final CPUSummary cpuSummary;

    public GenerationalGCPauseEvent(final DateTimeStamp dateTimeStamp, final GarbageCollectionTypes type,
                                    final GCCause cause, final double duration, final MemoryPoolSummary heap,
                                    final MemoryPoolSummary young, final MemoryPoolSummary tenured,
                                    final MemoryPoolSummary permOrMetaspace, final CPUSummary cpuSummary) {
        super(dateTimeStamp, type, cause, duration);
        this.heap = heap;
        this.young = young;
        this.tenured = tenured;
        this.permOrMetaspace = permOrMetaspace;
        this.cpuSummary = cpuSummary;
    }

    public MemoryPoolSummary getHeap() {
        return heap;
    }

    public MemoryPoolSummary getYoung() {
        return young;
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
}
