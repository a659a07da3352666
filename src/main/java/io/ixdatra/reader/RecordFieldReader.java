/*
 * Reads named fields from an object's value array. Each name is resolved to an index through the
 * graph and range-checked before the value is used, with zero read as a null reference.
 */
package io.ixdatra.reader;

/**
 * Named field accessor. Each call resolves the field name to a slot index
 * into the {@code long[]} from {@link HeapGraph#fieldValues(long)}, then
 * reads the value. Returns null or default values for missing fields, null
 * references, or unknown addresses.
 */
final class RecordFieldReader {

    private RecordFieldReader() {}

    /**
     * Read a String field as a Java string. Returns {@code null} if the
     * field doesn't exist, is a null reference, or the referenced
     * String address isn't in the heap.
     */
    static String readString(HeapGraph g, HeapRecord rec, long[] v, String name) {
        // A field name the record lacks resolves to a negative index, which readStringAt turns
        // into null.
        return readStringAt(g, v, g.fieldIndex(rec, name));
    }

    /** String field by precomputed slot. */
    static String readStringAt(HeapGraph g, long[] v, int slot) {
        // Zero means a null reference. A non-zero id that is not in the address index also yields
        // null.
        if (slot < 0 || slot >= v.length || v[slot] == 0L) return null;
        long dense = g.addressIndex.indexOf(v[slot]);
        if (dense < 0) return null;
        return g.stringOf(dense);
    }

    /**
     * True if the named field exists AND is a non-null reference.
     */
    static boolean hasField(HeapGraph g, HeapRecord rec, long[] v, String name) {
        return isPresent(v, g.fieldIndex(rec, name));
    }

    static boolean isPresent(long[] v, int slot) {
        // Only non-zero values count as present, so a primitive field that holds zero also reads
        // as absent.
        if (slot < 0 || slot >= v.length || v[slot] == 0L) return false;
        return true;
    }

    /** Read a long field by name. Returns -1 if missing. */
    static long readLong(HeapGraph g, HeapRecord rec, long[] v, String name) {
        return readLongAt(v, g.fieldIndex(rec, name));
    }

    /** long field by precomputed slot; -1 if out of range. */
    static long readLongAt(long[] v, int slot) {
        // A field that actually holds -1 reads the same as a missing one.
        return (slot < 0 || slot >= v.length) ? -1L : v[slot];
    }

    /** Read the raw object-id for a field, or 0 if missing/null. */
    static long readRef(HeapGraph g, HeapRecord rec, long[] v, String name) {
        return readRefAt(v, g.fieldIndex(rec, name));
    }

    /** Reference field by precomputed slot; 0 if out of range. */
    static long readRefAt(long[] v, int slot) {
        // Unlike readStringAt, this returns a non-zero id even when that address is not in the
        // heap.
        return (slot < 0 || slot >= v.length) ? 0L : v[slot];
    }
}
