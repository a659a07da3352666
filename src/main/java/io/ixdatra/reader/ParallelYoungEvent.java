/*
 * The Eden and From spaces around one Parallel collection, read from its PSYoungGen heap line:
 * used before and after, and capacity after. All values are KB.
 */
package io.ixdatra.reader;

/** Eden/From occupancy of one Parallel collection, in KB. */
public record ParallelYoungEvent(int eventIndex, long edenBeforeKb, long edenAfterKb, long edenCapKb,
                                 long fromBeforeKb, long fromAfterKb, long fromCapKb) {
}
