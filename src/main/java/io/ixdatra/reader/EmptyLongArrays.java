/*
 * Mapping and value layouts for dump files. mapFile maps a whole file read-only into a shared arena
 * that the caller closes; the layouts read big-endian values at any alignment, as HPROF stores them.
 */
package io.ixdatra.reader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * File mapping and big-endian unaligned layouts.
 */
final class EmptyLongArrays {

    static final ValueLayout.OfLong LONG_LAYOUT = ValueLayout.JAVA_LONG_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
    static final ValueLayout.OfInt INT_LAYOUT = ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
    static final ValueLayout.OfShort SHORT_LAYOUT = ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);

    /** A mapped file and the arena that owns the mapping. */
    record MappedFileHandle(MemorySegment segment, Arena arena) {}

    private EmptyLongArrays() {
    }

    /** Maps {@code path} read-only; closing the handle's arena unmaps it. */
    static MappedFileHandle mapFile(final Path path) {
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            Arena arena = Arena.ofShared();
            return new MappedFileHandle(ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size(), arena), arena);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
