/*
 * The five phase durations (ms) of one Parallel full collection, keyed by its GC id.
 */
package io.ixdatra.reader;

/** Phase durations of one Parallel full GC, in ms. */
public record PhaseTimes(int gcId, double markMs, double summaryMs, double adjustRootsMs,
                         double compactionMs, double postCompactMs) {
}
