/*
 * One off-heap allocation that NativeMemoryAnalyzer finds.
 */
package io.ixdatra.reader;

/**
 * An allocation: the holder object's address, class and shallow size, the kind (DirectByteBuffer,
 * NativeSegment or MappedSegment), native base address and size, owner (0 when unknown), whether
 * its memory is shared with or contained in another allocation, and the mapped file (or null).
 */
record OffHeapAllocation(long address, String className, long shallowSize, String kind, long baseAddress,
        long byteSize, long owner, boolean overlapped, String sourceFile) {
}
