/*
 * Keeps one bit per index in 64-bit words: index i lives in word i >> 6 at bit i & 63, so index 70
 * is bit 6 of word 1. The size is fixed at construction, and every access is bounds-checked
 * against it. close releases the backing word array, which this set owns.
 */
package io.ixdatra.core;

import io.ixdatra.reader.LongWordArray;

import java.io.Closeable;
import java.util.Objects;

/**
 * A fixed-size dense set of non-negative indices backed by an array of
 * 64-bit words.
 *
 * <p>{@link #setAtomically(long)} is safe to call from several threads;
 * everything else is not synchronised.</p>
 */
public final class LongBitSet implements Closeable {

    private final LongWordArray bits;
    private final long numBits;

    public LongBitSet(long numBits) {
        // Zero is rejected as well, because at least one word is always allocated.
        if (numBits <= 0) {
            throw new IllegalArgumentException("numBits must be positive, got " + numBits);
        }
        this.numBits = numBits;
        // Rounds up to whole words: 64 bits need 1 word and 65 need 2. Subtraction binds tighter
        // than >>, so the shift applies to numBits - 1.
        long numWords = (numBits - 1 >> 6) + 1;
        bits = LongWordArray.create(numWords);
    }

    public final void set(long index) {
        Objects.checkIndex(index, numBits);
        long wordIndex = index >> 6;
        // This is a plain read of the whole word followed by a write, so concurrent writers to the
        // same word must use setAtomically instead.
        bits.set(wordIndex, bits.get(wordIndex) | 1L << (int) (index & 63));
    }

    /**
     * Atomically sets the bit at the given index using a CAS loop.
     * Safe to call from multiple threads concurrently.
     */
    public final void setAtomically(long index) {
        Objects.checkIndex(index, numBits);
        long wordIndex = index >> 6;
        long mask = 1L << (int) (index & 63);
        long word;
        do {
            word = bits.get(wordIndex);
            // Returns without writing when the bit is already set. Otherwise the loop retries
            // whenever another thread changed the word between the get and the compareAndSet.
            if ((word & mask) != 0) {
                return;
            }
        } while (!bits.compareAndSet(wordIndex, word, word | mask));
    }

    public final boolean get(long index) {
        Objects.checkIndex(index, numBits);
        return (bits.get(index >> 6) & (1L << (int) (index & 63))) != 0;
    }

    @Override
    public final void close() {
        bits.close();
    }
}
