/*
 * A STACK_FRAME record: the frame ID, the string IDs of method name, signature and source file,
 * the serial of the method's class and the line number (negative values are the HPROF markers for
 * unknown, compiled and native).
 */
package io.ixdatra.reader;

/** One stack frame. */
record LoadedClass(long frameId, long methodNameId, long signatureId, long sourceFileId, int classSerial,
                   int lineNumber) {}
