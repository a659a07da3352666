/*
 * Chooses the backing of a mutable long array from one bound: IntTable when the bound is below
 * 2^32 and the force property is unset, LongWordArray otherwise.
 */
package io.ixdatra.reader;

/**
 * Mutable {@code long} array facade that picks its backing from the given bound:
 * {@link IntTable} when the bound is below 2<sup>32</sup>, {@link LongWordArray}
 * otherwise or when the {@value #FORCE_LONG_BACKING_PROPERTY} system property is set.
 */
public interface AdaptiveLongArray extends EdgeArray {

    static AdaptiveLongArray create(long capacity) {
        return fitsIntTable(capacity)
                ? IntTable.create(capacity)
                : LongWordArray.create(capacity);
    }

    String FORCE_LONG_BACKING_PROPERTY = "io.ixdatra.arrays.forceLongBacking";

    static boolean fitsIntTable(long maxValue) {
        // Boolean.getBoolean is true only when the property equals "true" ignoring case.
        if (Boolean.getBoolean(FORCE_LONG_BACKING_PROPERTY)) {
            return false;
        }
        // 2^32
        if (maxValue < 4294967296L) {
            return true;
        }
        return false;
    }

    void set(long index, long value);
}
