/*
 * Turns the loader's edge list into compressed sparse rows. Each edge is a (from, to) pair of node
 * indexes carrying the edge flag in the top byte of both ends. The forward rows list, per source
 * node, its targets; the reverse rows list, per target node, its sources. Targets keep the flag
 * byte, which tagOf reads and payloadOf strips. Both are built by counting sort in two passes
 * over the edges.
 */
package io.ixdatra.reader;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

/**
 * CSR construction over the loader's edges.
 */
final class GraphBuilder {
    private static final long ID_MASK = 0x00FF_FFFF_FFFF_FFFFL;

    /**
     * One direction of the graph: the neighbours of node n are {@code targets} from
     * {@code offsets.get(n)} to {@code offsets.get(n + 1)}, each with its edge flag in the top byte.
     */
    record CsrPair(LongWordArray offsets, LongWordArray targets) {}

    private GraphBuilder() {
    }

    /** Edge flag of a packed target (1 strong, 2/4/8/16 reference referents, 32 class, 64 loader, 128 super). */
    static int tagOf(final long packed) {
        return (int) (packed >>> 56);
    }

    /** Node index of a packed target. */
    static long payloadOf(final long packed) {
        return packed & ID_MASK;
    }

    /**
     * Builds the forward and reverse rows of {@code fromTo} (the from and to arrays) over
     * {@code nodeCount} nodes. The rows are held off the Java heap; {@code cacheDir} and
     * {@code executor} are accepted for callers that provide them and are not needed here.
     */
    static CsrPair[] build(final EdgeArray[] fromTo, final long nodeCount, final Path cacheDir,
                           final ExecutorService executor) {
        return new CsrPair[] {rows(fromTo[0], fromTo[1], nodeCount), rows(fromTo[1], fromTo[0], nodeCount)};
    }

    /** Rows keyed by {@code keys}, holding {@code values}. */
    private static CsrPair rows(final EdgeArray keys, final EdgeArray values, final long nodeCount) {
        long edges = keys.size();
        LongWordArray offsets = LongWordArray.create(nodeCount + 1);
        for (long e = 0; e < edges; e++) {
            long n = payloadOf(keys.get(e)) + 1;
            offsets.set(n, offsets.get(n) + 1);
        }
        for (long n = 1; n <= nodeCount; n++) offsets.set(n, offsets.get(n) + offsets.get(n - 1));
        // The next free slot per node, starting at its row's first slot.
        LongWordArray next = LongWordArray.create(nodeCount);
        for (long n = 0; n < nodeCount; n++) next.set(n, offsets.get(n));
        LongWordArray targets = LongWordArray.create(edges);
        for (long e = 0; e < edges; e++) {
            long n = payloadOf(keys.get(e));
            long slot = next.get(n);
            targets.set(slot, values.get(e));
            next.set(n, slot + 1);
        }
        next.close();
        return new CsrPair(offsets, targets);
    }
}
