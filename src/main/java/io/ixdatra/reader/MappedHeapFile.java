/*
 * Implements HeapBytes as reads from a MemorySegment. The segment is either mapped from a file by
 * EmptyLongArrays.mapFile together with its Arena, or supplied by the caller. Multi-byte reads use
 * the layouts from EmptyLongArrays, so their byte order and alignment follow those layouts. Only a
 * mapped instance holds an arena, so close releases memory only in that case.
 */
package io.ixdatra.reader;

import io.ixdatra.core.MemoryProbe;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.file.Path;

/**
 * {@link HeapBytes} over a mapped file, or over a segment handed in by a
 * caller that already owns it.
 */
final class MappedHeapFile implements HeapBytes {
    private final MemorySegment segment;
    private final Arena arena;

    private MappedHeapFile(MemorySegment segment, Arena arena) {
        this.segment = segment;
        this.arena = arena;
    }

    /** Maps {@code path}; {@link #close()} releases the mapping. */
    static MappedHeapFile open(String path) {
        EmptyLongArrays.MappedFileHandle handle = EmptyLongArrays.mapFile(Path.of(path));
        return new MappedHeapFile(handle.segment(), handle.arena());
    }

    /** Wraps an externally owned segment that {@link #close()} will not release. */
    static MappedHeapFile wrap(MemorySegment segment) {
        return new MappedHeapFile(segment, null);
    }

    @Override public long size() { return segment.byteSize(); }

    @Override public long getLong(long offset) { return segment.get(EmptyLongArrays.LONG_LAYOUT, offset); }

    @Override public int getInt(long offset) { return segment.get(EmptyLongArrays.INT_LAYOUT, offset); }

    @Override public short getShort(long offset) { return segment.get(EmptyLongArrays.SHORT_LAYOUT, offset); }

    @Override public byte getByte(long offset) { return segment.get(ValueLayout.JAVA_BYTE, offset); }

    @Override public void copyTo(long offset, byte[] dst, int dstOffset, int length) {
        MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, offset, dst, dstOffset, length);
    }

    @Override public boolean matchesAt(long offset, byte[] expected) {
        // mismatch returns -1 when the slice and the array are equal, so a negative result means a
        // match. asSlice throws if the range runs past the end of the segment.
        return segment.asSlice(offset, expected.length)
            .mismatch(MemorySegment.ofArray(expected)) < 0;
    }

    @Override public void clear() { MemoryProbe.zero(segment, 0, segment.byteSize()); }

    @Override public void close() {
        if (arena != null) arena.close();
    }
}
