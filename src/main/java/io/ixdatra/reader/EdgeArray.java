/*
 * The read side shared by the long arrays that carry edges, sizes and ID lists: indexed get, size,
 * and a close that releases off-heap memory where an implementation holds any.
 */
package io.ixdatra.reader;

/**
 * Read-only indexed view of a long array.
 */
public interface EdgeArray {

    long get(long index);

    long size();

    /** Releases the backing memory; a heap-backed array has nothing to release. */
    default void close() {
    }
}
