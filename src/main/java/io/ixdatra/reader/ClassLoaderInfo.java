/*
 * One class-loader instance as ClassLoaderScanner reads it from the dump.
 */
package io.ixdatra.reader;

import java.util.List;

/**
 * A class loader: its address and class (name as TypeNameFormatter gives it), the class object
 * of its type, its name (null if unnamed), its parent's address (0 for none), the URL file
 * strings of its class path, its retained size (0 until computed) and the number of classes it
 * defined.
 */
record ClassLoaderInfo(long address, String className, long classObjectAddress, String name,
        long parentAddress, List<String> classPath, long retainedSize, int definedClasses) {
}
