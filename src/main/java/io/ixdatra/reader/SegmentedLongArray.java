/*
 * Stores a growable array of longs as a table of fixed-size long[] chunks, so appends never copy
 * existing values and an index splits into a chunk number (high bits) and an offset (low bits).
 * append, get, set and removeLast keep chunkCount, currentChunk and currentPos in step with size.
 * toSorted and merge sort each chunk in place, heap-merge all chunks while dropping duplicates,
 * and copy the unique values into one off-heap segment wrapped as a SortedLongArray. concatenate
 * instead shares the full chunks of several arrays without sorting.
 */
package io.ixdatra.reader;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentedLongArray implements EdgeArray {

    private static final Logger log = LoggerFactory.getLogger(SegmentedLongArray.class);

    // bits : chunk sizes in bytes
    //  8--2k  10--8k   12--32k  14--128k  16--512k  18--2m   20--8m
    private static int defaultChunkBits = 18;

    /**
     * An index i lives in chunk i >> chunkBits at offset i & chunkMask; with 18 bits, index 600000
     * maps to chunk 2, offset 75712.
     */
    private final int chunkBits, chunkSize, chunkMask;

    /**
     * Starts with room for four chunk references and doubles on demand; slots at or beyond
     * chunkCount may still hold arrays left there by removeLast, which addChunk reuses.
     */
    private long[][] chunks = new long[4][];
    private int chunkCount = 0;

    private long size = 0;

    private long[] currentChunk;
    private int currentPos;

    public SegmentedLongArray() {
        this(defaultChunkBits);
    }

    public SegmentedLongArray(int bits) {
        this.chunkBits = bits;
        this.chunkSize = 1 << chunkBits;
        this.chunkMask = chunkSize - 1;
        // Starting at chunkSize marks the current chunk as full, so the first append allocates the
        // first chunk and an empty array holds no long[].
        this.currentPos = chunkSize;
    }

    private void growChunkTable() {
        this.chunks = Arrays.copyOf(chunks, chunks.length << 1);
    }

    private void addChunk() {
        // Reuses an array still in the slot after removeLast shrank chunkCount; its old contents
        // are overwritten by later appends rather than cleared.
        if (chunkCount >= chunks.length) growChunkTable();
        long[] chunk = chunks[chunkCount];
        if (chunk == null) {
            chunk = new long[chunkSize];
            chunks[chunkCount] = chunk;
        }
        chunkCount++;
        currentChunk = chunk;
        currentPos = 0;
    }

    public final void append(long value) {
        if (currentPos == chunkSize) addChunk();
        currentChunk[currentPos++] = value;
        size++;
    }

    @Override
    public final long get(long index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        return valueAt(index);
    }

    private long valueAt(long globalIndex) {
        return chunks[(int) (globalIndex >> chunkBits)][(int) (globalIndex & chunkMask)];
    }

    @Override
    public final long size() {
        return size;
    }

    public final SortedLongArray toSorted() {
        return buildSorted(12);
    }

    private SortedLongArray buildSorted(int shift) {
        // Returns an empty result before the merge path, whose heap setup reads element 0 of every
        // chunk.
        if (size == 0 || chunkCount == 0) return new SortedLongArray(MemorySegment.NULL, 0, null, shift);

        int[] validLengths = new int[chunkCount];
        for (int i = 0; i < chunkCount - 1; i++) {
            validLengths[i] = chunkSize;
        }

        // size & chunkMask is the fill of the last chunk, and 0 means exactly full: with 2^18-long
        // chunks, size 600000 gives 75712, and size 524288 gives a full 262144.
        int lastChunkLen = (int) (size & chunkMask);
        validLengths[chunkCount - 1] = (lastChunkLen == 0) ? chunkSize : lastChunkLen;

        // The chunks are sorted in place, so afterwards get returns this array's values reordered
        // within each chunk; size is unchanged.
        return mergeSortedChunks(chunks, chunkCount, validLengths, shift);
    }

    public final void set(long index, long value) {
        // Unlike get, nothing is compared with size here, so index must fall inside an existing
        // chunk, and writing past size does not grow the array.
        chunks[(int) (index >> chunkBits)][(int) (index & chunkMask)] = value;
    }

    /**
     * Appends count copies of value with one Arrays.fill per chunk instead of one append per
     * value; a count of zero or less appends nothing.
     */
    private void fill(long count, long value) {
        long remaining = count;
        while (remaining > 0) {
            if (currentPos == chunkSize) addChunk();
            int chunkFree = chunkSize - currentPos;
            int n = (int) Math.min(remaining, chunkFree);
            Arrays.fill(currentChunk, currentPos, currentPos + n, value);
            currentPos += n;
            size += n;
            remaining -= n;
        }
    }

    public final void removeLast() {
        if (size == 0) return;
        size--;
        currentPos--;
        // re-enter the always-a-valid-current-chunk state when the last chunk just emptied
        if (currentPos == 0) {
            // Recomputes chunkCount as ceil(size / chunkSize): with 4-long chunks, popping the
            // fifth value leaves size 4, chunkCount 1 and chunk 0 marked full, while chunk 1 stays
            // allocated for reuse.
            chunkCount = (int) ((size + chunkMask) >>> chunkBits);
            if (size > 0) currentChunk = chunks[chunkCount - 1];
            currentPos = chunkSize;
        }
    }

    // -----------------------------------------------------------------------------------
    // Merges arrays into a single sorted, de-duplicated array
    // -----------------------------------------------------------------------------------
    public static SortedLongArray merge(List<SegmentedLongArray> arrays) {
        // A single array takes the toSorted path and is sorted in place like any other input.
        if (arrays == null || arrays.isEmpty()) return new SortedLongArray(MemorySegment.NULL, 0, null);
        if (arrays.size() == 1) return arrays.getFirst().toSorted();

        // Sum the total chunks
        int totalChunks = 0;
        for (SegmentedLongArray arr : arrays) totalChunks += arr.chunkCount;

        if (totalChunks == 0) return new SortedLongArray(MemorySegment.NULL, 0, null);

        long[][] mergedChunks = new long[totalChunks][];
        int[] validLengths = new int[totalChunks];

        int currentGlobalChunk = 0;
        int lengthTracker = 0;

        // Flatten parent chunks into a single coordinate space
        for (SegmentedLongArray arr : arrays) {
            for (int i = 0; i < arr.chunkCount; i++) {
                // Chunks are referenced, not copied, so the sort in mergeSortedChunks reorders the
                // inputs' own chunks.
                mergedChunks[currentGlobalChunk++] = arr.chunks[i];

                if (i < arr.chunkCount - 1) {
                    validLengths[lengthTracker++] = arr.chunkSize;
                } else {
                    int lastChunkLen = (int) (arr.size & arr.chunkMask);
                    validLengths[lengthTracker++] = (lastChunkLen == 0) ? arr.chunkSize : lastChunkLen;
                }
            }
        }

        // Hand the flattened view to the Sort and Dedup engine
        return mergeSortedChunks(mergedChunks, totalChunks, validLengths, 12);
    }

    public static SegmentedLongArray concatenate(List<SegmentedLongArray> arrays) {
        // Raw concatenation without sorting or de-duplication: full chunks are shared,
        // the partial tail chunks are appended value by value afterwards.
        final long startTime = System.nanoTime();
        if (arrays == null || arrays.isEmpty()) return new SegmentedLongArray();
        int chunkBits = arrays.getFirst().chunkBits;
        int chunkSize = arrays.getFirst().chunkSize;
        SegmentedLongArray merged = new SegmentedLongArray(chunkBits);
        for (SegmentedLongArray arr : arrays) {
            final int partial = (int) (arr.size & arr.chunkMask);
            // When size is an exact multiple of chunkSize, the last chunk is full and is shared
            // too; otherwise it is left for the tail pass.
            final int fullChunks = partial != 0 ? arr.chunkCount - 1 : arr.chunkCount;
            for (int i = 0; i < fullChunks; i++) {
                if (merged.chunkCount >= merged.chunks.length) merged.growChunkTable();
                merged.chunks[merged.chunkCount++] = arr.chunks[i];
                // size grows by the first array's chunkSize per shared chunk, so positions stay
                // right only when every input has the same chunkBits.
                merged.size += chunkSize;
            }
        }
        // The last shared chunk is the current one, which removeLast steps back into.
        if (merged.chunkCount > 0) merged.currentChunk = merged.chunks[merged.chunkCount - 1];
        // Tails go after all full chunks, so the result is not in input order: for arrays A and B
        // of one and a half chunks each, it holds A's full chunk, B's full chunk, A's tail, then
        // B's tail.
        for (SegmentedLongArray arr : arrays) {
            final int partial = (int) (arr.size & arr.chunkMask);
            if (partial > 0) {
                final long[] tail = arr.chunks[arr.chunkCount - 1];
                // merged.currentPos is still chunkSize after the sharing loop, so the first append
                // opens a fresh chunk and never writes into a shared one.
                for (int j = 0; j < partial; j++) merged.append(tail[j]);
            }
        }
        log.info("Merged {} arrays in {} ms, total size: {}", arrays.size(), (System.nanoTime() - startTime) / 1_000_000.0, merged.size);
        return merged;
    }

    // Per-chunk sort, then a heap merge with global de-duplication, then a bulk copy
    // into a single off-heap segment.
    private static SortedLongArray mergeSortedChunks(long[][] mergedChunks, int totalChunks, int[] validLengths, int shift) {
        log.info("Merging {} chunks with sizes: {}", totalChunks, Arrays.toString(validLengths));
        long startTime = System.nanoTime();
        long totalValidValues = 0;

        for (int i = 0; i < totalChunks; i++) {
            // Only the valid prefix is sorted, so slots past the fill of a partial last chunk are
            // left as they are.
            Arrays.parallelSort(mergedChunks[i], 0, validLengths[i]);
            // After sorting, element 0 is the chunk minimum, so this one check covers every value
            // in the chunk.
            if (mergedChunks[i][0] < 0) {
                throw new RuntimeException("SortedSegmentedLongArray does not support negative values; found: "+mergedChunks[i][0]);
            }
            totalValidValues += validLengths[i];
        }
        log.info("Merging {} sorted chunks; {} values", totalChunks, totalValidValues);

        if (totalValidValues == 0) return new SortedLongArray(MemorySegment.NULL, 0, null, shift);

        // pointers[i] is the read position in chunk i; it starts at 0 because element 0 of every
        // chunk is loaded into the heap below.
        int[] pointers = new int[totalChunks];

        //merge using a minimal binary heap; heapValues holds the head element of each non-exhausted
        // chunk and heapChunks maps each heap slot back to its source chunk index
        long[] heapValues = new long[totalChunks];
        int[] heapChunks = new int[totalChunks];
        int heapSize = 0;

        for (int i = 0; i < totalChunks; i++) {
            heapValues[i] = mergedChunks[i][0];
            heapChunks[i] = i;
        }
        heapSize = totalChunks;
        heapify(heapValues, heapChunks, heapSize);

        // -------------------------------------------------------------------------
        // Phase 1: dedup into in-memory long[][] chunks. The MemorySegment is
        // allocated once at the exact unique count in Phase 2, so no resize.
        // -------------------------------------------------------------------------
        // Unique values cannot outnumber totalValidValues, so ceil(total / MERGE_CHUNK_SIZE) slots
        // always suffice: 600000 values need at most 3 output chunks of 262144.
        int maxChunks = (int) ((totalValidValues + MERGE_CHUNK_SIZE - 1) / MERGE_CHUNK_SIZE);
        long[][] uniqueChunks = new long[maxChunks][];
        uniqueChunks[0] = new long[MERGE_CHUNK_SIZE];

        long packed = mergeIntoChunks(mergedChunks, validLengths, pointers, heapValues, heapChunks, heapSize, uniqueChunks, MERGE_CHUNK_SIZE);
        int uChunkIdx = (int) (packed >>> 32);
        int uPos = (int) packed;
        // Decodes the packed result: 2 used chunks with 37856 in the last gives (2 - 1) * 262144 +
        // 37856 = 300000 unique values.
        long globalCount = (uChunkIdx - 1) * (long) MERGE_CHUNK_SIZE + uPos;

        if (globalCount == 0) return new SortedLongArray(MemorySegment.NULL, 0, null, shift);

        // -------------------------------------------------------------------------
        // Phase 2 — allocate the final MemorySegment at the exact unique count and
        // bulk-copy from the in-memory chunks. Single allocation, dual-buffer peak is
        // bounded by `globalCount` longs.
        // -------------------------------------------------------------------------
        Arena arena = Arena.ofShared();
        // The shared arena owning this memory is handed to the SortedLongArray, so the segment
        // stays valid until that arena is closed.
        MemorySegment uniqueMem = arena.allocate(ValueLayout.JAVA_LONG, globalCount);
        long destOffset = 0;
        for (int i = 0; i < uChunkIdx; i++) {
            int len = (i < uChunkIdx - 1) ? MERGE_CHUNK_SIZE : uPos;
            // Shifting by 3 turns a count of longs into bytes; every chunk but the last is copied
            // whole, and the last only up to uPos.
            long byteCount = (long) len << 3;
            MemorySegment.copy(MemorySegment.ofArray(uniqueChunks[i]), 0, uniqueMem, destOffset, byteCount);
            destOffset += byteCount;
        }

        log.info("Merged and sorted {} values into {} unique values in {} ms",
                totalValidValues,
                globalCount,
                (System.nanoTime() - startTime) / 1_000_000.0);
        return new SortedLongArray(uniqueMem, globalCount, arena, shift);
    }

    // Sifts the entry at i down the min-heap, moving its chunk index along with its key.
    private static void siftDown(long[] keys, int[] chunks, int i, int size) {
        long key   = keys[i];
        int  chunk = chunks[i];
        // Slots at half and above are leaves, so the loop stops there; the moving entry is held
        // aside and written once at its final slot.
        final int half = size >> 1;
        while (i < half) {
            int child = (i << 1) + 1;
            final int r = child + 1;
            if (r < size && keys[r] < keys[child]) child = r;
            // On a tie the entry stays put; equal keys from different chunks are later collapsed
            // by the value comparison in mergeIntoChunks.
            if (key <= keys[child]) break;
            keys[i]   = keys[child];
            chunks[i] = chunks[child];
            i = child;
        }
        keys[i]   = key;
        chunks[i] = chunk;
    }

    // Number of longs per output chunk of the de-duplicating merge.
    private static final int MERGE_CHUNK_SIZE = 1 << 18;

    // Builds a min-heap over the first size entries.
    private static void heapify(long[] keys, int[] chunks, int size) {
        for (int i = (size >> 1) - 1; i >= 0; i--) siftDown(keys, chunks, i, size);
    }

    // Merges the sorted chunks into uniqueChunks[], dropping duplicates.
    // Each input chunk slice [0, validLengths[i]) must be non-decreasing.
    // Returns ((long) chunkCount << 32) | lastChunkLen; the caller derives the unique
    // count as (chunkCount - 1) * MERGE_CHUNK_SIZE + lastChunkLen.
    private static long mergeIntoChunks(long[][] sources, int[] validLengths, int[] pointers, long[] heapValues, int[] heapChunks, int heapSize, long[][] uniqueChunks, int outChunkSize)
    {
        // Invariant: heapValues[k] is the value at pointers[heapChunks[k]] in chunk heapChunks[k],
        // and the root holds the smallest pending value.
        long[] activeChunk = uniqueChunks[0];
        int    uChunkIdx = 1;
        int    uPos = 0;
        long   lastValue = Long.MIN_VALUE;
        int    hSize = heapSize;

        while (hSize > 0) {
            final long val = heapValues[0];
            final int srcIdx = heapChunks[0];

            // Bounds are known here: uPos ∈ [0, MERGE_CHUNK_SIZE], chunk array always exists.
            if (val > lastValue) {
                if (uPos == MERGE_CHUNK_SIZE) {
                    activeChunk = new long[MERGE_CHUNK_SIZE];
                    uniqueChunks[uChunkIdx++] = activeChunk;
                    uPos = 0;
                }
                activeChunk[uPos++] = val;
                lastValue = val;
            }
            pointers[srcIdx]++;

            // The chunk still has values, so its next value replaces the root in place instead of
            // a separate pop and push.
            if (pointers[srcIdx] < validLengths[srcIdx]) {
                heapValues[0] = sources[srcIdx][pointers[srcIdx]];
                siftDown(heapValues, heapChunks, 0, hSize);
            } else {
                // Chunk exhausted: shrink the heap by replacing the root with the last leaf.
                hSize--;
                if (hSize > 0) {
                    heapValues[0] = heapValues[hSize];
                    heapChunks[0] = heapChunks[hSize];
                    siftDown(heapValues, heapChunks, 0, hSize);
                }
            }
        }

        return ((long) uChunkIdx << 32) | uPos;
    }
}
