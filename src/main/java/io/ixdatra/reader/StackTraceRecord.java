/*
 * A STACK_TRACE record: its serial, the thread serial and the frame IDs, innermost first.
 */
package io.ixdatra.reader;

/** One stack trace. */
record StackTraceRecord(int traceSerial, int threadSerial, long[] frameIds) {}
