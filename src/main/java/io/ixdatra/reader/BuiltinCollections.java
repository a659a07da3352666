/*
 * Builds ObjectSummary values for a fixed set of Kotlin collection and tuple classes by reading
 * named fields from the object's field array f, found through HeapGraph.fieldIndex. summarize
 * dispatches on the exact class name. The empty collections need no fields, and Pair and Triple
 * read their slots directly. ListBuilder hands its backing array to HeapGraph.readContents, and
 * SetBuilder runs the MapBuilder reader on its backing object. Every reader takes an offset and
 * count that select a window of entries, while the reported size stays the size of the whole
 * collection.
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Summarizers for Kotlin collection and tuple classes that have their own
 * storage layouts. They read the class's backing fields and hand off to
 * the generic summarizer or to the map-builder summarizer. Pure functions
 * of {@link HeapGraph} state - no state of their own.
 */
final class BuiltinCollections {
    private static final Logger log = LoggerFactory.getLogger(BuiltinCollections.class);

    private BuiltinCollections() {}

    /** @return the summary for a known builtin collection class, {@code null} if {@code className} is not one */
    static Optional<ObjectSummary> summarize(HeapGraph graph, String className, HeapRecord record,
                                             long[] f, int offset, int count, int depth) {
        // There are three possible results. Null means the class is not handled here, an empty
        // Optional means the class is handled but its fields could not be read, and a present
        // value is the summary. A null name takes the null path.
        if (className == null) return null;
        return switch (className) {
            // The empty singletons report size zero with no entries. The boolean argument is true
            // only for EmptyMap, which is the same flag MapBuilder summaries set.
            case "kotlin.collections.EmptyList",
                 "kotlin.collections.EmptySet",
                 "kotlin.collections.EmptyMap" -> Optional.of(new ObjectSummary(
                    className, 0, className.endsWith("Map"), List.of()));
            case "kotlin.Pair" -> summarizePair(graph, className, record, f, offset, count);
            case "kotlin.Triple" -> summarizeTriple(graph, className, record, f, offset, count);
            case "kotlin.collections.builders.ListBuilder" ->
                    summarizeListBuilder(graph, className, record, f, offset, count, depth);
            case "kotlin.collections.builders.MapBuilder" ->
                    summarizeMapBuilder(graph, className, record, f, offset, count);
            case "kotlin.collections.builders.SetBuilder" ->
                    summarizeSetBuilder(graph, className, record, f, offset, count);
            default -> null;
        };
    }

    private static Optional<ObjectSummary> summarizePair(HeapGraph graph, String className, HeapRecord record,
                                                         long[] f, int offset, int count) {
        int firstIdx = graph.fieldIndex(record, "first");
        int secondIdx = graph.fieldIndex(record, "second");
        // Both fields must exist in the record and fall inside f; otherwise the pair counts as
        // unreadable and an empty Optional is returned.
        if (firstIdx < 0 || secondIdx < 0 || firstIdx >= f.length || secondIdx >= f.length) return Optional.empty();
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        // The window picks from positions first = 0 and second = 1. With offset 0 and count 1 only
        // first is added. With offset 1 and count 1 the second test sees 1 > 0 and adds only
        // second. With offset 0 and count 2 both are added, and any offset above 1 yields no
        // entries.
        if (offset == 0 && count > 0) {
            // The field name is used as the entry key, zero fills the key-reference slot, and the
            // raw field value goes in the value-reference slot.
            entries.add(new ObjectSummary.SummaryEntry("first", graph.describeValue(f[firstIdx]), 0, f[firstIdx]));
        }
        if (offset <= 1 && count > entries.size()) {
            entries.add(new ObjectSummary.SummaryEntry("second", graph.describeValue(f[secondIdx]), 0, f[secondIdx]));
        }
        // Size is always 2, however many entries the window kept.
        return Optional.of(new ObjectSummary(className, 2, false, entries));
    }

    private static Optional<ObjectSummary> summarizeTriple(HeapGraph graph, String className, HeapRecord record,
                                                           long[] f, int offset, int count) {
        String[] names = {"first", "second", "third"};
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        // A field missing from the record is skipped without shifting positions, so offset still
        // counts from first. With offset 1 and count 1 the result holds only second.
        for (int i = 0; i < 3; i++) {
            int idx = graph.fieldIndex(record, names[i]);
            if (idx < 0 || idx >= f.length) continue;
            if (i < offset) continue;
            if (entries.size() < count) entries.add(new ObjectSummary.SummaryEntry(names[i],
                    graph.describeValue(f[idx]), 0, f[idx]));
        }
        // Size is always 3, even when some fields were missing.
        return Optional.of(new ObjectSummary(className, 3, false, entries));
    }

    private static Optional<ObjectSummary> summarizeListBuilder(HeapGraph graph, String className, HeapRecord record,
                                                                long[] f, int offset, int count, int depth) {
        int backingIdx = graph.fieldIndex(record, "backing");
        int lengthIdx = graph.fieldIndex(record, "length");
        // A zero backing reference, or one that does not resolve, makes the builder unreadable.
        if (backingIdx < 0 || backingIdx >= f.length || f[backingIdx] == 0) return Optional.empty();
        long backing = graph.addressIndex.indexOf(f[backingIdx]);
        if (backing < 0) return Optional.empty();
        // A missing length field gives -1, which the next step treats as unknown.
        int length = (lengthIdx >= 0 && lengthIdx < f.length) ? (int) f[lengthIdx] : -1;
        // With a known length the window is clipped to what remains after offset: length 10,
        // offset 8 and count 5 give min(5, 2) = 2, and an offset past the end gives 0. With length
        // -1 the count is passed on unchanged and the backing summary sets the bound.
        int limit = length >= 0 ? Math.min(count, Math.max(0, length - offset)) : count;
        // Passing depth + 1 places the nested summary one level deeper than this builder.
        Optional<ObjectSummary> backingSummary = graph.readContents(backing, offset, limit, depth + 1);
        if (backingSummary.isEmpty()) return Optional.empty();
        ObjectSummary s = backingSummary.get();
        // The builder's own length takes priority over the backing summary's size; the backing
        // size is used only when length is missing.
        return Optional.of(new ObjectSummary(className, length >= 0 ? length : s.count(), false, s.entries()));
    }

    private static Optional<ObjectSummary> summarizeMapBuilder(HeapGraph graph, String className, HeapRecord record,
                                                               long[] f, int offset, int count) {
        int keysIdx = graph.fieldIndex(record, "keysArray");
        int valuesIdx = graph.fieldIndex(record, "valuesArray");
        int lengthIdx = graph.fieldIndex(record, "length");
        if (keysIdx < 0 || valuesIdx < 0 || keysIdx >= f.length || valuesIdx >= f.length) return Optional.empty();
        long keysAddr = graph.addressIndex.indexOf(f[keysIdx]);
        long valsAddr = graph.addressIndex.indexOf(f[valuesIdx]);
        if (keysAddr < 0 || valsAddr < 0) return Optional.empty();
        // A missing length field makes size 0, so no entries are produced.
        int size = (lengthIdx >= 0 && lengthIdx < f.length) ? (int) f[lengthIdx] : 0;
        long[] keys = graph.arrayElements(keysAddr);
        // valuesArray stays null until a value is stored, and always in a SetBuilder's map: every
        // value is then null.
        long[] vals = f[valuesIdx] == 0 ? new long[keys.length] : graph.arrayElements(valsAddr);
        // Clipping to both array lengths keeps the indexing below in bounds: length 5 with arrays
        // of 8 and 8 gives 5.
        int limited = Math.min(size, Math.min(keys.length, vals.length));
        // Entries cover [offset, endExclusive). Offset 3 with count 10 and limited 5 yields
        // indices 3 and 4, and an offset at or past limited yields none.
        int endExclusive = Math.min(offset + count, limited);
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        for (int i = offset; i < endExclusive; i++) {
            // Each entry keeps the key and value descriptions plus both raw references.
            entries.add(new ObjectSummary.SummaryEntry(
                    graph.describeValue(keys[i]), graph.describeValue(vals[i]),
                    keys[i], vals[i]));
        }
        // The reported size is the clipped count, and the map flag is set.
        return Optional.of(new ObjectSummary(className, limited, true, entries));
    }

    private static Optional<ObjectSummary> summarizeSetBuilder(HeapGraph graph, String className, HeapRecord record,
                                                               long[] f, int offset, int count) {
        int backingIdx = graph.fieldIndex(record, "backing");
        if (backingIdx < 0 || backingIdx >= f.length || f[backingIdx] == 0) return Optional.empty();
        long backing = graph.addressIndex.indexOf(f[backingIdx]);
        if (backing < 0) return Optional.empty();
        // The backing object's own record and field layout are looked up through typeIds, and
        // the object is then read as a MapBuilder whatever its actual class name is.
        int typeIdx = (int) graph.typeIds.get(backing);
        HeapRecord backingRecord = graph.records[typeIdx];
        long[] backingFields = graph.fieldValues(backing);
        Optional<ObjectSummary> backingSummary = summarizeMapBuilder(graph,
                "kotlin.collections.builders.MapBuilder", backingRecord, backingFields, offset, count);
        // If the backing map cannot be read, the set is reported as unreadable too.
        if (backingSummary == null || backingSummary.isEmpty()) return Optional.empty();
        ObjectSummary s = backingSummary.get();
        // Set entries drop the value side. The key's description moves to the value position with
        // a null key, the key reference is kept, and the value reference becomes zero.
        List<ObjectSummary.SummaryEntry> entries = s.entries().stream()
                .map(e -> new ObjectSummary.SummaryEntry(null, e.key(), e.keyRef(), 0))
                .toList();
        return Optional.of(new ObjectSummary(className, s.count(), false, entries));
    }
}
