/*
 * Holds one class's record from a heap dump: its fields' basic types and name indexes, the instance
 * size, the referent position and reference flavour, the kind and the layout padding, plus slots
 * for totals that other code computes. The field types, referent index, reference type, kind and
 * fieldIndexes values are fixed at construction. The name index, field names, instance size and
 * padding can each be replaced through a setter. Depth and weight are always set together. The
 * size and count totals are package-visible fields with no accessors, written directly by callers.
 */
package io.ixdatra.reader;

/**
 * Per-class HPROF record: field types and names, instance size, reference flavour, kind and
 * computed sizes.
 */
final class HeapRecord {
    private final byte[] fieldTypes;
    private final int referentIndex;
    private int padding;
    private long instanceSize;
    private final byte referenceType, kind;
    /** Field slot indexes for this record. */
    final int[] fieldIndexes;

    private int nameIndex;
    private int[] fieldNames;

    /**
     * Depth and weight stay 0 until setDepthAndWeight is called.
     */
    private int depth;
    private long weight;

    long totalSize;
    long retainedSize;
    long shallowSize;
    long instanceCount;
    long arrayCount;
    long maxDepth;
    long firstAddress;

    /** Static reference fields and static primitive bytes of the class, set by the loader. */
    int staticRefCount;
    long staticPrimBytes;

    /**
     * The arrays are stored by reference, not copied, so a caller that later mutates fieldTypes,
     * fieldNames or fieldIndexes changes this record as well.
     */
    HeapRecord(int nameIndex, byte[] fieldTypes, int[] fieldNames, long instanceSize, int referentIndex,
               byte referenceType, byte kind, int padding, int[] fieldIndexes) {
        this.nameIndex = nameIndex;
        this.fieldTypes = fieldTypes;
        this.fieldNames = fieldNames;
        this.instanceSize = instanceSize;
        this.referentIndex = referentIndex;
        this.referenceType = referenceType;
        this.kind = kind;
        this.padding = padding;
        this.fieldIndexes = fieldIndexes;
    }

    // ── Getters ─────────────────────────────────────────────────────

    final int nameIndex() {
        return nameIndex;
    }

    final int[] fieldNames() {
        return fieldNames;
    }

    final byte getKind() {
        return kind;
    }

    final int padding() {
        return padding;
    }

    final int getDepth() {
        return depth;
    }

    final long getWeight() {
        return weight;
    }

    /** The instance size: field bytes after the header. */
    final long instanceSize() {
        return instanceSize;
    }

    /**
     * The fields' basic types, leaf class first: the internal array itself, so writes through the
     * result alter this record.
     */
    final byte[] fieldTypes() {
        return fieldTypes;
    }

    /** The position of the {@code referent} field, or -1. */
    final int referentIndex() {
        return referentIndex;
    }

    /** The reference flavor: 0, 2 weak, 4 soft, 8 phantom, 16 final. */
    final byte referenceType() {
        return referenceType;
    }

    // ── Setters ─────────────────────────────────────────────────────

    final void setNameIndex(int nameIndex) {
        this.nameIndex = nameIndex;
    }

    final void setFieldNames(int[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    final void setInstanceSize(long instanceSize) {
        this.instanceSize = instanceSize;
    }

    final void setPadding(int padding) {
        this.padding = padding;
    }

    final void setStatics(int staticRefCount, long staticPrimBytes) {
        this.staticRefCount = staticRefCount;
        this.staticPrimBytes = staticPrimBytes;
    }

    /**
     * The only writer of depth and weight, so the two are always updated as a pair.
     */
    final void setDepthAndWeight(int depth, long weight) {
        this.depth = depth;
        this.weight = weight;
    }
}
