/*
 * A ROOT_THREAD_OBJECT sub-record: the thread object and its thread and stack-trace serials.
 */
package io.ixdatra.reader;

/** A thread-object root. */
record ClassRecord(long objectId, int threadSerial, int stackSerial) {}
