/*
 * The window between two collections in which the application allocated: from the end of one
 * pause to the start of the next young pause, the bytes allocated in it and the resulting rate.
 */
package io.ixdatra.reader;

/** Allocation between two pauses: window in uptime seconds, bytes and MB/s. */
public record AllocationInterval(double startTimestampSec, double endTimestampSec, double durationSec,
                                 long bytes, double mbPerSec) {
}
