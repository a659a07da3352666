/*
 * A fixed-size long array off the Java heap, in native byte order, zero-filled when created. It can
 * also map a spilled edge file: an 8-byte big-endian "deepheap" magic followed by native-order
 * longs. Element stores are plain, so concurrent writers must use distinct indexes; compareAndSet
 * is the atomic update.
 */
package io.ixdatra.reader;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.VarHandle;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Off-heap long array.
 */
public final class LongWordArray extends SegmentBackedLongs implements AdaptiveLongArray {
    /** "deepheap", the header of spilled edge files. */
    static final long EDGE_FILE_MAGIC = 0x6465657068656170L;
    private static final VarHandle LONGS = ValueLayout.JAVA_LONG.varHandle();

    private LongWordArray(final MemorySegment segment, final Arena arena, final long size) {
        super(segment, size, arena);
    }

    /** A zero-filled array of {@code n} longs. */
    public static LongWordArray create(final long n) {
        Arena arena = Arena.ofShared();
        return new LongWordArray(arena.allocate(ValueLayout.JAVA_LONG, Math.max(n, 1)), arena, n);
    }

    /** Maps a spilled edge file read-only; element 0 follows the 8-byte header. */
    static LongWordArray open(final Path path) throws IOException {
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            Arena arena = Arena.ofShared();
            MemorySegment seg = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size(), arena);
            if (seg.byteSize() < 8 || seg.get(EmptyLongArrays.LONG_LAYOUT, 0) != EDGE_FILE_MAGIC) {
                arena.close();
                throw new IOException("Not an edge file: " + path);
            }
            return new LongWordArray(seg.asSlice(8), arena, (seg.byteSize() - 8) / 8);
        }
    }

    @Override
    public void set(final long index, final long value) {
        segment.setAtIndex(ValueLayout.JAVA_LONG_UNALIGNED, index, value);
    }

    /** Atomically replaces element {@code index} with {@code update} if it equals {@code expect}. */
    public boolean compareAndSet(final long index, final long expect, final long update) {
        return LONGS.compareAndSet(segment, index * 8, expect, update);
    }

    /** Sets every element to {@code value}. */
    public void fill(final long value) {
        for (long i = 0; i < size; i++) set(i, value);
    }
}
