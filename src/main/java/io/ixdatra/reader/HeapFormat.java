/*
 * The object-layout settings of the JVM that wrote a dump, which HPROF does not record: compressed
 * references, compressed class pointers, compact object headers and the JDK version (below 15 the
 * fields are laid out class by class, from 15 on they are packed). The default assumes a 64-bit
 * JVM without compressed references; the loader switches to compressed ones when the dump shows
 * them.
 */
package io.ixdatra.reader;

/**
 * JVM object-layout settings.
 *
 * @param compressedOops              references take 4 bytes
 * @param usesCompressedClassPointers the class pointer in the header takes 4 bytes
 * @param compactObjectHeaders        the header is one 8-byte word (JDK 24+)
 * @param jdkVersion                  JDK feature version
 */
record HeapFormat(boolean compressedOops, boolean usesCompressedClassPointers, boolean compactObjectHeaders,
                  int jdkVersion) {

    /** Uncompressed references and class pointers, JDK 15 layout. */
    static HeapFormat defaultFormat() {
        return new HeapFormat(false, false, false, 15);
    }

    /** Header bytes of an instance for an identifier size of {@code idSize}. */
    int objectHeaderSize(final int idSize) {
        if (idSize == 4 || compactObjectHeaders) return 8;
        return usesCompressedClassPointers ? 12 : 16;
    }

    /** Whether fields are laid out class by class, as before JDK 15. */
    boolean legacyFieldLayout() {
        return jdkVersion < 15;
    }
}
