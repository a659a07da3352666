/*
 * One JVM argument string found in the dump, with the address of the String object holding it,
 * so that a redacted argument can still point at its source.
 */
package io.ixdatra.reader;

/**
 * A JVM argument and the raw address of its String object (0 when unknown).
 */
public record JvmArgument(String text, long address) {
}
