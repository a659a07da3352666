/*
 * Test-side lookups of a loaded dump: a fixture's objects, as dense indexes for the reader tests and
 * as IDs, which the object tools take as their objectId argument.
 */
package io.ixdatra.reader;

import java.util.List;

/** Finds the objects of a test fixture in a loaded dump, for reader tests and for tool tests that take an objectId. */
public final class TestObjects {
    private TestObjects() {}

    /** "0x<hex>" of each instance of {@code className} in the dump loaded under {@code key}. */
    public static List<String> instances(final String key, final String className) {
        HeapGraph g = LoadedDumps.get(key);
        return g.instancesOf(className).stream().map(dense -> hex(g.addressIndex.get(dense))).toList();
    }

    /** "0x<hex>" of the only instance of {@code className} in the dump loaded under {@code key}. */
    public static String instance(final String key, final String className) {
        HeapGraph g = LoadedDumps.get(key);
        return hex(g.addressIndex.get(only(g, className)));
    }

    /** "0x<hex>" of the object that field {@code field} of the only {@code className} instance holds. */
    public static String field(final String key, final String className, final String field) {
        HeapGraph g = LoadedDumps.get(key);
        return hex(g.addressIndex.get(field(g, only(g, className), field)));
    }

    /** "0x<hex>" of the class object of {@code className}. */
    public static String classObject(final String key, final String className) {
        HeapGraph g = LoadedDumps.get(key);
        return hex(g.classRefs.get(g.findClassId(className)));
    }

    /** The dense index of the only instance of {@code className}. */
    static long only(final HeapGraph g, final String className) {
        List<Long> found = g.instancesOf(className);
        if (found.size() != 1) throw new AssertionError(found.size() + " instances of " + className);
        return found.getFirst();
    }

    /** The dense index of the object a reference field of the instance at {@code dense} points to. */
    static long field(final HeapGraph g, final long dense, final String name) {
        return g.addressIndex.indexOf(g.fieldValues(dense)[g.fieldIndex(g.records[(int) g.typeIds.get(dense)], name)]);
    }

    private static String hex(final long address) {
        return "0x" + Long.toHexString(address);
    }
}
