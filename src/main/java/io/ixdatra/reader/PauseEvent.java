/*
 * One stop-the-world collection as the aggregator saw it: when it happened, its kind and cause,
 * how long it stopped the application, the heap around it and the CPU it used. -1 stands for a
 * value the log did not give. Heap and pool values are KB.
 */
package io.ixdatra.reader;

/** A stop-the-world GC pause; -1 marks an unknown value, sizes are KB. */
public record PauseEvent(double timestampSec, GcEventKind kind, String cause, double durationMs,
                         long heapBeforeKb, long heapAfterKb, double userCpuSec, double kernelCpuSec,
                         long edenBeforeKb, long edenAfterKb, long oldAfterKb) {
}
