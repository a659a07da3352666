/*
 * A G1 pause that found humongous regions: the region counts before and after the pause, the
 * count live in old gen at that GC (a snapshot, not an allocation delta), and the pause's heap
 * figures (KB) and duration.
 */
package io.ixdatra.reader;

/** A G1 pause with humongous regions live; -1 marks an unknown value. */
public record HumongousEvent(double timestampSec, String cause, int humongousRegionsBefore,
                             int humongousRegionsAfter, int humongousRegionsLive, long heapBeforeKb,
                             long heapAfterKb, double durationMs) {
}
