/*
 * Random, big-endian access to the bytes of a heap dump, whatever holds them. open maps a plain
 * file (MappedHeapFile) or indexes a multi-member gzip file (GzipHeapSource); both present the
 * decompressed dump as one address space. Reads are absolute and unaligned. The window methods let
 * a source that decompresses on demand keep and drop a per-thread buffer; a mapped file needs none.
 */
package io.ixdatra.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Big-endian random access to a heap dump's bytes.
 */
public interface HeapBytes extends AutoCloseable {

    /**
     * Opens a plain or multi-member gzip dump.
     *
     * @param path         the dump
     * @param gzIndexFile  a member index persisted by an earlier load of the same gzip file, or null
     */
    static HeapBytes open(final String path, final Path gzIndexFile) {
        try {
            return isGzip(Path.of(path)) ? GzipHeapSource.open(Path.of(path), gzIndexFile) : MappedHeapFile.open(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the file starts with the gzip magic bytes. */
    static boolean isGzip(final Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return in.read() == 0x1F && in.read() == 0x8B;
        }
    }

    /** Describes where the bytes come from. */
    record SourceInfo(String path, boolean gzip, long fileBytes, long dumpBytes) {}

    /** Bytes of the (decompressed) dump. */
    long size();

    /** Upper bound of any record size; the dump length here. */
    default long length() {
        return size();
    }

    /** End of the record region, the dump length; negative when not known up front. */
    default long dataEnd() {
        return size();
    }

    /** Called once the file header has been read. */
    default void beginRecords() {
    }

    /** Whether bytes exist at {@code position}; the loop condition when the length is unknown. */
    default boolean hasMoreAt(final long position) {
        return position < size();
    }

    /** Releases the calling thread's buffer, if the source keeps one. */
    default void releaseWindow() {
    }

    /** Writes the gzip member index to {@code file}; nothing for other sources. */
    default void persistMemberIndex(final Path file) {
    }

    default Optional<SourceInfo> sourceInfo() {
        return Optional.empty();
    }

    long getLong(long offset);

    int getInt(long offset);

    short getShort(long offset);

    byte getByte(long offset);

    /** Copies {@code length} bytes from {@code offset} into {@code dst} at {@code dstOffset}. */
    void copyTo(long offset, byte[] dst, int dstOffset, int length);

    /** Whether the bytes at {@code offset} equal {@code expected}. */
    boolean matchesAt(long offset, byte[] expected);

    /** Zeroes all bytes; only writable sources support it. */
    default void clear() {
        throw new UnsupportedOperationException("read-only heap source");
    }

    /** Returns a handle obtained for one use; shared sources keep running. */
    default void release() {
    }

    @Override
    void close();
}
