/*
 * Shared HPROF helpers of the loader and the graph: empty arrays, the layout of the synthetic
 * root-range nodes after the real objects, the dense-index test, the basic-type widths and the
 * reading and skipping of one typed value. Basic types: 2 object, 4 boolean, 5 char, 6 float,
 * 7 double, 8 byte, 9 short, 10 int, 11 long.
 */
package io.ixdatra.reader;

import io.ixdatra.core.MemoryCursor;

/**
 * Static HPROF helpers.
 */
final class HprofUtil {
    static final byte[] EMPTY_BYTES = {};
    static final int[] EMPTY_INTS = {};
    static final long[] EMPTY_LONGS = {};

    /** Heap-dump sub-record tags of the object-bearing records. */
    static final byte CLASS_DUMP = 0x20, INSTANCE_DUMP = 0x21, OBJ_ARRAY_DUMP = 0x22, PRIM_ARRAY_DUMP = 0x23;

    /** Number of synthetic root-range nodes: 1 is the top node, 2 to 10 one per root type. */
    private static final int RANGES = 10;

    private HprofUtil() {
    }

    /** Node index of root range {@code range} (1..10), placed right after the objects. */
    static long rangeStart(final long objectCount, final long range) {
        return objectCount + range - 1;
    }

    /** Objects plus the synthetic root-range nodes. */
    static long nodeCount(final long objectCount) {
        return objectCount + RANGES;
    }

    /** Whether {@code id} is the dense index of a real object (index 0 is the sentinel). */
    static boolean isDense(final long objectCount, final long id) {
        return id > 0 && id < objectCount;
    }

    /** Whether an HPROF ID is not 8-byte aligned, as HotSpot's generated IDs are. */
    static boolean isSpecial(final long id) {
        return (id & 7) != 0;
    }

    /** Width of a primitive basic type (4..11). */
    static int typeSize(final byte type) {
        return switch (type) {
            case 4, 8 -> 1;
            case 5, 9 -> 2;
            case 6, 10 -> 4;
            case 7, 11 -> 8;
            default -> throw new IllegalArgumentException("Unknown basic type " + type);
        };
    }

    /** Moves the cursor past one value of {@code type}. */
    static void skipValue(final byte type, final MemoryCursor cursor) {
        if (type == 2) {
            cursor.advancePointer();
        } else {
            cursor.advance(typeSize(type));
        }
    }

    /** Reads one value of {@code type}, widened to long: a raw ID for objects, the bits for floats. */
    static long readValue(final byte type, final MemoryCursor cursor) {
        return switch (type) {
            case 2 -> cursor.readPointer();
            case 4, 8 -> cursor.readByte();
            case 5 -> cursor.readUnsignedShort();
            case 9 -> cursor.readShort();
            case 6, 10 -> cursor.readInt();
            case 7, 11 -> cursor.readLong();
            default -> throw new IllegalArgumentException("Unknown basic type " + type);
        };
    }
}
