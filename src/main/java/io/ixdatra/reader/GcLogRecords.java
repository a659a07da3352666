/*
 * Records GcLogParser fills from single log lines: an allocation stall of one thread, and the
 * JVM and heap settings the [gc,init] lines print at startup. -1 and null mean unknown.
 */
package io.ixdatra.reader;

/** Line-level records of a GC log. */
public final class GcLogRecords {
    private GcLogRecords() {}

    /** A mutator thread that waited for memory, e.g. "Allocation Stall (main) 5.069ms". */
    public record AllocationStall(String thread, double durationMs) {
    }

    /** The startup settings of the JVM; -1, null and false when the log did not print them. */
    public record GcInitInfo(String vmVersion, int activeProcessors, long physicalMemoryMb, boolean largePages,
                             boolean numa, String compressedOops, long minHeapMb, long initialHeapMb,
                             long maxHeapMb, int parallelWorkers, int concurrentWorkers,
                             long zgcAddressSpaceSizeMb, int zgcAddressSpaceSlots, long zgcAddressSpaceTotalMb,
                             String zgcAddressSpaceType) {

        public static final GcInitInfo EMPTY =
                new GcInitInfo(null, -1, -1, false, false, null, -1, -1, -1, -1, -1, -1, -1, -1, null);

        public boolean available() {
            return !equals(EMPTY);
        }
    }
}
