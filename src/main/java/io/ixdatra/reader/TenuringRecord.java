/*
 * The tenuring threshold generational ZGC used in one collection, for the young or old
 * generation, and whether the collector computed it or it was set by a flag.
 */
package io.ixdatra.reader;

/** A tenuring threshold of one GC; generation is "Young" or "Old". */
public record TenuringRecord(int eventIndex, String generation, int tenuringThreshold, boolean computed) {
}
