/*
 * A read-only long array over a memory segment in native byte order, as filled by
 * MemorySegment.copy from long[] or mapped from a file written in native order. When it owns the
 * arena of the segment, close releases the memory.
 */
package io.ixdatra.reader;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Native-order longs in a memory segment.
 */
public class SegmentBackedLongs implements EdgeArray {
    final MemorySegment segment;
    private final Arena arena;
    /** Number of longs. */
    protected final long size;

    /**
     * @param arena the arena owning {@code segment}, closed by {@link #close()}; null when not owned
     */
    SegmentBackedLongs(final MemorySegment segment, final long size, final Arena arena) {
        this.segment = segment;
        this.size = size;
        this.arena = arena;
    }

    @Override
    public final long get(final long index) {
        return segment.getAtIndex(ValueLayout.JAVA_LONG_UNALIGNED, index);
    }

    @Override
    public final long size() {
        return size;
    }

    @Override
    public void close() {
        if (arena != null) arena.close();
    }
}
