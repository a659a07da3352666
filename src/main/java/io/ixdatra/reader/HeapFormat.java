/*
 * The object-layout settings of the JVM that wrote a dump, which HPROF does not record: compressed
 * references, compressed class pointers, compact object headers, the JDK version, the field-layout
 * algorithm (below 15 the fields are laid out class by class, each class's block aligned to the
 * reference width; from 15 on they are packed across the hierarchy) and the array base offset. The
 * loader's default assumes a 64-bit JVM without compressed references and switches to compressed
 * ones when the dump shows them; shallowSize and arrayBase give the shallow sizes of one layout.
 */
package io.ixdatra.reader;

/**
 * JVM object-layout settings.
 *
 * @param compressedOops              references take 4 bytes
 * @param usesCompressedClassPointers the class pointer in the header takes 4 bytes
 * @param compactObjectHeaders        the header is one 8-byte word (JDK 24+)
 * @param jdkVersion                  JDK feature version
 * @param legacyFieldLayout           fields are laid out class by class, as before JDK 15
 * @param arrayBaseOffset             bytes before an array's first element; 0 means header + 4
 */
record HeapFormat(boolean compressedOops, boolean usesCompressedClassPointers, boolean compactObjectHeaders,
                  int jdkVersion, boolean legacyFieldLayout, int arrayBaseOffset) {

    /** Object alignment of HotSpot's default -XX:ObjectAlignmentInBytes. */
    static final int ALIGNMENT = 8;

    /** The layout of a JDK version's defaults: legacy field layout below 15, base offset header + 4. */
    HeapFormat(final boolean compressedOops, final boolean usesCompressedClassPointers,
               final boolean compactObjectHeaders, final int jdkVersion) {
        this(compressedOops, usesCompressedClassPointers, compactObjectHeaders, jdkVersion, jdkVersion < 15, 0);
    }

    /** Uncompressed references and class pointers, JDK 15 layout. */
    static HeapFormat defaultFormat() {
        return new HeapFormat(false, false, false, 15);
    }

    /** Header bytes of an instance for an identifier size of {@code idSize}. */
    int objectHeaderSize(final int idSize) {
        if (idSize == 4 || compactObjectHeaders) return 8;
        return usesCompressedClassPointers ? 12 : 16;
    }

    /** Bytes of a reference field. */
    int referenceSize(final int idSize) {
        return idSize == 8 && compressedOops ? 4 : idSize;
    }

    /** Offset of the first element of an array whose elements take {@code width} bytes. */
    int arrayBase(final int idSize, final int width) {
        int base = arrayBaseOffset > 0 ? arrayBaseOffset : objectHeaderSize(idSize) + 4;
        return width == 8 ? (int) align(base, 8) : base;
    }

    /**
     * Shallow size of an instance whose fields have the HPROF basic types {@code types}, leaf class
     * first, where {@code levels} holds the cumulative field count per class (null: no fields).
     */
    long instanceSize(final byte[] types, final int[] levels, final int idSize) {
        int refSize = referenceSize(idSize);
        long offset = objectHeaderSize(idSize);
        if (levels == null || levels.length == 0) return align(offset, ALIGNMENT);
        if (!legacyFieldLayout) return align(pack(offset, types, 0, types.length, refSize), ALIGNMENT);
        // Root superclass first; each class's block ends on a reference-width boundary.
        for (int level = levels.length - 1; level >= 0; level--) {
            int from = level == 0 ? 0 : levels[level - 1];
            offset = align(pack(offset, types, from, levels[level], refSize), refSize);
        }
        return align(offset, ALIGNMENT);
    }

    /**
     * End offset of fields {@code from..to} placed from {@code offset}: 8-byte fields 8-aligned, the
     * gap before them filled with smaller fields first, the remaining fields packed after them.
     */
    static long pack(final long offset, final byte[] types, final int from, final int to, final int refSize) {
        int size8 = 0, size4 = 0, size2 = 0, size1 = 0;
        for (int i = from; i < to; i++) {
            switch (types[i] == 2 ? refSize : HprofUtil.typeSize(types[i])) {
                case 8 -> size8++;
                case 4 -> size4++;
                case 2 -> size2++;
                default -> size1++;
            }
        }
        long end = offset;
        if (size8 > 0) {
            long gap = align(end, 8) - end;
            for (; gap >= 4 && size4 > 0; gap -= 4, end += 4) size4--;
            for (; gap >= 2 && size2 > 0; gap -= 2, end += 2) size2--;
            for (; gap >= 1 && size1 > 0; gap--, end++) size1--;
            end = align(end, 8) + 8L * size8;
        }
        return end + 4L * size4 + 2L * size2 + size1;
    }

    /** {@code value} rounded up to a multiple of {@code alignment} (a power of two). */
    static long align(final long value, final int alignment) {
        return value + alignment - 1 & -(long) alignment;
    }

    /** A label such as "compressed oops, compressed class pointers, JDK 21 packed fields". */
    String label() {
        return (compressedOops ? "compressed" : "uncompressed") + " oops, "
                + (compactObjectHeaders ? "compact headers" : (usesCompressedClassPointers ? "compressed" : "uncompressed")
                + " class pointers") + ", JDK " + jdkVersion + (legacyFieldLayout ? " legacy" : " packed") + " fields";
    }
}
