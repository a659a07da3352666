/*
 * Reads fixed-width values from a HeapBytes region at a movable byte offset. Each single-value
 * read fetches at the current position and then moves past the bytes it consumed, so consecutive
 * reads walk a record field by field. readBytes, readPointers and matchesBytes look at the current
 * position without moving it, so callers must advance explicitly after using them. The pointer
 * width defaults to 8 and has to be set before reading pointers from a 32-bit layout.
 */
package io.ixdatra.core;

import io.ixdatra.reader.HeapBytes;

import java.nio.charset.StandardCharsets;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sequential read cursor over a {@link HeapBytes} region.
 *
 * <p>Supports variable pointer width (4 or 8 bytes) via
 * {@link #setPointerSize(int)}.</p>
 */
public class MemoryCursor {
    private static final Logger log = LoggerFactory.getLogger(MemoryCursor.class);

    private static byte ONE_BYTE = 1;
    private static byte TWO_BYTE = 2;
    private static byte FOUR_BYTE = 4;
    private static byte EIGHT_BYTE = 8;

    private final HeapBytes memory;
    /**
     * Absolute byte offset into memory; it starts at 0, and setPosition can move it anywhere.
     */
    private long position = 0L;
    private int pointerSize = 8;
    private LongSupplier pointerSupplier = () -> 0;

    public MemoryCursor(HeapBytes memory) {
        this.memory = memory;
    }

    public final void setPosition(long position) {
        this.position = position;
    }

    public final void setPointerSize(int pointerSize) {
        this.pointerSize = pointerSize;
        this.pointerSupplier = this.pointerSize == 4 ? this::readUnsignedInt : this::readLong;
    }

    public final long readPointer() {
        // Only a width of exactly 4 selects a zero-extended 32-bit read; every other width reads 8
        // bytes.
        if (pointerSize == 4) {
            return readUnsignedInt();
        } else {
            return readLong();
        }
    }

    public final void advance(long nbrOfBytes) {
        this.position += nbrOfBytes;
    }

    public final void advancePointer() {
        // Skips one pointer slot without reading it, using the configured width.
        advance(pointerSize);
    }

    private int readUnsignedByte() {
        return readByte() & 0x000000FF;
    }

    public long readLong() {
        long value = memory.getLong(position);
        advance(8);
        return value;
    }

    public final int readInt() {
        int value = memory.getInt(position);
        advance(4);
        return value;
    }

    public long readUnsignedInt() {
        // The mask widens without sign extension, so a stored int of -1 comes back as 4294967295
        // instead of -1.
        return readInt()& 0xFFFFFFFFL;
    }

    public final short readShort() {
        short value = memory.getShort(position);
        advance(2);
        return value;
    }

    public final int readUnsignedShort(){
        // For example, the short 0x8000 (-32768) comes back as 32768.
        return readShort() & 0xffff;
    }

    public final byte readByte() {
        byte value = memory.getByte(position);
        advance(1);
        return value;
    }

    public final long getPosition() {
        return position;
    }

    public final int getPointerSize() {
        return pointerSize;
    }

    public final byte[] readBytes(long length) {
        // The length is checked before allocating; the position is not moved, so the caller
        // advances by the length afterwards.
        int n = toIntLength(length);
        byte[] bytes = new byte[n];
        memory.copyTo(position, bytes, 0, n);
        return bytes;
    }

    /**
     * Validates that a byte count can be addressed through a single
     * Java {@code byte[]} and returns it as an int.
     *
     * @param length byte count as a Java {@code long}
     * @return the length as an {@code int} when in range
     * @throws IllegalArgumentException when {@code length} is negative or exceeds
     *                                  {@link Integer#MAX_VALUE}
     */
    private static int toIntLength(long length) {
        // Rejects -1 or 3000000000, for example; 0 is allowed and yields an empty array.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                "byte length " + length + " is not addressable as a single byte[] (> Integer.MAX_VALUE)");
        }
        return (int) length;
    }

    public final long [] readPointers(int nbrOfSlots) {
        long [] slots = new long [nbrOfSlots];
        // Works on a local offset so the cursor stays put: three slots at width 4 read offsets p,
        // p+4 and p+8 while getPosition still returns p.
        long localPosition = position;
        if (pointerSize == 4) {
            for (int slot = 0; slot <nbrOfSlots; slot++) {
                // Zero-extends each 32-bit slot so that high addresses stay positive.
                slots[slot] = memory.getInt(localPosition) & 0xffffffffL;
                localPosition += 4;
            }
        } else {
            for (int slot = 0; slot <nbrOfSlots; slot++) {
                slots[slot] = memory.getLong(localPosition);
                localPosition += 8;
            }
        }
        return slots;
    }

    private String readString(long length) {
        final byte[] bytes = readBytes(length);
        String retval = new String(bytes, StandardCharsets.UTF_8);
        advance(length);
        return retval;
    }

    public final boolean matchesBytes(long length, byte[] expectedBytes) {
        // A length mismatch returns false without touching memory; a comparison never moves the
        // position.
        if (length != expectedBytes.length) {
            return false;
        }
        return memory.matchesAt(position, expectedBytes);
    }
}
