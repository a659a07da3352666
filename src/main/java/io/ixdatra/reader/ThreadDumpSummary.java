/*
 * The summary ThreadDump.summarize builds from a whole dump: thread and runnable counts, counts
 * per state, counts per top frame, the dump's header facts and the largest stack clusters.
 */
package io.ixdatra.reader;

import java.util.List;
import java.util.Map;

/**
 * Summary of a thread dump.
 *
 * @param stateCounts   threads per state, sorted by state; threads without one under "(no state)"
 * @param topFrames     threads per top frame ({@code class.method}, "<none>" for empty stacks), the
 *                      20 most frequent, largest first
 * @param dumpTimeMillis epoch milliseconds of the dump, or -1 when unknown
 * @param hotspotGroups the largest groups of threads sharing their top frames
 */
public record ThreadDumpSummary(int totalThreads, int runnableThreads, Map<String, Integer> stateCounts,
                                Map<String, Integer> topFrames, String dumpHeader, long dumpTimeMillis,
                                String jvmVersion, String sourceFormat, List<HotspotGroup> hotspotGroups) {
}
