/*
 * The last fallback of HeapCollectionReader: renderers for the remaining recognised types, today
 * Groovy's GStringImpl, whose literal parts (field "strings") and embedded values (field "values")
 * are shown interleaved in the order they print. Like the other fallbacks, null means "not
 * handled" and an empty Optional "handled but unreadable".
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Summaries of the types no other summarizer handles.
 */
final class OtherCollections {

    private OtherCollections() {
    }

    /** @return the summary, or {@code null} when {@code typeName} is not handled here */
    static Optional<ObjectSummary> summarize(final HeapGraph g, final String typeName, final HeapRecord record,
            final long[] fields, final int offset, final int limit) {
        if (!"org.codehaus.groovy.runtime.GStringImpl".equals(typeName)) return null;
        int si = g.fieldIndex(record, "strings");
        int vi = g.fieldIndex(record, "values");
        if (si < 0 || vi < 0 || si >= fields.length || vi >= fields.length) return Optional.empty();
        long[] strings = g.arrayElements(g.addressIndex.indexOf(fields[si]));
        long[] values = g.arrayElements(g.addressIndex.indexOf(fields[vi]));
        // Literal 0, value 0, literal 1, value 1, ...: the order in which the GString prints.
        List<Long> parts = new ArrayList<>();
        for (int i = 0; i < Math.max(strings.length, values.length); i++) {
            if (i < strings.length) parts.add(strings[i]);
            if (i < values.length) parts.add(values[i]);
        }
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        for (int i = offset; i < parts.size() && entries.size() < limit; i++) {
            entries.add(new ObjectSummary.SummaryEntry(String.valueOf(i), g.describeValue(parts.get(i)), 0, parts.get(i)));
        }
        return Optional.of(new ObjectSummary(typeName, parts.size(), false, entries));
    }
}
