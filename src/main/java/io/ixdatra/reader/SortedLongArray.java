/*
 * A read-only sorted long array over a memory segment that answers exact-match lookups with an
 * index. The constructor picks shift from the size, reads one sample per chunk at evenly spaced
 * indexes, and lays those samples out as an implicit binary tree plus a table that maps each tree
 * exit slot to a chunk number. indexOf walks the tree to find the chunk whose first sample is at
 * or below the target, then runs a lower-bound binary search over that chunk's index range.
 */
package io.ixdatra.reader;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sorted, read-only {@code long} array backed by a memory segment.
 *
 * <p>The array is split into 2<sup>shift</sup> evenly sized chunks. The first
 * value of each chunk is stored in a small in-order binary tree; a lookup
 * walks that tree to pick the chunk, then binary-searches inside the chunk.
 *
 * <p>{@link #indexOf(long)} returns {@code -1} for absent values.
 */
public class SortedLongArray extends SegmentBackedLongs {

    private static final Logger log = LoggerFactory.getLogger(SortedLongArray.class);
    private static int defaultShift = 12;

    // Static 1-D sampled tree over the chunk start values.
    // 1-indexed in-order binary tree: for 2^shift samples,
    // tree.length == 2^shift + 1 (index 0 unused) and the search is
    //   node = 1; for each level: node = 2*node + (tree[node] <= target)
    private final long[] tree;
    // slot2chunk[slot - chunkCount] = chunk index reached by the tree walk.
    private final int[] slot2chunk;

    // Sample bits; number of chunks = 2^shift. See shiftFor.
    private final int shift;

    // Number of leaves in the tree = 2^shift.
    private final int chunkCount;

    /**
     * Creates a new <code>SortedLongArray</code> from a {@code MemorySegment}
     * and builds the sample tree in RAM.
     */
    SortedLongArray(MemorySegment segment, long size, Arena arena) {
        this(segment, size, arena, defaultShift);
    }

    SortedLongArray(MemorySegment segment, long size, Arena arena, int maxShift) {
        super(segment, size, arena);
        // Capping shift keeps chunkCount at or below size, so every chunk covers at least one
        // index: size 10 gives shift 3 and 8 chunks, and size 0 gives one chunk and an empty tree.
        this.shift = shiftFor(size, maxShift);
        this.chunkCount = 1 << shift;

        this.tree = buildTree();
        this.slot2chunk = buildChunkIndex();

        // Statistics of the rank index, computed only at debug level.
        if (log.isDebugEnabled()) {
            printStats(tree, size, shift);
        }
    }

    /**
     * Searches the array for a value.
     *
     * @param value the array entry to find
     * @return the index where the value is found, -1 if does not exist in list
     */
    public final long indexOf(long value)  {
        if (size == 0) return -1;

        int chunk = chunkFor(value);
        // Chunk c covers [c * size >> shift, (c + 1) * size >> shift), the same bounds buildTree
        // sampled: size 10 with shift 3 gives chunk 3 the range [3, 5).
        long lo = (long) chunk * size >>> shift;
        long hi = ((long) (chunk + 1) * size) >>> shift;

        long pos = lowerBound(value, lo, hi);
        return indexIfEqual(value, pos, hi);
    }

    /**
     * Branchless binary search on the mapped region for {@code target}.
     * Returns the leftmost idx in {@code [lo, hi)} with
     * {@code target(idx) >= value}, or {@code hi} if every element is {@code < value}.
     */
    private long lowerBound(long value, long lo, long hi) {
        while (lo < hi) {
            long mid = (lo + hi) >>> 1;
            long v = get(mid);
            // Both bounds are set from the same comparison; hi always points at a value at or
            // above the target, or at the range end.
            lo = v < value ? mid + 1 : lo;
            hi = v < value ? hi : mid;
        }
        return lo;
    }

    private long indexIfEqual(long value, long pos, long hi) {
        if (pos < hi && get(pos) == value) return pos;
        return -1;
    }

    // Walks the sample tree and returns the chunk that may hold the value.
    private int chunkFor(long value) {
        int slot = 1;
        // The tree's nodes sit at slots 1 through chunkCount, so the walk ends on a slot in
        // (chunkCount, 2 * chunkCount + 1] that encodes the path taken.
        while (slot <= chunkCount) {
            int left = slot << 1;
            // Equal goes right, so a value equal to a chunk's first sample selects that chunk, not
            // the one before it.
            slot = tree[slot] <= value ? left + 1 : left;
        }
        return slot2chunk[slot - chunkCount];
    }

    // Maps each final walk slot to the in-order rank of the last node the walk
    // passed on the right, i.e. the chunk whose first sample is <= the target.
    private int[] buildChunkIndex() {
        int[] index = new int[chunkCount + 2];
        for (int slot = chunkCount; slot <= 2 * chunkCount + 1; slot++) {
            // Dropping the trailing zeros and one more bit removes the final run of left steps and
            // the last right step, leaving the last node passed on the right; 0 means the walk
            // never went right, which happens only for a target below the first sample.
            int ancestor = slot >>> (Integer.numberOfTrailingZeros(slot) + 1);
            int chunk;
            if (ancestor == 0) {
                chunk = 0;
            } else {
                int highestOneBit = Integer.highestOneBit(ancestor);
                // In-order rank of that node: with chunkCount 4, nodes 1 to 4 hold samples 2, 1, 3
                // and 0, so exit slot 6 (right at node 1, then left at node 3) maps to chunk 2.
                chunk = (((ancestor - highestOneBit) << 1) + 1) * (chunkCount / (highestOneBit << 1));
            }
            index[slot - chunkCount] = chunk;
        }
        return index;
    }

    // Number of sample bits: floor(log2(size)), capped at maxShift; 0 for
    // sizes up to 1.
    private static int shiftFor(long size, int maxShift) {
        // Below 2^maxShift the size fits an int, so the cast is exact and the result is
        // floor(log2(size)): size 5000 with maxShift 12 gives 12, and size 10 gives 3.
        if (size >= 1L << maxShift) return maxShift;
        if (size <= 1) return 0;
        return 31 - Integer.numberOfLeadingZeros((int) size);
    }

    // Builds the static sampled tree = in-order layout of sample[i * 2^shift].
    // For shift == 0 this reduces to the single sample at mmap[0], so the tree
    // has one valid slot at index 1 (and one unused at index 0).
    private long[] buildTree() {
        if (size == 0) return new long[0];
        long[] samples = new long[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            long idx = ((long) i * size) >>> shift;
            samples[i] = get(idx);
        }
        long[] tree = new long[chunkCount + 1];
        // The one-element array is a counter shared by the recursive calls, advancing through the
        // sorted samples in visit order.
        fillInOrder(samples, tree, 1, chunkCount, new int[] { 0 });
        return tree;
    }

    /** Fills the 1-indexed tree in in-order sequence from the sorted samples. */
    private static void fillInOrder(long[] samples, long[] tree, int node, int size, int[] pos) {
        while (node <= size) {
            fillInOrder(samples, tree, node << 1, size, pos);
            tree[node] = samples[pos[0]++];
            node = (node << 1) + 1;
        }
    }

    /** Debug helper: replays {@link #buildTree()}'s in-order traversal over the
     *  prebuilt {@code tree} to linearise it back to flat {@code bnds[0..chunkCount)},
     *  then formats the min/max/ideal chunk fill and per-chunk value-span
     *  (log2 histogram). */
    private static void printStats(long[] tree, long size, int shift) {
        int chunks = 1 << shift;
        if (tree.length == 0) return;
        long[] bnds = new long[chunks];
        copyInOrder(tree, 1, chunks, bnds, new int[] { 0 });
        long minFill = Long.MAX_VALUE, maxFill = 0, minSpan = Long.MAX_VALUE, maxSpan = 0;
        int[] histogram = new int[21];
        for (int i = 0; i < chunks; i++) {
            long lo = ((long) i * size) >>> shift;
            long hi = ((long) (i + 1) * size) >>> shift;
            long fill = hi - lo;
            if (fill < minFill) minFill = fill;
            if (fill > maxFill) maxFill = fill;
            // Span is the gap between the first values of consecutive chunks; the last chunk is
            // measured up to Long.MAX_VALUE.
            long span = (i + 1 < chunks) ? bnds[i + 1] - bnds[i] : (Long.MAX_VALUE - bnds[i]);
            if (span < minSpan) minSpan = span;
            if (span > maxSpan) maxSpan = span;
            // The bin is floor(log2(span)), capped at 20, and spans of 0 or 1 go to bin 0: span
            // 1000 lands in bin 9.
            int spanBin = span <= 1 ? 0 : Math.min(histogram.length - 1, 63 - Long.numberOfLeadingZeros(span));
            histogram[spanBin]++;
        }
        log.debug(String.format(
            "SortedLongArray rank-index: size=%d, chunks=%d (shift=%d), " +
                "fill min=%d max=%d (ideal=%.1f), value-span min=%d max=%d",
            size, chunks, shift, minFill, maxFill, (double) size / chunks, minSpan, maxSpan));
        StringBuilder hist = new StringBuilder("Per-chunk value-span histogram (log2 scale):\n");
        for (int i = 0; i < histogram.length; i++) {
            // An empty bin is skipped when it is bin 0 or follows another empty bin, so only the
            // first empty bin after a filled one is shown.
            if (histogram[i] == 0 && (i == 0 || histogram[i - 1] == 0)) continue;
            int bar = Math.max(histogram[i] > 0 ? 1 : 0, (int) (histogram[i] * 40.0 / chunks));
            hist.append(String.format("  [2^%-2d .. 2^%-2d) %6d | %s%n",
                i, i + 1, histogram[i], "#".repeat(bar)));
        }
        log.debug(hist.toString());
    }

    /** In-order traversal of a flat 1-indexed tree back to a sorted, linear
     *  {@code bnds[0..size)}. Used only by debug stats. */
    private static void copyInOrder(long[] tree, int node, int size, long[] out, int[] pos) {
        while (node <= size) {
            copyInOrder(tree, 2 * node, size, out, pos);
            out[pos[0]++] = tree[node];
            node = 2 * node + 1;
        }
    }

    /** Opens a file of longs as a read-only, memory-mapped
     *  {@code SortedLongArray}. */
    private static SortedLongArray open(Path path) throws IOException {
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            long sz = ch.size();
            if (sz == 0) throw new IllegalArgumentException("empty file: " + path);
            // Trailing bytes that do not make a whole long are mapped but not counted.
            long longs = sz / Long.BYTES;
            Arena arena = Arena.ofShared();
            // The mapping belongs to the shared arena, which is passed on, so it stays usable
            // after the channel closes at the end of the try block.
            MemorySegment mem = ch.map(FileChannel.MapMode.READ_ONLY, 0, sz, arena);
            return new SortedLongArray(mem, longs, arena);
        }
    }
}
