/*
 * One non-GC safepoint: when it happened, the VM operation that asked for it, how long the
 * application stood still and how long reaching the safepoint took. -1 marks an unknown value.
 */
package io.ixdatra.reader;

/** A non-GC safepoint stop; times in ms, -1 when unknown. */
public record SafepointEvent(double timestampSec, String trigger, double stoppedMs, double ttspMs) {
}
