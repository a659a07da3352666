/*
 * Test-side lookups of a loaded dump: the IDs of a fixture's objects, which the object tools take as
 * their objectId argument.
 */
package io.ixdatra.reader;

import java.util.List;

/** Finds the IDs of a test fixture's objects in a loaded dump, for tool tests that take an objectId. */
public final class TestObjects {
    private TestObjects() {}

    /** "0x<hex>" of the only instance of {@code className} in the dump loaded under {@code key}. */
    public static String instance(final String key, final String className) {
        HeapGraph g = LoadedDumps.get(key);
        List<Long> found = g.instancesOf(className);
        if (found.size() != 1) throw new AssertionError(found.size() + " instances of " + className);
        return "0x" + Long.toHexString(g.addressIndex.get(found.getFirst()));
    }

    /** "0x<hex>" of the object that field {@code field} of the only {@code className} instance holds. */
    public static String field(final String key, final String className, final String field) {
        HeapGraph g = LoadedDumps.get(key);
        long dense = g.addressIndex.indexOf(Long.parseUnsignedLong(instance(key, className).substring(2), 16));
        long[] values = g.fieldValues(dense);
        return "0x" + Long.toHexString(values[g.fieldIndex(g.records[(int) g.typeIds.get(dense)], field)]);
    }

    /** "0x<hex>" of the class object of {@code className}. */
    public static String classObject(final String key, final String className) {
        HeapGraph g = LoadedDumps.get(key);
        return "0x" + Long.toHexString(g.classRefs.get(g.findClassId(className)));
    }
}
