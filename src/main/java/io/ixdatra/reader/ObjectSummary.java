/*
 * One page of a heap object's logical contents, as HeapCollectionReader and its fallback
 * summarizers build it and SensitiveDataRedactor rewrites it. count is the size of the whole
 * container (-1 when unknown), never the page size; entries holds only the requested page.
 */
package io.ixdatra.reader;

import java.util.List;

/**
 * Paged contents of one object: its type name, full element count, whether the entries are
 * key/value pairs, and the entries of the page.
 */
public record ObjectSummary(String typeName, int count, boolean isMap, List<SummaryEntry> entries) {

    /**
     * One element or key/value pair. key is the label or key text (null for unlabelled sequence
     * elements), value the value text; keyRef and valueRef are the raw references behind them,
     * 0 when there is none. Set elements carry their reference in keyRef, sequence elements in
     * valueRef.
     */
    public record SummaryEntry(String key, String value, long keyRef, long valueRef) {
    }
}
