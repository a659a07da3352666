/*
 * Recognizes Scala runtime classes by their binary type name and builds an ObjectSummary of their
 * logical contents from raw field values. summarize dispatches on the name, and each helper finds
 * fields by name through graph.fieldIndex, skips elements before offset, caps output at limit, and
 * renders each value through graph.describeValue. Linked lists are followed through addressIndex
 * with a visited set and a step cap. Array-backed and string-backed buffers delegate to
 * graph.readContents on their backing object with depth raised by one. All members are static and
 * keep no state between calls.
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Type-specific summarization of Scala collection and wrapper records:
 * immutable lists, small map/set specializations, tuples, Option and
 * Either types, and mutable ArrayBuffer/ListBuffer/StringBuilder.
 */
final class ContainerSummarizer {
    private static final Logger LOG = LoggerFactory.getLogger(ContainerSummarizer.class);

    /**
     * Upper bound on cons cells followed in one list walk, so a huge or damaged chain stops after
     * 10,000 nodes; the reported count then stops at that bound too.
     */
    private static final int MAX_STEPS = 10_000;

    private ContainerSummarizer() {
    }

    /**
     * Returns null when no Scala-specific handling applies, and an empty Optional when the type
     * was recognized but its fields could not be read. recordAddr is used only for lists, where
     * the walk starts at this object's own index. fields holds the field values of record. offset
     * skips leading elements and limit caps how many entries are built, while the reported count
     * is the full size.
     */
    static Optional<ObjectSummary> summarize(
            HeapGraph graph, String typeName, long recordAddr,
            HeapRecord record, long[] fields, int offset, int limit, int depth) {
        if ("scala.collection.immutable.$colon$colon".equals(typeName)) {
            return collectConsList(graph, typeName, recordAddr, offset, limit);
        }
        if ("scala.collection.immutable.Nil$".equals(typeName)) {
            return Optional.of(new ObjectSummary(typeName, 0, false, List.of()));
        }
        // Other classes under the Map or Set prefix get null from describeMap or describeSet,
        // because only the Map1..Map4 and Set1..Set4 suffixes yield an arity, and they then fall
        // through to the later checks.
        if (typeName.startsWith("scala.collection.immutable.Map")) {
            var r = describeMap(graph, typeName, record, fields, offset, limit);
            if (r != null) return r;
        }
        if (typeName.startsWith("scala.collection.immutable.Set")) {
            var r = describeSet(graph, typeName, record, fields, offset, limit);
            if (r != null) return r;
        }
        // Only names whose whole suffix parses as 2..22 are handled; for example scala.Tuple3
        // gives arity 3, while a suffix with extra characters gives -1 and falls through.
        if (typeName.startsWith("scala.Tuple")) {
            var r = describeTuple(graph, typeName, record, fields, offset, limit);
            if (r != null) return r;
        }
        if ("scala.Some".equals(typeName)) {
            return describeSome(graph, typeName, record, fields, offset, limit);
        }
        if ("scala.None$".equals(typeName)) {
            return Optional.of(new ObjectSummary(typeName, 0, false, List.of()));
        }
        // Left and Right both keep their payload in a field named value and are reported as
        // one-element containers, like Some.
        if ("scala.util.Left".equals(typeName) || "scala.util.Right".equals(typeName)) {
            return describeWrapper(graph, typeName, record, fields, offset, limit);
        }
        if ("scala.collection.mutable.ArrayBuffer".equals(typeName)) {
            return describeArrayBuffer(graph, typeName, record, fields, offset, limit, depth);
        }
        if ("scala.collection.mutable.ListBuffer".equals(typeName)) {
            return describeListBuffer(graph, typeName, record, fields, offset, limit);
        }
        if ("scala.collection.mutable.StringBuilder".equals(typeName)) {
            return describeStringBuilder(graph, typeName, record, fields, offset, limit, depth);
        }
        return null;
    }

    /** Walks a scala.collection.immutable.$colon$colon chain. */
    private static Optional<ObjectSummary> collectConsList(
            HeapGraph graph, String typeName, long firstAddr, int offset, int limit) {
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        int index = 0;
        long addr = firstAddr;
        Set<Long> visited = new HashSet<>();
        // addr is a graph index, not a raw reference. The loop stops on an unknown reference
        // (negative index), after MAX_STEPS nodes, or when a node repeats, so a cyclic chain
        // cannot loop forever.
        while (addr >= 0 && index < MAX_STEPS && visited.add(addr)) {
            int typeId = (int) graph.typeIds.get(addr);
            String tn = graph.classNameAt(typeId);
            // Any node that is not a cons cell ends the walk, with Nil being the normal
            // terminator.
            if ("scala.collection.immutable.Nil$".equals(tn)
                    || !"scala.collection.immutable.$colon$colon".equals(tn)) {
                break;
            }
            HeapRecord rec = graph.records[typeId];
            long[] f = graph.fieldValues(addr);
            int headIdx = graph.fieldIndex(rec, "head");
            int nextIdx = graph.fieldIndex(rec, "next");
            // A cell without head or next fields ends the walk, keeping the elements counted so
            // far.
            if (headIdx < 0 || nextIdx < 0) break;
            // Every cell is counted, but only positions at or after offset are rendered, up to
            // limit. For example, offset 2 and limit 3 on a 10-element list renders positions 2..4
            // and reports count 10.
            if (index >= offset && entries.size() < limit) {
                long headRef = f[headIdx];
                entries.add(new ObjectSummary.SummaryEntry(null,
                        graph.describeValue(headRef), 0, headRef));
            }
            index++;
            long next = f[nextIdx];
            // A null next reference (0) also ends the walk.
            if (next == 0) break;
            addr = graph.addressIndex.indexOf(next);
        }
        // The count is the number of cons cells visited, so it is shorter than the list whenever
        // the walk stopped before Nil.
        return Optional.of(new ObjectSummary(typeName, index, false, entries));
    }

    private static Optional<ObjectSummary> describeMap(HeapGraph graph, String typeName,
                                                        HeapRecord record, long[] fields, int offset, int limit) {
        // The arity taken from the class name is the entry count, and fields
        // key1/value1..keyN/valueN are paired in that order.
        int size = mapArity(typeName);
        if (size <= 0) return null;
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        for (int i = 1; i <= size; i++) {
            int keyIdx = graph.fieldIndex(record, "key" + i);
            int valIdx = graph.fieldIndex(record, "value" + i);
            // A pair is rendered only when both fields exist and are in range and its zero-based
            // position i-1 is at or past offset. For example, Map3 with offset 1 and limit 1
            // yields only key2/value2.
            if (keyIdx >= 0 && valIdx >= 0 && keyIdx < fields.length && valIdx < fields.length
                    && i - 1 >= offset && entries.size() < limit) {
                entries.add(new ObjectSummary.SummaryEntry(
                        graph.describeValue(fields[keyIdx]),
                        graph.describeValue(fields[valIdx]),
                        fields[keyIdx], fields[valIdx]));
            }
        }
        // isMap true marks key/value entries. size comes from the arity even when some pairs were
        // skipped.
        return Optional.of(new ObjectSummary(typeName, size, true, entries));
    }

    private static int mapArity(String typeName) {
        if (typeName.endsWith("Map1")) return 1;
        if (typeName.endsWith("Map2")) return 2;
        if (typeName.endsWith("Map3")) return 3;
        if (typeName.endsWith("Map4")) return 4;
        return -1;
    }

    private static Optional<ObjectSummary> describeSet(HeapGraph graph, String typeName,
                                                        HeapRecord record, long[] fields, int offset, int limit) {
        int size = setArity(typeName);
        if (size <= 0) return null;
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        for (int i = 1; i <= size; i++) {
            int eIdx = graph.fieldIndex(record, "elem" + i);
            // Elements elem1..elemN are sliced by zero-based position i-1 in the same way as map
            // pairs.
            if (eIdx >= 0 && eIdx < fields.length && i - 1 >= offset && entries.size() < limit) {
                long ref = fields[eIdx];
                entries.add(new ObjectSummary.SummaryEntry(null, graph.describeValue(ref), 0, ref));
            }
        }
        return Optional.of(new ObjectSummary(typeName, size, false, entries));
    }

    private static int setArity(String typeName) {
        if (typeName.endsWith("Set1")) return 1;
        if (typeName.endsWith("Set2")) return 2;
        if (typeName.endsWith("Set3")) return 3;
        if (typeName.endsWith("Set4")) return 4;
        return -1;
    }

    private static Optional<ObjectSummary> describeTuple(HeapGraph graph, String typeName,
                                                          HeapRecord record, long[] fields, int offset, int limit) {
        int arity = tupleArity(typeName);
        // Tuple1 and names with no parseable arity return null so the caller falls back.
        if (arity < 2 || arity > 22) return null;
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        for (int i = 1; i <= arity; i++) {
            int idx = graph.fieldIndex(record, "_" + i);
            if (idx >= 0 && idx < fields.length && i - 1 >= offset && entries.size() < limit) {
                long ref = fields[idx];
                // Tuple entries carry the accessor name _i as their label, unlike the unlabeled
                // list and set entries.
                entries.add(new ObjectSummary.SummaryEntry("_" + i,
                        graph.describeValue(ref), 0, ref));
            }
        }
        return Optional.of(new ObjectSummary(typeName, arity, false, entries));
    }

    private static int tupleArity(String typeName) {
        // Everything after the scala.Tuple prefix must be a decimal number; any other character
        // makes parseInt throw, and -1 is returned.
        String suffix = typeName.substring("scala.Tuple".length());
        try {
            return Integer.parseInt(suffix);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Optional<ObjectSummary> describeSome(HeapGraph graph, String typeName,
                                                        HeapRecord record, long[] fields, int offset, int limit) {
        int valIdx = graph.fieldIndex(record, "value");
        if (valIdx < 0 || valIdx >= fields.length) return Optional.empty();
        // The single element sits at position 0, so it is shown only when offset is 0 and limit is
        // positive; the count stays 1 either way.
        List<ObjectSummary.SummaryEntry> entries = offset == 0 && limit > 0
                ? List.of(new ObjectSummary.SummaryEntry(null,
                        graph.describeValue(fields[valIdx]), 0, fields[valIdx]))
                : List.of();
        return Optional.of(new ObjectSummary(typeName, 1, false, entries));
    }

    private static Optional<ObjectSummary> describeWrapper(HeapGraph graph, String typeName,
                                                            HeapRecord record, long[] fields, int offset, int limit) {
        int fieldIdx = graph.fieldIndex(record, "value");
        // A missing or out-of-range value field gives an empty Optional, unlike unmatched types,
        // which get null.
        if (fieldIdx < 0 || fieldIdx >= fields.length) return Optional.empty();
        List<ObjectSummary.SummaryEntry> entries = offset == 0 && limit > 0
                ? List.of(new ObjectSummary.SummaryEntry(null,
                        graph.describeValue(fields[fieldIdx]), 0, fields[fieldIdx]))
                : List.of();
        return Optional.of(new ObjectSummary(typeName, 1, false, entries));
    }

    private static Optional<ObjectSummary> describeArrayBuffer(HeapGraph graph, String typeName,
                                                                HeapRecord record, long[] fields,
                                                                int offset, int limit, int depth) {
        int arrayIdx = graph.fieldIndex(record, "array");
        // size0 holds the number of used slots in the backing array.
        int sizeIdx = graph.fieldIndex(record, "size0");
        if (arrayIdx < 0 || arrayIdx >= fields.length || fields[arrayIdx] == 0) return Optional.empty();
        long arrayAddr = graph.addressIndex.indexOf(fields[arrayIdx]);
        if (arrayAddr < 0) return Optional.empty();
        int size = sizeIdx >= 0 && sizeIdx < fields.length ? (int) fields[sizeIdx] : -1;
        // When size is known, the limit is clipped so that no slot past size is rendered. For
        // example, size 5, offset 3 and limit 10 give 2, and offset 7 gives 0. Without size0, the
        // caller's limit passes unchanged.
        int effectiveLimit = size >= 0 ? Math.min(limit, Math.max(0, size - offset)) : limit;
        // The backing array is summarized through the graph one level deeper, and its entries are
        // reused under the ArrayBuffer's type name.
        Optional<ObjectSummary> result = graph.readContents(arrayAddr, offset, effectiveLimit, depth + 1);
        if (result.isEmpty()) return Optional.empty();
        ObjectSummary s = result.get();
        // The count prefers size0 and uses the array summary's own count only when size0 is absent.
        return Optional.of(new ObjectSummary(typeName,
                size >= 0 ? size : s.count(), false, s.entries()));
    }

    private static Optional<ObjectSummary> describeListBuffer(HeapGraph graph, String typeName,
                                                               HeapRecord record, long[] fields,
                                                               int offset, int limit) {
        int firstIdx = graph.fieldIndex(record, "first0");
        // The head cell is looked up as first0 and then as first, so either field name works.
        if (firstIdx < 0) firstIdx = graph.fieldIndex(record, "first");
        int lenIdx = graph.fieldIndex(record, "len");
        // A missing or null head is reported as an empty buffer with count 0, not as unreadable.
        if (firstIdx < 0 || firstIdx >= fields.length || fields[firstIdx] == 0) {
            return Optional.of(new ObjectSummary(typeName, 0, false, List.of()));
        }
        long firstAddr = graph.addressIndex.indexOf(fields[firstIdx]);
        if (firstAddr < 0) return Optional.of(new ObjectSummary(typeName, 0, false, List.of()));
        int len = lenIdx >= 0 && lenIdx < fields.length ? (int) fields[lenIdx] : 0;
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        int index = 0;
        long addr = firstAddr;
        Set<Long> visited = new HashSet<>();
        // Walks the cons chain with the same stopping rules and offset/limit slicing as
        // collectConsList.
        while (addr >= 0 && index < MAX_STEPS && visited.add(addr)) {
            int typeId = (int) graph.typeIds.get(addr);
            String tn = graph.classNameAt(typeId);
            if ("scala.collection.immutable.Nil$".equals(tn)
                    || !"scala.collection.immutable.$colon$colon".equals(tn)) {
                break;
            }
            HeapRecord node = graph.records[typeId];
            long[] nodeFields = graph.fieldValues(addr);
            int headIdx = graph.fieldIndex(node, "head");
            int nextIdx = graph.fieldIndex(node, "next");
            if (headIdx < 0 || nextIdx < 0) break;
            if (index >= offset && entries.size() < limit) {
                long headRef = nodeFields[headIdx];
                entries.add(new ObjectSummary.SummaryEntry(null,
                        graph.describeValue(headRef), 0, headRef));
            }
            index++;
            long next = nodeFields[nextIdx];
            if (next == 0) break;
            addr = graph.addressIndex.indexOf(next);
        }
        // len is reported when positive; otherwise the visited-cell count is used, so len 0 with 4
        // cells walked reports 4.
        int reportedSize = len > 0 ? len : index;
        return Optional.of(new ObjectSummary(typeName, reportedSize, false, entries));
    }

    private static Optional<ObjectSummary> describeStringBuilder(HeapGraph graph, String typeName,
                                                                   HeapRecord record, long[] fields,
                                                                   int offset, int limit, int depth) {
        int underlyingIdx = graph.fieldIndex(record, "underlying");
        if (underlyingIdx < 0 || underlyingIdx >= fields.length || fields[underlyingIdx] == 0) return Optional.empty();
        long underlying = graph.addressIndex.indexOf(fields[underlyingIdx]);
        if (underlying < 0) return Optional.empty();
        // The underlying object is summarized one level deeper and relabeled with this type,
        // keeping its count, map flag and entries.
        Optional<ObjectSummary> result = graph.readContents(underlying, offset, limit, depth + 1);
        if (result.isEmpty()) return Optional.empty();
        ObjectSummary s = result.get();
        return Optional.of(new ObjectSummary(typeName, s.count(), s.isMap(), s.entries()));
    }

}
