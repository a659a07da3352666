/*
 * What NativeMemoryAnalyzer finds: the off-heap allocations held by buffers and memory segments,
 * with their plain sum, the total without double counting, and per-kind figures.
 */
package io.ixdatra.reader;

import java.util.List;
import java.util.Map;

/**
 * Off-heap memory of a dump. cumulativeBytes sums every allocation; totalBytes counts shared
 * buffers and overlapping segment ranges once. allocations are sorted by size, largest first.
 */
record OffHeapReport(List<OffHeapAllocation> allocations, long cumulativeBytes, long totalBytes,
        Map<String, Long> bytesByKind, Map<String, Long> countByKind, long allocationCount) {
}
