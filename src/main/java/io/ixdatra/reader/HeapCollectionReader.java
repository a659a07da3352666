/*
 * Builds a paged ObjectSummary of one heap object's contents from a HeapGraph, given an object id,
 * a start offset and a page limit. readObjectContents finds the object's record and type name and
 * then dispatches by kind and name. Arrays are sliced directly. Strings and string builders become
 * one quoted entry. Wrapper collections recurse through graph.readContents into the object they
 * wrap, and known list, deque, map, set and tree types are walked by following fields located by
 * name with fieldIndex. Types that no branch handles pass to ContainerSummarizer,
 * BuiltinCollections and OtherCollections in turn, where a null result means "not handled" and
 * hands control to the next.
 */
package io.ixdatra.reader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.ixdatra.core.SensitiveDataRedactor;

/**
 * Holds only static helpers plus a logger, so it keeps no state between calls; every method reads
 * what it needs from the HeapGraph passed in.
 */
final class HeapCollectionReader {
    private static final Logger log = LoggerFactory.getLogger(HeapCollectionReader.class);

    /**
     * Private constructor, so the class is never instantiated.
     */
    private HeapCollectionReader() {}

    /**
     * Returns Optional.empty when no branch or fallback can describe the type. depth is raised by
     * one on each recursive call through graph.readContents and passed on to the fallback
     * summarizers; this method never compares it to a bound itself.
     */
    static Optional<ObjectSummary> readObjectContents(HeapGraph graph, long objectId, int offset, int limit,
            int depth) {
        // typeIds maps the object id to its position in records and in the type-name table; the
        // value is narrowed to int before indexing the records array.
        int recordIndex = (int) graph.typeIds.get(objectId);
        String typeName = graph.classNameAt(recordIndex);
        HeapRecord record = graph.records[recordIndex];
        byte kind = record.getKind();

        // primitive array
        if (kind == 1) {
            int elementSize = ObjectFormatter.elementSize(typeName);
            // A non-positive element size means the type name is not a recognised primitive array,
            // and returning early avoids dividing by zero on the next lines.
            if (elementSize <= 0) return Optional.empty();
            long byteLen = graph.sizes.get(objectId);
            // sizes holds the array's payload length in bytes, so the element count is bytes
            // over element size; if elementSize gives 4, 40 bytes become 10 elements.
            int totalLen = (int) (byteLen / elementSize);

            // byte[], char[] and short[] collapse to a single preview entry when content is withheld
            if ((typeName.equals("[B") || typeName.equals("[C") || typeName.equals("[S"))
                    && ObjectFormatter.contentWithheld(graph)) {
                // In this case the whole array becomes one preview entry and offset and limit are
                // ignored.
                return Optional.of(describePrimitiveArray(graph, objectId, typeName, byteLen));
            }

            // Clamps the page to the elements that exist: with 10 elements, offset 8 and limit 5
            // it gives min(5, 2) = 2. An offset of 12 makes the difference negative, so the result
            // is 0 and nothing is read.
            int actualLimit = Math.max(0, Math.min(limit, totalLen - offset));
            if (typeName.equals("[C")) {
                // Each char takes two bytes, so the element offset is shifted left once into a
                // byte offset; the shift is done on a long so large offsets do not wrap.
                byte[] bytes =
                        actualLimit > 0
                                ? graph.readBytes(objectId, (long) offset << 1, actualLimit << 1)
                                : new byte[0];
                // The bytes are decoded as big-endian UTF-16 so that each pair becomes one char,
                // and charAt(i) below matches element offset + i.
                String str = actualLimit > 0 ? new String(bytes, StandardCharsets.UTF_16BE) : "";
                List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
                // Labels use the absolute index offset + i, so a second page starting at offset 20
                // continues with "20", "21" and so on.
                for (int i = 0; i < actualLimit; i++) {
                    entries.add(
                            new ObjectSummary.SummaryEntry(
                                    String.valueOf(offset + i),
                                    "'" + AddressFormatter.escape(str.charAt(i)) + "'",
                                    0,
                                    0));
                }
                return Optional.of(new ObjectSummary(typeName, totalLen, false, entries));
            }
            // For every other primitive type the byte offset is offset times element size in long
            // arithmetic. readArrayElement then decodes element i relative to the start of this
            // page buffer, not of the whole array.
            byte[] bytes =
                    actualLimit > 0
                            ? graph.readBytes(
                                    objectId, (long) offset * elementSize, actualLimit * elementSize)
                            : new byte[0];
            List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
            for (int i = 0; i < actualLimit; i++) {
                entries.add(
                        new ObjectSummary.SummaryEntry(
                                String.valueOf(offset + i),
                                ObjectFormatter.readArrayElement(bytes, typeName, i),
                                0,
                                0));
            }
            return Optional.of(new ObjectSummary(typeName, totalLen, false, entries));
        }

        // object array
        if (kind == 2) {
            // Object arrays hold references rather than values, so they go to readObjectArray,
            // which also yields the reference of each element.
            return Optional.of(readObjectArray(graph, objectId, typeName, offset, limit));
        }

        // Instance field values are read once here and shared by every branch below; fieldIndex
        // gives positions into this array, and each use checks that bounds first.
        long[] fields = graph.fieldValues(objectId);

        // java.lang.String
        if ("java.lang.String".equals(typeName)) {
            // While content is withheld, formatObject decides the text shown for the string, and the
            // count is 1 because the summary holds one descriptive entry rather than characters.
            if (ObjectFormatter.contentWithheld(graph)) {
                String str = graph.stringOf(objectId);
                String desc = graph.formatObject(typeName, objectId, str);
                return Optional.of(
                        new ObjectSummary(
                                typeName,
                                1,
                                false,
                                List.of(new ObjectSummary.SummaryEntry(null, desc, 0, 0))));
            }
            // Otherwise the count is the real string length, and a null read is treated
            // as empty so the count becomes 0. The text is truncated to 500 and then escaped and
            // quoted.
            String str = graph.stringOf(objectId);
            if (str == null) str = "";
            String display = ObjectFormatter.truncate(str, 500);
            return Optional.of(
                    new ObjectSummary(
                            typeName,
                            str.length(),
                            false,
                            List.of(
                                    new ObjectSummary.SummaryEntry(
                                            null,
                                            "\"" + AddressFormatter.escape(display) + "\"",
                                            0,
                                            0))));
        }

        // StringBuilder / StringBuffer — show content excerpt
        if ("java.lang.StringBuilder".equals(typeName) || "java.lang.StringBuffer".equals(typeName)) {
            if (ObjectFormatter.contentWithheld(graph)) {
                // Same two paths as for String, but the text comes from
                // ObjectFormatter.readStringValue, since these builders keep their characters in a
                // separate buffer.
                String str = ObjectFormatter.readStringValue(graph, objectId);
                String desc = graph.formatObject(typeName, objectId, str);
                return Optional.of(
                        new ObjectSummary(
                                typeName,
                                1,
                                false,
                                List.of(new ObjectSummary.SummaryEntry(null, desc, 0, 0))));
            }
            String str = ObjectFormatter.readStringValue(graph, objectId);
            if (str == null) str = "";
            String display = ObjectFormatter.truncate(str, 500);
            return Optional.of(
                    new ObjectSummary(
                            typeName,
                            str.length(),
                            false,
                            List.of(
                                    new ObjectSummary.SummaryEntry(
                                            null,
                                            "\"" + AddressFormatter.escape(display) + "\"",
                                            0,
                                            0))));
        }

        // Unmodifiable / Synchronized / Checked wrappers
        if (typeName.startsWith("java.util.Collections$Unmodifiable")
                || typeName.startsWith("java.util.Collections$Synchronized")
                || typeName.startsWith("java.util.Collections$Checked")) {
            // These are the field names that may hold the wrapped collection. They are tried in
            // order, and the first non-zero reference that addressIndex.indexOf resolves to an id of
            // zero or more is the one used.
            String[] innerFields = {"m", "list", "c", "s"};
            for (String f : innerFields) {
                int slot = graph.fieldIndex(record, f);
                if (slot >= 0 && slot < fields.length && fields[slot] != 0L) {
                    long inner = graph.addressIndex.indexOf(fields[slot]);
                    // The wrapped object is read one level deeper, then relabelled with the
                    // wrapper's type name while keeping the inner count, map flag and entries. If
                    // no field resolves, control falls through to the checks below.
                    if (inner >= 0)
                        return graph.readContents(inner, offset, limit, depth + 1)
                                .map(
                                        s ->
                                                new ObjectSummary(
                                                        typeName, s.count(), s.isMap(), s.entries()));
                }
            }
        }

        // Arrays.ArrayList — unwraps 'a' field to read from backing array
        if ("java.util.Arrays$ArrayList".equals(typeName)) {
            // If 'a' is missing or does not resolve, execution continues to the next check, whose
            // contains("ArrayList") also matches this type name and sends it to
            // readArrayListContents.
            int slot = graph.fieldIndex(record, "a");
            if (slot >= 0 && slot < fields.length && fields[slot] != 0L) {
                long backing = graph.addressIndex.indexOf(fields[slot]);
                if (backing >= 0)
                    return graph.readContents(backing, offset, limit, depth + 1)
                            .map(
                                    s ->
                                            new ObjectSummary(
                                                    typeName, s.count(), s.isMap(), s.entries()));
            }
        }

        // Tests run top to bottom, so order matters. contains lets any name holding "ArrayList"
        // match here. ConcurrentHashMap and IdentityHashMap are tested before the general
        // "HashMap" suffix, which would also match them. LinkedHashMap has no own branch and is
        // read by the HashMap walker.
        if (typeName.contains("ArrayList")
                || "java.util.Vector".equals(typeName)
                || "java.util.Stack".equals(typeName)
                || "java.util.concurrent.CopyOnWriteArrayList".equals(typeName)) {
            return readArrayListContents(graph, record, fields, typeName, offset, limit);
        } else if (typeName.endsWith("LinkedList")) {
            return Optional.of(
                    readLinkedListContents(graph, record, fields, typeName, offset, limit));
        } else if (typeName.endsWith("ArrayDeque")) {
            return readArrayDequeContents(graph, record, fields, typeName, offset, limit);
        } else if (typeName.endsWith("ConcurrentHashMap")) {
            // concurrent = true makes the node walker read the value from a field named "val"
            // instead of "value".
            return readHashMapContents(graph, record, fields, typeName, true, offset, limit);
        } else if ("java.util.IdentityHashMap".equals(typeName)) {
            return readIdentityHashMapContents(graph, record, fields, typeName, offset, limit);
        } else if (typeName.endsWith("HashMap") || typeName.endsWith("WeakHashMap")) {
            return readHashMapContents(graph, record, fields, typeName, false, offset, limit);
        } else if (typeName.endsWith("Hashtable")) {
            return readHashMapContents(graph, record, fields, typeName, false, offset, limit);
        } else if (typeName.endsWith("HashSet") || typeName.endsWith("LinkedHashSet")) {
            // A hash set is read through its backing map in field "map". In each map entry, the
            // key text becomes the element text and e.keyRef() is kept in the third position. The
            // value side is zeroed, dropping the values the map pairs with each key, and the
            // summary is marked as not a map.
            int slot = graph.fieldIndex(record, "map");
            if (slot >= 0 && slot < fields.length && fields[slot] != 0L) {
                long map = graph.addressIndex.indexOf(fields[slot]);
                if (map >= 0)
                    return graph.readContents(map, offset, limit, depth + 1)
                            .map(
                                    s -> {
                                        List<ObjectSummary.SummaryEntry> entries =
                                                s.entries().stream()
                                                        .map(
                                                                e ->
                                                                        new ObjectSummary
                                                                                .SummaryEntry(
                                                                                null,
                                                                                e.key(),
                                                                                e.keyRef(),
                                                                                0))
                                                        .toList();
                                        return new ObjectSummary(
                                                typeName, s.count(), false, entries);
                                    });
            }
        } else if (typeName.endsWith("TreeSet")) {
            // Same remapping as the hash-set branch, but the backing map is taken from field "m".
            int slot = graph.fieldIndex(record, "m");
            if (slot >= 0 && slot < fields.length && fields[slot] != 0L) {
                long map = graph.addressIndex.indexOf(fields[slot]);
                if (map >= 0)
                    return graph.readContents(map, offset, limit, depth + 1)
                            .map(
                                    s -> {
                                        List<ObjectSummary.SummaryEntry> entries =
                                                s.entries().stream()
                                                        .map(
                                                                e ->
                                                                        new ObjectSummary
                                                                                .SummaryEntry(
                                                                                null,
                                                                                e.key(),
                                                                                e.keyRef(),
                                                                                0))
                                                        .toList();
                                        return new ObjectSummary(
                                                typeName, s.count(), false, entries);
                                    });
            }
        } else if (typeName.endsWith("TreeMap")) {
            return Optional.of(readTreeMapContents(graph, record, fields, typeName, offset, limit));
        } else if (typeName.endsWith("Properties")) {
            // The address map is only created when content is withheld. This lets readProperties
            // find each value's string object; with null it falls back to quoted text.
            Map<String, Long> entryAddresses = ObjectFormatter.contentWithheld(graph) ? new HashMap<>() : null;
            Map<String, String> props =
                    MapReader.readMapWithOffsets(graph, objectId, entryAddresses);
            return Optional.of(
                    readProperties(graph, typeName, props, entryAddresses, offset, limit));
        } else if (typeName.startsWith("java.util.ImmutableCollections$")) {
            // Immutable collections store their elements in several layouts, and
            // readImmutableCollectionContents tries each one.
            return readImmutableCollectionContents(graph, record, fields, typeName, offset, limit);
        } else if (typeName.startsWith("java.util.Collections$Singleton")) {
            // Singleton lists and sets always report a count of 1. Their one entry appears only on
            // the first page with a positive limit, so offset 1 yields an empty page.
            if (typeName.endsWith("List") || typeName.endsWith("Set")) {
                int slot = graph.fieldIndex(record, "element");
                if (slot >= 0 && slot < fields.length) {
                    List<ObjectSummary.SummaryEntry> entries =
                            (offset == 0 && limit > 0)
                                    ? List.of(
                                            new ObjectSummary.SummaryEntry(
                                                    null,
                                                    graph.describeValue(fields[slot]),
                                                    0,
                                                    fields[slot]))
                                    : List.of();
                    return Optional.of(new ObjectSummary(typeName, 1, false, entries));
                }
            } else if (typeName.endsWith("Map")) {
                // A singleton map holds its only key and value in fields "k" and "v"; both slots
                // must exist before an entry is built.
                int kSlot = graph.fieldIndex(record, "k");
                int vSlot = graph.fieldIndex(record, "v");
                if (kSlot >= 0
                        && kSlot < fields.length
                        && vSlot >= 0
                        && vSlot < fields.length) {
                    List<ObjectSummary.SummaryEntry> entries =
                            (offset == 0 && limit > 0)
                                    ? List.of(
                                            new ObjectSummary.SummaryEntry(
                                                    graph.describeValue(fields[kSlot]),
                                                    graph.describeValue(fields[vSlot]),
                                                    fields[kSlot],
                                                    fields[vSlot]))
                                    : List.of();
                    return Optional.of(new ObjectSummary(typeName, 1, true, entries));
                }
            }
        }

        // Each fallback returns null when it does not handle the type, and control moves to the
        // next one. An empty Optional counts as a definite answer and is returned unchanged.
        Optional<ObjectSummary> containerResult =
                ContainerSummarizer.summarize(
                        graph, typeName, objectId, record, fields, offset, limit, depth);
        if (containerResult != null) return containerResult;

        Optional<ObjectSummary> builtinResult =
                BuiltinCollections.summarize(
                        graph, typeName, record, fields, offset, limit, depth);
        if (builtinResult != null) return builtinResult;

        Optional<ObjectSummary> otherResult =
                OtherCollections.summarize(graph, typeName, record, fields, offset, limit);
        if (otherResult != null) return otherResult;

        return Optional.empty();
    }

    // ---- Private helpers -------------------------------------------------------------

    private static ObjectSummary describePrimitiveArray(
            HeapGraph graph, long objectId, String typeName, long sizeInBytes) {
        // Char arrays are counted at two bytes per element. Other types divide by element size,
        // and max(1, ...) keeps a non-positive size from dividing by zero; 64 bytes of a char
        // array give 32.
        int totalLen =
                typeName.equals("[C")
                        ? (int) (sizeInBytes / 2)
                        : (int) (sizeInBytes / Math.max(1, ObjectFormatter.elementSize(typeName)));
        // Only byte, char and short arrays come here, and only while content is withheld; they
        // get the fixed redacted text instead of their values, the length staying in the count.
        String preview = "(REDACTED \u2014 primitive content)";
        return new ObjectSummary(
                typeName,
                totalLen,
                false,
                List.of(new ObjectSummary.SummaryEntry(null, preview, 0, 0)));
    }

    /**
     * Repeats the primitive-array slicing of readObjectContents for an array id given directly:
     * the same collapse to a preview, the same clamping of the page and the same UTF-16 decoding
     * for char arrays.
     */
    private static Optional<ObjectSummary> readArrayElements(
            HeapGraph graph, long arrayObjectId, String typeName, int offset, int limit) {
        int elemSize = ObjectFormatter.elementSize(typeName);
        if (elemSize <= 0) return Optional.empty();
        long byteLen = graph.sizes.get(arrayObjectId);
        int totalLen = (int) (byteLen / elemSize);

        // byte[], char[] and short[] collapse to a single preview entry when content is withheld
        if ((typeName.equals("[B") || typeName.equals("[C") || typeName.equals("[S"))
                && ObjectFormatter.contentWithheld(graph)) {
            return Optional.of(describePrimitiveArray(graph, arrayObjectId, typeName, byteLen));
        }

        int actualLimit = Math.max(0, Math.min(limit, totalLen - offset));
        if (typeName.equals("[C")) {
            byte[] bytes =
                    actualLimit > 0
                            ? graph.readBytes(
                                    arrayObjectId, (long) offset << 1, actualLimit << 1)
                            : new byte[0];
            String str = actualLimit > 0 ? new String(bytes, StandardCharsets.UTF_16BE) : "";
            List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
            for (int i = 0; i < actualLimit; i++) {
                entries.add(
                        new ObjectSummary.SummaryEntry(
                                String.valueOf(offset + i),
                                "'" + AddressFormatter.escape(str.charAt(i)) + "'",
                                0,
                                0));
            }
            return Optional.of(new ObjectSummary(typeName, totalLen, false, entries));
        }
        byte[] bytes =
                actualLimit > 0
                        ? graph.readBytes(
                                arrayObjectId, (long) offset * elemSize, actualLimit * elemSize)
                        : new byte[0];
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        for (int i = 0; i < actualLimit; i++) {
            entries.add(
                    new ObjectSummary.SummaryEntry(
                            String.valueOf(offset + i),
                            ObjectFormatter.readArrayElement(bytes, typeName, i),
                            0,
                            0));
        }
        return Optional.of(new ObjectSummary(typeName, totalLen, false, entries));
    }

    private static ObjectSummary readObjectArray(
            HeapGraph graph, long arrayObjectId, String typeName, int offset, int limit) {
        // The length comes from the byte size divided by the width of one reference in the dump,
        // identifierSize; 80 bytes with identifierSize 8 give 10 references.
        int totalLen = (int) (graph.sizes.get(arrayObjectId) / graph.identifierSize);
        int actualLimit = Math.max(0, Math.min(limit, totalLen - offset));
        // Only the page of references is read. Each entry keeps the reference in its last position
        // so a caller can follow it to the element.
        long[] ids = actualLimit > 0 ? graph.arrayElements(arrayObjectId, offset, actualLimit) : new long[0];
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            entries.add(
                    new ObjectSummary.SummaryEntry(
                            String.valueOf(offset + i), graph.describeValue(ids[i]), 0, ids[i]));
        }
        return new ObjectSummary(typeName, totalLen, false, entries);
    }

    private static Optional<ObjectSummary> readArrayListContents(
            HeapGraph graph, HeapRecord record, long[] fields, String typeName, int offset, int limit) {
        int sizeSlot = graph.fieldIndex(record, "size");
        // Vector keeps its size in "elementCount".
        if (sizeSlot < 0) sizeSlot = graph.fieldIndex(record, "elementCount");
        // A size of -1 marks a missing size field; the count below then falls back to the
        // backing array's length.
        int size = (sizeSlot >= 0 && sizeSlot < fields.length) ? (int) fields[sizeSlot] : -1;
        // A negative id means the backing array could not be located. That is logged and gives
        // Optional.empty rather than an empty list.
        long backingArray = graph.backingArrayIndex(record, fields);
        if (backingArray < 0) {
            log.warn("collectArrayListContents: could not find backing array for {}", typeName);
            return Optional.empty();
        }
        long[] elements = graph.arrayElements(backingArray);
        // The backing array is usually longer than the list, so the count is clipped to the size
        // field: size 3 in an array of 10 gives 3. With no size field, every slot counts,
        // including unused ones.
        int count = size >= 0 ? Math.min(size, elements.length) : elements.length;

        // When offset is at or past count, end is no larger than offset and the loop adds nothing.
        int end = Math.min(offset + limit, count);
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            entries.add(
                    new ObjectSummary.SummaryEntry(
                            String.valueOf(i), graph.describeValue(elements[i]), 0, elements[i]));
        }
        return Optional.of(new ObjectSummary(typeName, count, false, entries));
    }

    /**
     * Walks nodes from "first" through "next" and reports the "size" field as the count, which is
     * -1 when that field is absent.
     */
    private static ObjectSummary readLinkedListContents(
            HeapGraph graph, HeapRecord record, long[] fields, String typeName, int offset, int limit) {
        int sizeSlot = graph.fieldIndex(record, "size");
        int size = (sizeSlot >= 0 && sizeSlot < fields.length) ? (int) fields[sizeSlot] : -1;
        int firstSlot = graph.fieldIndex(record, "first");
        // Without a "first" field no node can be reached, so the result carries the size but no
        // entries.
        if (firstSlot < 0 || firstSlot >= fields.length) {
            log.warn("collectLinkedListContents: could not find 'first' field for {}", typeName);
            return new ObjectSummary(typeName, size, false, List.of());
        }

        long nodeRef = fields[firstSlot];
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        int idx = 0;
        // The walk ends when a reference does not resolve, when a node has no non-zero "next", or
        // when the page is full. Nodes before offset are still visited to keep the index, so the
        // cost grows with offset.
        while (nodeRef != 0) {
            long nodeOid = graph.addressIndex.indexOf(nodeRef);
            if (nodeOid < 0) break;
            int nodeIdx = (int) graph.typeIds.get(nodeOid);
            HeapRecord nr = graph.records[nodeIdx];
            long[] nodeFields = graph.fieldValues(nodeOid);
            int itemSlot = graph.fieldIndex(nr, "item");
            int nextSlot = graph.fieldIndex(nr, "next");

            // idx counts every node visited, and entries are taken only from offset onward; the
            // label is the list index.
            if (idx >= offset) {
                long itemRef =
                        itemSlot >= 0 && itemSlot < nodeFields.length ? nodeFields[itemSlot] : 0;
                entries.add(
                        new ObjectSummary.SummaryEntry(
                                String.valueOf(idx), graph.describeValue(itemRef), 0, itemRef));
                if (entries.size() >= limit) break;
            }
            idx++;
            if (nextSlot >= 0 && nextSlot < nodeFields.length && nodeFields[nextSlot] != 0L) {
                nodeRef = nodeFields[nextSlot];
            } else {
                break;
            }
        }
        return new ObjectSummary(typeName, size, false, entries);
    }

    private static Optional<ObjectSummary> readArrayDequeContents(
            HeapGraph graph, HeapRecord record, long[] fields, String typeName, int offset, int limit) {
        // The deque is a circular buffer: "elements" is the array, "head" is the first used slot
        // and "tail" is the slot after the last one.
        int elemSlot = graph.fieldIndex(record, "elements");
        int headSlot = graph.fieldIndex(record, "head");
        int tailSlot = graph.fieldIndex(record, "tail");
        if (elemSlot < 0 || elemSlot >= fields.length || fields[elemSlot] == 0) {
            log.warn("collectArrayDequeContents: could not find 'elements' field for {}", typeName);
            return Optional.empty();
        }
        long elemArrId = graph.addressIndex.indexOf(fields[elemSlot]);
        if (elemArrId < 0) {
            log.warn("collectArrayDequeContents: elements array not found for {}", typeName);
            return Optional.empty();
        }
        long[] elements = graph.arrayElements(elemArrId);
        int arrLen = elements.length;
        // A missing head defaults to 0 and a missing tail to the array length, which treats the
        // whole array as filled from index 0.
        int head = headSlot >= 0 && headSlot < fields.length ? (int) fields[headSlot] : 0;
        int tail = tailSlot >= 0 && tailSlot < fields.length ? (int) fields[tailSlot] : arrLen;
        int size;
        // When the used run wraps past the end, the size counts both parts: array length 8, head 6
        // and tail 2 give 8 - 6 + 2 = 4, in slots 6, 7, 0 and 1.
        if (head <= tail) {
            size = tail - head;
        } else {
            size = arrLen - head + tail;
        }

        int end = Math.min(offset + limit, size);
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            // Logical index i maps to a physical slot modulo the array length; with head 6 and
            // length 8, i = 2 gives slot 0. The zero-length check avoids a modulo by zero.
            int idx = arrLen == 0 ? 0 : (head + i) % arrLen;
            long elem = elements[idx];
            entries.add(
                    new ObjectSummary.SummaryEntry(
                            String.valueOf(i), graph.describeValue(elem), 0, elem));
        }
        return Optional.of(new ObjectSummary(typeName, size, false, entries));
    }

    private static Optional<ObjectSummary> readHashMapContents(
            HeapGraph graph,
            HeapRecord record,
            long[] fields,
            String typeName,
            boolean concurrent,
            int offset,
            int limit) {
        // Visits buckets in table order and follows each bucket's chain through "next", so entries
        // are paged in storage order, not insertion order. The count is the "size" field (Hashtable's
        // "count", ConcurrentHashMap's "baseCount" plus its counterCells), or -1 if it is missing.
        int sizeSlot = graph.fieldIndex(record, "size");
        if (sizeSlot < 0) sizeSlot = graph.fieldIndex(record, concurrent ? "baseCount" : "count");
        int size = (sizeSlot >= 0 && sizeSlot < fields.length) ? (int) fields[sizeSlot] : -1;
        int cellsSlot = concurrent ? graph.fieldIndex(record, "counterCells") : -1;
        long cells = cellsSlot >= 0 && cellsSlot < fields.length && fields[cellsSlot] != 0
                ? graph.addressIndex.indexOf(fields[cellsSlot]) : -1;
        if (size >= 0 && cells > 0) {
            for (long cell : graph.arrayElements(cells)) {
                long dense = cell == 0 ? -1 : graph.addressIndex.indexOf(cell);
                if (dense > 0) size += graph.fieldValues(dense)[graph.fieldIndex(graph.records[(int) graph.typeIds.get(dense)], "value")];
            }
        }
        int tableSlot = graph.fieldIndex(record, "table");
        // An empty map has no table yet.
        if (tableSlot >= 0 && tableSlot < fields.length && fields[tableSlot] == 0) {
            return Optional.of(new ObjectSummary(typeName, size, true, List.of()));
        }
        if (tableSlot < 0 || tableSlot >= fields.length) {
            log.warn("collectHashMapContents: could not find 'table' field for {}", typeName);
            return Optional.empty();
        }
        long tableId = graph.addressIndex.indexOf(fields[tableSlot]);
        if (tableId < 0) {
            log.warn("collectHashMapContents: table array not found for {}", typeName);
            return Optional.empty();
        }
        long[] table = graph.arrayElements(tableId);
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        int idx = 0;
        // The label lets a full page stop both the bucket loop and the chain loop at once.
        outer:
        for (long headNode : table) {
            if (headNode == 0) continue;
            long curOid = graph.addressIndex.indexOf(headNode);
            // A negative id from addressIndex.indexOf ends the current chain and the walk moves to
            // the next bucket.
            while (curOid >= 0) {
                int nidx = (int) graph.typeIds.get(curOid);
                HeapRecord nodeRec = graph.records[nidx];
                long[] nf = graph.fieldValues(curOid);
                int keySlot = graph.fieldIndex(nodeRec, "key");
                // WeakHashMap entries are weak references to their key.
                if (keySlot < 0) keySlot = graph.fieldIndex(nodeRec, "referent");
                int valSlot = concurrent ? graph.fieldIndex(nodeRec, "val") : graph.fieldIndex(nodeRec, "value");
                int nextSlot = graph.fieldIndex(nodeRec, "next");
                long keyRef = keySlot >= 0 && keySlot < nf.length ? nf[keySlot] : 0;
                long valRef = valSlot >= 0 && valSlot < nf.length ? nf[valSlot] : 0;
                // idx counts entries across all buckets, so offset skips entries in the same table
                // order on every call.
                if (idx >= offset) {
                    entries.add(
                            new ObjectSummary.SummaryEntry(
                                    graph.describeValue(keyRef),
                                    graph.describeValue(valRef),
                                    keyRef,
                                    valRef));
                    if (entries.size() >= limit) break outer;
                }
                idx++;
                if (nextSlot >= 0 && nextSlot < nf.length && nf[nextSlot] != 0L) {
                    curOid = graph.addressIndex.indexOf(nf[nextSlot]);
                } else {
                    break;
                }
            }
        }
        return Optional.of(new ObjectSummary(typeName, size, true, entries));
    }

    /**
     * Keys and values are stored alternately in one table, key at an even index and value just
     * after it. The i + 1 bound makes sure both halves of a pair exist.
     */
    private static Optional<ObjectSummary> readIdentityHashMapContents(
            HeapGraph graph, HeapRecord record, long[] fields, String typeName, int offset, int limit) {
        int sizeSlot = graph.fieldIndex(record, "size");
        int size = (sizeSlot >= 0 && sizeSlot < fields.length) ? (int) fields[sizeSlot] : -1;
        int tableSlot = graph.fieldIndex(record, "table");
        if (tableSlot < 0 || tableSlot >= fields.length || fields[tableSlot] == 0) {
            log.warn("collectIdentityHashMapContents: could not find 'table' field for {}", typeName);
            return Optional.empty();
        }
        long tableId = graph.addressIndex.indexOf(fields[tableSlot]);
        if (tableId < 0) {
            log.warn("collectIdentityHashMapContents: table array not found for {}", typeName);
            return Optional.empty();
        }
        long[] table = graph.arrayElements(tableId);
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        int idx = 0;
        for (int i = 0; i + 1 < table.length; i += 2) {
            long keyRef = table[i];
            // A zero key marks an unused pair, which is skipped without advancing idx.
            if (keyRef == 0) continue;
            long valRef = table[i + 1];
            if (idx >= offset) {
                entries.add(
                        new ObjectSummary.SummaryEntry(
                                graph.describeValue(keyRef),
                                graph.describeValue(valRef),
                                keyRef,
                                valRef));
                if (entries.size() >= limit) break;
            }
            idx++;
        }
        return Optional.of(new ObjectSummary(typeName, size, true, entries));
    }

    /**
     * Reads the map in key order with an iterative in-order traversal. The stack holds raw
     * references that are resolved again when popped.
     */
    private static ObjectSummary readTreeMapContents(
            HeapGraph graph, HeapRecord record, long[] fields, String typeName, int offset, int limit) {
        int sizeSlot = graph.fieldIndex(record, "size");
        int size = (sizeSlot >= 0 && sizeSlot < fields.length) ? (int) fields[sizeSlot] : -1;
        int rootSlot = graph.fieldIndex(record, "root");
        if (rootSlot < 0 || rootSlot >= fields.length || fields[rootSlot] == 0) {
            // A missing or zero "root" means there is nothing to walk; the size field is still
            // reported.
            return new ObjectSummary(typeName, size, true, List.of());
        }
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        Deque<Long> stack = new ArrayDeque<>();
        long cur = fields[rootSlot];
        while (cur != 0 || !stack.isEmpty()) {
            // Pushes each node while going down its "left" links, so the smallest unvisited key
            // ends up on top of the stack.
            while (cur != 0) {
                long curOid = graph.addressIndex.indexOf(cur);
                // A reference that does not resolve ends this descent without being pushed.
                if (curOid < 0) break;
                int nidx = (int) graph.typeIds.get(curOid);
                HeapRecord nr = graph.records[nidx];
                long[] nf = graph.fieldValues(curOid);
                int leftSlot = graph.fieldIndex(nr, "left");
                stack.push(cur);
                cur = leftSlot >= 0 && leftSlot < nf.length ? nf[leftSlot] : 0;
            }
            // If the descent pushed nothing and the stack is empty, the traversal is over.
            if (stack.isEmpty()) break;
            long node = stack.pop();
            long curOid = graph.addressIndex.indexOf(node);
            // A popped node that no longer resolves is skipped, and the walk resumes from the
            // stack.
            if (curOid < 0) {
                cur = 0;
                continue;
            }
            int nidx = (int) graph.typeIds.get(curOid);
            HeapRecord nr = graph.records[nidx];
            long[] nf = graph.fieldValues(curOid);
            int keySlot = graph.fieldIndex(nr, "key");
            int valSlot = graph.fieldIndex(nr, "value");
            int rightSlot = graph.fieldIndex(nr, "right");
            long keyRef = keySlot >= 0 && keySlot < nf.length ? nf[keySlot] : 0;
            long valRef = valSlot >= 0 && valSlot < nf.length ? nf[valSlot] : 0;
            // Entries are gathered from the first key, including those before offset. Once the
            // size field is known, gathering stops after offset + limit entries: offset 10 and
            // limit 5 stop at 15 and keep entries 10 to 14.
            if (entries.size() >= offset + limit && size >= 0) break;
            entries.add(
                    new ObjectSummary.SummaryEntry(
                            graph.describeValue(keyRef),
                            graph.describeValue(valRef),
                            keyRef,
                            valRef));
            // After a node is emitted, the walk continues into its right subtree, which holds the
            // next larger keys.
            cur = rightSlot >= 0 && rightSlot < nf.length ? nf[rightSlot] : 0;
        }
        // an offset past the last entry yields an empty page
        int from = Math.min(offset, entries.size());
        // The end is clamped as well: 12 gathered entries with offset 10 and limit 5 give the page
        // 10 to 12.
        int to = Math.min(offset + limit, entries.size());
        // Without a size field, the count is the number of entries gathered by the full traversal.
        return new ObjectSummary(
                typeName, size >= 0 ? size : entries.size(), true, entries.subList(from, to));
    }

    /**
     * Tries the layouts in a fixed order: a backing array, then "e0" and "e1" element fields, then
     * a key/value "table", then a single "k0"/"v0" pair. The first layout found decides the
     * result.
     */
    private static Optional<ObjectSummary> readImmutableCollectionContents(
            HeapGraph graph, HeapRecord record, long[] fields, String typeName, int offset, int limit) {
        long backingArray = graph.backingArrayIndex(record, fields);
        if (backingArray >= 0 && typeName.endsWith("$SetN")) {
            // SetN is open-addressed: its array has empty slots, which are neither shown nor
            // counted.
            List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
            int count = 0;
            for (long elem : graph.arrayElements(backingArray)) {
                if (elem == 0) continue;
                if (count >= offset && entries.size() < limit)
                    entries.add(new ObjectSummary.SummaryEntry(String.valueOf(count), graph.describeValue(elem), 0, elem));
                count++;
            }
            return Optional.of(new ObjectSummary(typeName, count, false, entries));
        }
        if (backingArray >= 0) {
            // When a backing array exists, the whole read is a slice of it, labelled with the
            // collection's own type name.
            return Optional.of(readObjectArray(graph, backingArray, typeName, offset, limit));
        }

        List<Long> elementRefs = new ArrayList<>();
        // Every "e0" field present is counted, and an "e1" unless it holds null or the EMPTY
        // marker (a plain java.lang.Object) of a one-element List12 or Set12; the count is the
        // number of elements found.
        for (String name : new String[] {"e0", "e1"}) {
            int slot = graph.fieldIndex(record, name);
            if (slot >= 0 && slot < fields.length && (name.equals("e0") || !isEmptyMarker(graph, fields[slot]))) {
                elementRefs.add(fields[slot]);
            }
        }
        if (!elementRefs.isEmpty()) {
            int count = elementRefs.size();
            int end = Math.min(offset + limit, count);
            List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
            for (int i = offset; i < end; i++) {
                long elem = elementRefs.get(i);
                entries.add(
                        new ObjectSummary.SummaryEntry(
                                String.valueOf(i), graph.describeValue(elem), 0, elem));
            }
            return Optional.of(new ObjectSummary(typeName, count, false, entries));
        }

        // In this layout keys and values alternate in "table", a key at an even index and its value
        // after it. The table is open-addressed: a null key marks an empty slot.
        int tableSlot = graph.fieldIndex(record, "table");
        if (tableSlot >= 0 && tableSlot < fields.length && fields[tableSlot] != 0) {
            long tableId = graph.addressIndex.indexOf(fields[tableSlot]);
            if (tableId >= 0) {
                long[] table = graph.arrayElements(tableId);
                int sizeSlot = graph.fieldIndex(record, "size");
                // Without a "size" field, the count is half the table length; a table of 8 gives 4
                // pairs.
                int size =
                        sizeSlot >= 0 && sizeSlot < fields.length
                                ? (int) fields[sizeSlot]
                                : table.length / 2;
                List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
                // Empty slots are skipped, and found counts the pairs before offset.
                int found = 0;
                for (int keyIndex = 0; keyIndex + 1 < table.length && entries.size() < limit; keyIndex += 2) {
                    long keyRef = table[keyIndex];
                    long valRef = table[keyIndex + 1];
                    if (keyRef == 0 || found++ < offset) continue;
                    entries.add(
                            new ObjectSummary.SummaryEntry(
                                    graph.describeValue(keyRef),
                                    graph.describeValue(valRef),
                                    keyRef,
                                    valRef));
                }
                return Optional.of(new ObjectSummary(typeName, size, true, entries));
            }
        }

        // A single-pair map keeps its key and value in "k0" and "v0" and always reports a count of
        // 1.
        int k0Slot = graph.fieldIndex(record, "k0");
        int v0Slot = graph.fieldIndex(record, "v0");
        if (k0Slot >= 0 && v0Slot >= 0 && k0Slot < fields.length && v0Slot < fields.length) {
            long keyRef = fields[k0Slot];
            long valRef = fields[v0Slot];
            List<ObjectSummary.SummaryEntry> entries =
                    offset == 0
                            ? List.of(
                                    new ObjectSummary.SummaryEntry(
                                            graph.describeValue(keyRef),
                                            graph.describeValue(valRef),
                                            keyRef,
                                            valRef))
                            : List.of();
            return Optional.of(new ObjectSummary(typeName, 1, true, entries));
        }
        return Optional.empty();
    }

    /** True for null, an unknown reference, or a plain java.lang.Object such as ImmutableCollections.EMPTY. */
    private static boolean isEmptyMarker(HeapGraph graph, long ref) {
        long dense = ref == 0 ? -1 : graph.addressIndex.indexOf(ref);
        return dense <= 0 || "java.lang.Object".equals(graph.classNameAt(graph.typeIds.get(dense)));
    }

    /**
     * Passes no address map, so every value is shown as quoted, escaped text.
     */
    private static ObjectSummary readPlainProperties(
            HeapGraph graph, String typeName, Map<String, String> props, int offset, int limit) {
        return readProperties(graph, typeName, props, null, offset, limit);
    }

    /**
     * Pages through props in the map's own iteration order. The count is always the full number of
     * properties, not the page size.
     */
    private static ObjectSummary readProperties(
            HeapGraph graph,
            String typeName,
            Map<String, String> props,
            Map<String, Long> entryAddresses,
            int offset,
            int limit) {
        int totalSize = props.size();
        List<ObjectSummary.SummaryEntry> entries = new ArrayList<>();
        boolean withheld = ObjectFormatter.contentWithheld(graph);
        // Values are formatted as objects only when content is withheld and an address map was
        // supplied; otherwise they are plain quoted text.
        boolean resolvedEntries = withheld && entryAddresses != null;
        int idx = 0;
        for (Map.Entry<String, String> e : props.entrySet()) {
            // Entries before offset are skipped and only move idx forward.
            if (idx < offset) {
                idx++;
                continue;
            }
            if (entries.size() >= limit) break;
            String text;
            if (resolvedEntries) {
                // The key's recorded address is resolved to an object id. A missing address or an
                // unresolved one gives the fixed "(REDACTED)" text.
                Long valueAddress = entryAddresses.get(e.getKey());
                long resolved = valueAddress != null ? graph.addressIndex.indexOf(valueAddress) : -1L;
                if (resolved >= 0) {
                    // For keys that SensitiveDataRedactor.isSensitiveKey flags, formatObject
                    // receives null instead of the value text, so the text shown comes only from
                    // formatObject's own handling.
                    text =
                            graph.formatObject(
                                    "java.lang.String",
                                    resolved,
                                    SensitiveDataRedactor.isSensitiveKey(e.getKey())
                                            ? null
                                            : e.getValue());
                } else {
                    text = "(REDACTED)";
                }
            } else {
                text = "\"" + AddressFormatter.escape(e.getValue()) + "\"";
            }
            // Keys are always quoted and escaped. Both reference positions are 0, so property
            // entries carry no link to follow.
            entries.add(
                    new ObjectSummary.SummaryEntry(
                            "\"" + AddressFormatter.escape(e.getKey()) + "\"",
                            text,
                            0,
                            0));
            idx++;
        }
        // The map flag is true, so the key and value texts are shown as pairs.
        return new ObjectSummary(typeName, totalSize, true, entries);
    }
}
