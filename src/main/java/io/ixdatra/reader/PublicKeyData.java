/*
 * Returns a fresh clone of a private static byte array on each call, so callers cannot change the
 * shared array.
 */
package io.ixdatra.reader;

/**
 * Holds the public key bytes; callers receive a copy.
 */
final class PublicKeyData {

    // Placeholder for the public key bytes.
    private static final byte[] publicKey = new byte[0];

    private PublicKeyData() {
    }

    static byte[] getPublicKey() {
        return publicKey.clone();
    }
}
