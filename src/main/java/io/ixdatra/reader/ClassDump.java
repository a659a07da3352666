/*
 * A class dump as Pass 1 keeps it: the class and superclass IDs, the instance fields' basic types
 * and name string IDs (declaration order), and the instance size the dump states.
 */
package io.ixdatra.reader;

/** The instance-field layout of one class dump. */
record ClassDump(long id, long superId, byte[] fieldTypes, long[] fieldNameIds, long instanceSize) {}
