/*
 * Holds one object's class name, address, sizes and class id, plus two optional parallel arrays of
 * per-index values.
 */
package io.ixdatra.reader;

/**
 * Materialized heap object with optional per-index reference values.
 */
final class HeapObject {
    /**
     * Shared by every object built without arrays, so all its indices read as 0.
     */
    private static final long[] EMPTY = {};

    final HeapGraph owner;
    final String className;
    final long address;
    final long size;
    final long classId;
    final long instanceSize;

    private long[] referenceIds;
    private long[] referenceSizes;
    private final boolean placeholder;

    HeapObject(HeapGraph owner, String className, long address, long size,
               long classId, long instanceSize) {
        // Without arrays the object is marked not a placeholder; the constructor that takes arrays
        // marks it as one.
        this(owner, className, address, size, classId, instanceSize, EMPTY, EMPTY, false);
    }

    HeapObject(HeapGraph owner, String className, long address, long size,
               long classId, long instanceSize, long[] referenceIds, long[] referenceSizes) {
        this(owner, className, address, size, classId, instanceSize, referenceIds, referenceSizes, true);
    }

    private
    HeapObject(HeapGraph owner, String className, long address, long size,
               long classId, long instanceSize, long[] referenceIds, long[] referenceSizes, boolean placeholder) {
        this.owner = owner;
        this.className = className;
        this.address = address;
        this.size = size;
        this.classId = classId;
        this.instanceSize = instanceSize;
        // The arrays are stored as passed, not copied, so later changes made by the caller show
        // through.
        this.referenceIds = referenceIds;
        this.referenceSizes = referenceSizes;
        this.placeholder = placeholder;
    }

    final boolean isPlaceholder() {
        return placeholder;
    }

    final long referenceAt(int index) {
        return index >= 0 && index < referenceIds.length
                ? referenceIds[index] : 0L;
    }

    final long sizeAt(int index) {
        return index >= 0 && index < referenceSizes.length
                ? referenceSizes[index] : 0L;
    }

    /**
     * The arrays may differ in length, and an out-of-range index reads as 0. Example: ids {5, 7}
     * and sizes {16} give totalAt(0) = 21 and totalAt(1) = 7 + 0 = 7.
     */
    final long totalAt(int index) {
        return referenceAt(index) + sizeAt(index);
    }

}
