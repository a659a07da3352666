/*
 * Random access to a multi-member gzip heap dump without decompressing it to disk. jcmd
 * GC.heap_dump -gz=N writes the dump as many small gzip members, each a complete stream over one
 * block of the dump. One streaming pass records, per member, its compressed offset and the
 * uncompressed offset where its block starts (the member index); a read then finds the member by
 * binary search and inflates just that member into one of the calling thread's windows. The index can be
 * written to a file and read back, so a reopen skips the pass. A file of a single large member
 * (command-line gzip) would need a full decompression per window and is refused.
 */
package io.ixdatra.reader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link HeapBytes} over a multi-member gzip file, decompressing one member per read window.
 */
final class GzipHeapSource implements HeapBytes {
    private static final Logger LOG = LoggerFactory.getLogger(GzipHeapSource.class);

    /** Largest member accepted; jcmd writes 1 MiB blocks, a bigger member is not block-wise. */
    private static final long MAX_MEMBER_BYTES = 64L << 20;
    private static final long INDEX_MAGIC = 0x677A2D696E646578L; // "gz-index"
    static final String SINGLE_MEMBER_MESSAGE = "Single-member gzip heap dumps (command-line gzip, jhsdb) "
            + "are not read directly: decompress the file first (the decompressed .hprof always works) "
            + "or re-dump via 'jcmd <pid> GC.heap_dump -gz=1' as multi-block gzip";

    /**
     * Member start offsets: {@code compressed[i]} in the file, {@code uncompressed[i]} in the dump;
     * {@code size} is the dump length and {@code fileBytes} the gzip file length it belongs to.
     */
    record MemberIndex(long[] compressed, long[] uncompressed, long size, long fileBytes) {}

    /** Inflated members a thread keeps; a miss replaces them in turn. */
    private static final int WINDOWS_PER_THREAD = 8;

    /** One inflated member. */
    private record Window(long start, byte[] bytes) {}

    /** The windows of one thread and the slot the next miss fills. */
    private static final class Windows {
        final Window[] slots = new Window[WINDOWS_PER_THREAD];
        int next;
    }

    private final Path path;
    private final MemorySegment file;
    private final Arena arena;
    private final MemberIndex index;
    private final ThreadLocal<Windows> windows = ThreadLocal.withInitial(Windows::new);

    private GzipHeapSource(final Path path, final MemberIndex index, final EmptyLongArrays.MappedFileHandle handle) {
        this.path = path;
        this.file = handle.segment();
        this.arena = handle.arena();
        this.index = index;
    }

    /** Opens {@code path}, reusing the index in {@code indexFile} when it fits, else scanning the file. */
    static GzipHeapSource open(final Path path, final Path indexFile) {
        EmptyLongArrays.MappedFileHandle handle = EmptyLongArrays.mapFile(path);
        try {
            MemberIndex index = indexFile == null ? null : readIndex(indexFile, handle.segment().byteSize());
            if (index == null) index = scan(handle.segment());
            return new GzipHeapSource(path, index, handle);
        } catch (RuntimeException e) {
            handle.arena().close();
            throw e;
        }
    }

    /** Reopens {@code path} with the index of an earlier open. */
    static GzipHeapSource open(final Path path, final MemberIndex index) {
        return new GzipHeapSource(path, index, EmptyLongArrays.mapFile(path));
    }

    int memberCount() {
        return index.compressed().length;
    }

    MemberIndex memberIndex() {
        return index;
    }

    /** One streaming pass over all members, recording where each starts. */
    private static MemberIndex scan(final MemorySegment file) {
        long fileBytes = file.byteSize();
        long[] compressed = new long[16];
        long[] uncompressed = new long[16];
        int count = 0;
        long pos = 0, out = 0;
        byte[] scratch = new byte[1 << 16];
        Inflater inflater = new Inflater(true);
        try {
            while (pos < fileBytes) {
                if (count == compressed.length) {
                    compressed = Arrays.copyOf(compressed, count * 2);
                    uncompressed = Arrays.copyOf(uncompressed, count * 2);
                }
                compressed[count] = pos;
                uncompressed[count++] = out;
                long body = pos + headerLength(file, pos);
                inflater.reset();
                inflater.setInput(member(file, body));
                long produced = 0;
                while (!inflater.finished()) {
                    int n = inflater.inflate(scratch);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        throw new IllegalArgumentException("Truncated gzip member at offset " + pos + " of " + file);
                    }
                    produced += n;
                    if (produced > MAX_MEMBER_BYTES) throw new IllegalArgumentException(SINGLE_MEMBER_MESSAGE);
                }
                out += produced;
                // The deflate data is followed by the CRC-32 and length of the member.
                pos = body + inflater.getBytesRead() + 8;
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Corrupt gzip data: " + e.getMessage(), e);
        } finally {
            inflater.end();
        }
        if (count == 1 && out > (1 << 20)) throw new IllegalArgumentException(SINGLE_MEMBER_MESSAGE);
        LOG.info("Indexed {} gzip members, {} bytes decompressed", count, out);
        return new MemberIndex(Arrays.copyOf(compressed, count), Arrays.copyOf(uncompressed, count), out, fileBytes);
    }

    /** The compressed bytes from {@code body}, at most as many as one member may take. */
    private static ByteBuffer member(final MemorySegment file, final long body) {
        return file.asSlice(body, Math.min(file.byteSize() - body, MAX_MEMBER_BYTES + (1 << 20))).asByteBuffer();
    }

    /** Length of the gzip member header at {@code pos} (RFC 1952). */
    private static int headerLength(final MemorySegment file, final long pos) {
        if (file.get(ValueLayout.JAVA_BYTE, pos) != 0x1F || (file.get(ValueLayout.JAVA_BYTE, pos + 1) & 0xFF) != 0x8B) {
            throw new IllegalArgumentException("Not a gzip member at offset " + pos);
        }
        int flags = file.get(ValueLayout.JAVA_BYTE, pos + 3);
        long p = pos + 10;
        if ((flags & 4) != 0) {
            // The extra field's length is little-endian.
            p += 2 + (file.get(ValueLayout.JAVA_BYTE, p) & 0xFF) + ((file.get(ValueLayout.JAVA_BYTE, p + 1) & 0xFF) << 8);
        }
        if ((flags & 8) != 0) while (file.get(ValueLayout.JAVA_BYTE, p++) != 0) { }
        if ((flags & 16) != 0) while (file.get(ValueLayout.JAVA_BYTE, p++) != 0) { }
        if ((flags & 2) != 0) p += 2;
        return (int) (p - pos);
    }

    private static MemberIndex readIndex(final Path file, final long fileBytes) {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            if (in.readLong() != INDEX_MAGIC || in.readLong() != fileBytes) return null;
            long size = in.readLong();
            int count = in.readInt();
            long[] compressed = new long[count], uncompressed = new long[count];
            for (int i = 0; i < count; i++) {
                compressed[i] = in.readLong();
                uncompressed[i] = in.readLong();
            }
            return new MemberIndex(compressed, uncompressed, size, fileBytes);
        } catch (IOException e) {
            LOG.warn("Ignoring unreadable gzip member index {}: {}", file, e.getMessage());
            return null;
        }
    }

    @Override
    public void persistMemberIndex(final Path file) {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            out.writeLong(INDEX_MAGIC);
            out.writeLong(index.fileBytes());
            out.writeLong(index.size());
            out.writeInt(memberCount());
            for (int i = 0; i < memberCount(); i++) {
                out.writeLong(index.compressed()[i]);
                out.writeLong(index.uncompressed()[i]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The calling thread's window holding {@code offset}, inflating its member if needed. */
    private Window window(final long offset) {
        Windows mine = windows.get();
        for (Window w : mine.slots) {
            if (w != null && offset >= w.start() && offset < w.start() + w.bytes().length) return w;
        }
        if (offset < 0 || offset >= index.size()) {
            throw new IndexOutOfBoundsException("offset " + offset + " outside dump of " + index.size() + " bytes");
        }
        int m = Arrays.binarySearch(index.uncompressed(), offset);
        // Members that inflate to nothing share a start; the search may land on any of them.
        if (m < 0) m = -m - 2;
        while (m + 1 < memberCount() && index.uncompressed()[m + 1] <= offset) m++;
        long end = m + 1 < memberCount() ? index.uncompressed()[m + 1] : index.size();
        byte[] bytes = new byte[(int) (end - index.uncompressed()[m])];
        Inflater inflater = new Inflater(true);
        try {
            long pos = index.compressed()[m];
            inflater.setInput(member(file, pos + headerLength(file, pos)));
            for (int n = 0; n < bytes.length; ) n += inflater.inflate(bytes, n, bytes.length - n);
        } catch (DataFormatException e) {
            throw new IllegalStateException("Corrupt gzip member " + m + " of " + path, e);
        } finally {
            inflater.end();
        }
        Window w = new Window(index.uncompressed()[m], bytes);
        mine.slots[mine.next] = w;
        mine.next = (mine.next + 1) % WINDOWS_PER_THREAD;
        return w;
    }

    @Override public long size() { return index.size(); }

    @Override public void releaseWindow() { windows.remove(); }

    @Override public Optional<SourceInfo> sourceInfo() {
        return Optional.of(new SourceInfo(path.toString(), true, index.fileBytes(), index.size()));
    }

    @Override public byte getByte(final long offset) {
        Window w = window(offset);
        return w.bytes()[(int) (offset - w.start())];
    }

    @Override public short getShort(final long offset) {
        return (short) bigEndian(offset, 2);
    }

    @Override public int getInt(final long offset) {
        return (int) bigEndian(offset, 4);
    }

    @Override public long getLong(final long offset) {
        return bigEndian(offset, 8);
    }

    private long bigEndian(final long offset, final int width) {
        Window w = window(offset);
        int from = (int) (offset - w.start());
        long v = 0;
        if (from + width <= w.bytes().length) {
            for (int i = 0; i < width; i++) v = v << 8 | w.bytes()[from + i] & 0xFF;
        } else {
            // The value straddles two members.
            for (int i = 0; i < width; i++) v = v << 8 | getByte(offset + i) & 0xFF;
        }
        return v;
    }

    @Override public void copyTo(final long offset, final byte[] dst, final int dstOffset, final int length) {
        for (int done = 0; done < length; ) {
            Window w = window(offset + done);
            int from = (int) (offset + done - w.start());
            int n = Math.min(length - done, w.bytes().length - from);
            System.arraycopy(w.bytes(), from, dst, dstOffset + done, n);
            done += n;
        }
    }

    @Override public boolean matchesAt(final long offset, final byte[] expected) {
        byte[] actual = new byte[expected.length];
        copyTo(offset, actual, 0, actual.length);
        return Arrays.equals(actual, expected);
    }

    @Override public void close() {
        arena.close();
    }
}
