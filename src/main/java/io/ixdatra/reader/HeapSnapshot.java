/*
 * The detail view of one heap object: its header figures, its fields, and the references it holds
 * and receives. SensitiveDataRedactor rewrites the field values of a snapshot before it is shown.
 */
package io.ixdatra.reader;

import java.util.List;

/**
 * One object's detail. arrayLength is -1 for non-arrays, gcRoot the root kind or null, and the
 * sizes are -1 while unknown.
 */
public record HeapSnapshot(long objectId, String className, long shallowSize, long retainedSize,
        int arrayLength, String gcRoot, String superclassName, List<FieldValue> fields,
        List<FieldValue> references, List<FieldValue> referrers) {

    /**
     * One field (or array slot, or referring field) of an object. value is the rendered value, a
     * reference rendered as {@code 0x<hex>...}; rawValue is the value's bits (or the raw
     * reference), and targetShallowSize and targetRetainedSize are the sizes of the referenced
     * object; each of the three is -1 when it does not apply or is withheld.
     */
    public record FieldValue(String name, String type, String value, long rawValue,
            long targetShallowSize, long targetRetainedSize, String declaringClass) {
    }
}
