/*
 * Maps long keys to long values with open addressing and linear probing over parallel key and
 * value arrays. Their length is always a power of two, so masking replaces modulo. Entries are
 * only added or overwritten, and a zero in the key array marks an empty slot.
 */
package io.ixdatra.reader;

/** Open-addressed long-to-long map with a tombstone-free delete-free lifecycle. */
final class LongLongMap {
    private long[] keys;
    private long[] values;
    private int mask;
    private int count;

    LongLongMap(int expectedSize) {
        // Capacity is the smallest power of two at least twice expectedSize, with a floor of 16.
        // For 100, doubling gives 200, highestOneBit gives 128, and since 128 < 200 the capacity
        // becomes 256.
        int capacity = Integer.highestOneBit(Math.max(expectedSize << 1, 16));
        if (capacity < expectedSize << 1) capacity <<= 1;
        keys = new long[capacity];
        values = new long[capacity];
        mask = capacity - 1;
    }

    /** Key zero is the empty-slot sentinel; callers must not use it as a real key. */
    final void put(long key, long value) {
        // Growing at half full keeps at least half the slots empty, so every probe loop reaches a
        // zero slot and ends.
        if (count >= keys.length / 2) grow();
        int i = Long.hashCode(key) & mask;
        while (keys[i] != 0 && keys[i] != key) i = (i + 1) & mask;
        // Only a new key raises count; an existing key just has its value replaced.
        if (keys[i] == 0) count++;
        keys[i] = key;
        values[i] = value;
    }

    final long getOrDefault(long key, long dflt) {
        int i = Long.hashCode(key) & mask;
        while (keys[i] != 0) {
            if (keys[i] == key) return values[i];
            i = (i + 1) & mask;
        }
        return dflt;
    }

    final boolean containsKey(long key) {
        int i = Long.hashCode(key) & mask;
        while (keys[i] != 0) {
            if (keys[i] == key) return true;
            i = (i + 1) & mask;
        }
        return false;
    }

    final int size() { return count; }

    /**
     * Entries are visited in slot order, which depends on hashes and capacity, not on insertion
     * order.
     */
    final void forEach(LongLongConsumer consumer) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != 0) consumer.accept(keys[i], values[i]);
        }
    }

    private void grow() {
        long[] oldKeys = keys, oldValues = values;
        int capacity = oldKeys.length << 1;
        keys = new long[capacity];
        values = new long[capacity];
        mask = capacity - 1;
        // count is reset because put counts each reinserted key again. With capacity doubled, the
        // reinserted keys fill only a quarter of the new table, so put never triggers another grow
        // here.
        count = 0;
        for (int i = 0; i < oldKeys.length; i++) if (oldKeys[i] != 0) put(oldKeys[i], oldValues[i]);
    }

    @FunctionalInterface
    interface LongLongConsumer {
        void accept(long key, long value);
    }
}
