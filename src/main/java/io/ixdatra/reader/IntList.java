/*
 * A growable list of primitive ints that doubles its array when full.
 */
package io.ixdatra.reader;

import java.util.Arrays;

/**
 * Growable int list.
 */
final class IntList {
    private int[] values = new int[16];
    private int size;

    void add(final int value) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    int get(final int index) {
        return values[index];
    }

    int size() {
        return size;
    }
}
