/*
 * Holds one type's record from a heap dump: its raw bytes, reference indexes, address, kind and
 * identifier size, plus slots for totals that other code computes. The data, count, idSize, kind
 * and fieldIndexes values are fixed at construction. The type id, refs, address and slot can each
 * be replaced through a setter. Depth and weight are always set together. The size and count
 * totals are package-visible fields with no accessors, written directly by callers.
 */
package io.ixdatra.reader;

/**
 * Per-type HPROF record: raw data, reference slots, address, kind and
 * computed sizes.
 */
final class HeapRecord {
    private final byte[] data;
    private final int count;
    private int slot;
    private long address;
    private final byte idSize, kind;
    /** Field slot indexes for this record. */
    final int[] fieldIndexes;

    private int typeId;
    private int[] refs;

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
     * The arrays are stored by reference, not copied, so a caller that later mutates data, refs or
     * fieldIndexes changes this record as well.
     */
    HeapRecord(int typeId, byte[] data, int[] refs, long address, int count,
               byte idSize, byte kind, int slot, int[] fieldIndexes) {
        this.typeId = typeId;
        this.data = data;
        this.refs = refs;
        this.address = address;
        this.count = count;
        this.idSize = idSize;
        this.kind = kind;
        this.slot = slot;
        this.fieldIndexes = fieldIndexes;
    }

    // ── Getters ─────────────────────────────────────────────────────

    final int getTypeId() {
        return typeId;
    }

    /**
     * Returns the internal array itself, so writes through the result alter this record.
     */
    final byte[] getData() {
        return data;
    }

    final int[] getRefs() {
        return refs;
    }

    final long getAddress() {
        return address;
    }

    final int getCount() {
        return count;
    }

    final byte getIdSize() {
        return idSize;
    }

    final byte getKind() {
        return kind;
    }

    final int getSlot() {
        return slot;
    }

    final int getDepth() {
        return depth;
    }

    final long getWeight() {
        return weight;
    }

    /** The loader keeps the instance size (field bytes after the header) in the address slot. */
    final long instanceSize() {
        return address;
    }

    /** The loader keeps the fields' basic types, leaf class first, in the data slot. */
    final byte[] fieldTypes() {
        return data;
    }

    /** The loader keeps the position of the {@code referent} field, or -1, in the count slot. */
    final int referentIndex() {
        return count;
    }

    /** The loader keeps the reference flavor (0, 2 weak, 4 soft, 8 phantom, 16 final) in the idSize slot. */
    final byte referenceType() {
        return idSize;
    }

    // ── Setters ─────────────────────────────────────────────────────

    final void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    final void setRefs(int[] refs) {
        this.refs = refs;
    }

    final void setAddress(long address) {
        this.address = address;
    }

    final void setSlot(int slot) {
        this.slot = slot;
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
