/*
 * Records pairs of long values into two files, the first value of each pair going to the primary
 * file and the second to the secondary, so record i sits at byte offset i*8 in both. Each file has
 * its own heap buffer in the platform's native byte order. add fills the buffers and writes one
 * to its channel only when it is full. close writes whatever is still buffered and then closes
 * both channels.
 */
package io.ixdatra.reader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class DualFileRecorder implements RecordCursor {
    /**
     * Counted in longs: each buffer is BUFFER_SIZE << 3 = 65536 bytes, which is room for 8192
     * values.
     */
    private static final int BUFFER_SIZE = 8192;

    final Path primaryPath;
    final Path secondaryPath;
    private final FileChannel primaryChannel;
    private final FileChannel secondaryChannel;
    private final ByteBuffer primaryBuffer;
    private final ByteBuffer secondaryBuffer;
    private long recordCount;
    private boolean closed;

    DualFileRecorder(Path primaryPath, Path secondaryPath) throws IOException {
        this.primaryPath = primaryPath;
        this.secondaryPath = secondaryPath;
        // CREATE_NEW makes the open fail if the file already exists, so a recorder never appends
        // to or overwrites an existing file.
        this.primaryChannel = FileChannel.open(primaryPath,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            this.secondaryChannel = FileChannel.open(secondaryPath,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (IOException | RuntimeException exception) {
            // Closes the primary channel, which is already open, so a failed second open does not
            // leave it open, then rethrows the original exception.
            primaryChannel.close();
            throw exception;
        }
        this.primaryBuffer = ByteBuffer.allocate(BUFFER_SIZE << 3)
                .order(ByteOrder.nativeOrder());
        this.secondaryBuffer = ByteBuffer.allocate(BUFFER_SIZE << 3)
                .order(ByteOrder.nativeOrder());
    }

    @Override
    public void add(long primaryValue, long secondaryValue) {
        // The flush comes before the put, not after it, so a buffer filled by the last call stays
        // in memory until the next add or close.
        if (!primaryBuffer.hasRemaining()) {
            flushBuffer(primaryChannel, primaryBuffer);
        }
        primaryBuffer.putLong(primaryValue);
        if (!secondaryBuffer.hasRemaining()) {
            flushBuffer(secondaryChannel, secondaryBuffer);
        }
        secondaryBuffer.putLong(secondaryValue);
        // Counts pairs, not bytes, and is reached only after both puts succeed.
        recordCount++;
    }

    private static
    void flushBuffer(FileChannel channel, ByteBuffer buffer) {
        buffer.flip();
        try {
            // The loop repeats because a single write may take only part of the buffer.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        } catch (IOException exception) {
            // add declares no checked exception, so a write failure surfaces as
            // UncheckedIOException.
            throw new UncheckedIOException(exception);
        }
        buffer.clear();
    }

    @Override
    public long length() {
        return recordCount;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before any I/O, so a second close returns at once even when the first one failed.
        closed = true;
        IOException failure = flushAndClose(primaryChannel, primaryBuffer, null);
        // The secondary file is always flushed and closed, even when the primary failed.
        failure = flushAndClose(secondaryChannel, secondaryBuffer, failure);
        if (failure != null) {
            throw failure;
        }
    }

    private static IOException flushAndClose(FileChannel channel, ByteBuffer buffer, IOException exception) {
        try {
            buffer.flip();
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        } catch (IOException ioException) {
            exception = combineExceptions(exception, ioException);
        } finally {
            // In finally, so the channel is closed even when the final write fails.
            try {
                channel.close();
            } catch (IOException ioException) {
                exception = combineExceptions(exception, ioException);
            }
        }
        return exception;
    }

    /**
     * The first failure is the one thrown, and each later failure is attached to it as suppressed.
     */
    private static IOException combineExceptions(IOException existing, IOException next) {
        if (existing == null) {
            return next;
        }
        existing.addSuppressed(next);
        return existing;
    }
}
