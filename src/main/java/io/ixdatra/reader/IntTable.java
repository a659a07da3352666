/*
 * A fixed-size table of signed 32-bit values off the Java heap, zero-filled when created; get widens
 * to long, so -1 reads back as -1. Each element is its own int, so concurrent stores to distinct
 * indexes are safe.
 */
package io.ixdatra.reader;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Off-heap int table behind the {@link AdaptiveLongArray} facade.
 */
final class IntTable implements AdaptiveLongArray {
    private final MemorySegment segment;
    private final Arena arena;
    private final long size;

    private IntTable(final long size) {
        this.arena = Arena.ofShared();
        this.segment = arena.allocate(ValueLayout.JAVA_INT, Math.max(size, 1));
        this.size = size;
    }

    /** A zero-filled table of {@code n} ints. */
    static IntTable create(final long n) {
        return new IntTable(n);
    }

    @Override
    public long get(final long index) {
        return segment.getAtIndex(ValueLayout.JAVA_INT, index);
    }

    @Override
    public void set(final long index, final long value) {
        segment.setAtIndex(ValueLayout.JAVA_INT, index, (int) value);
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public void close() {
        arena.close();
    }
}
