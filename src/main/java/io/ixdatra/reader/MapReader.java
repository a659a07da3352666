/*
 * Extracts string-to-string entries from hash map objects in the heap by resolving a table array
 * and walking each bucket's chain of entry objects through their next references.
 * readMapWithOffsets either follows a map field to an inner object whose entries use key/val, or
 * reads the object's own table whose entries use key/value. readWrappedMapWithOffsets follows an
 * optional m field, accepts either value field name, and falls back through stringValue for keys
 * and values that are not plain strings. Results are TreeMaps, and a non-null offsets map collects
 * each key's unresolved value reference.
 */
package io.ixdatra.reader;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads string-to-string maps out of the heap by walking the {@code table}
 * bucket arrays of key/value/next node records. The node walkers are
 * shared between the entry points.
 *
 * <p>The {@code WithOffsets} variants additionally record, per key, the
 * raw value reference of the entry.
 */
final class MapReader {
    private MapReader() {}

    /** @return the map's string keys to string values; empty for non-string maps or a negative address */
    static Map<String, String> readMap(HeapGraph graph, long address) {
        return readMapWithOffsets(graph, address, null);
    }

    /** As {@link #readMap}, also filling {@code offsets} with key to raw value reference. */
    static Map<String, String> readMapWithOffsets(HeapGraph graph, long address, Map<String, Long> offsets) {
        // A TreeMap returns keys in sorted order, independent of bucket layout.
        TreeMap<String, String> out = new TreeMap<>();
        if (address < 0) return out;
        HeapRecord rec = graph.records[(int) graph.typeIds.get(address)];
        long[] f = graph.fieldValues(address);

        // A map field that resolves takes priority: the inner object's table is read and the outer
        // table is never consulted, even if the inner read finds nothing.
        int mapIdx = graph.fieldIndex(rec, "map");
        if (mapIdx >= 0 && mapIdx < f.length && f[mapIdx] != 0) {
            long mapAddr = graph.addressIndex.indexOf(f[mapIdx]);
            if (mapAddr >= 0) {
                fillFromTableWithOffsets(graph, mapAddr, out, offsets);
                return out;
            }
        }
        // Without a usable map field, the object's own table is walked, and its entries name their
        // value field value rather than val.
        int tableIdx = graph.fieldIndex(rec, "table");
        if (tableIdx >= 0 && tableIdx < f.length && f[tableIdx] != 0) {
            long tableAddr = graph.addressIndex.indexOf(f[tableIdx]);
            if (tableAddr >= 0) fillFromBucketsWithOffsets(graph, tableAddr, out, offsets);
        }
        return out;
    }

    static void fillFromTable(HeapGraph graph, long mapAddr, Map<String, String> out) {
        fillFromTableWithOffsets(graph, mapAddr, out, null);
    }

    /**
     * Reads the table field of the object at mapAddr; a missing, zero or unresolvable table leaves
     * out unchanged. Entries must name their value field val.
     */
    static void fillFromTableWithOffsets(HeapGraph graph, long mapAddr, Map<String, String> out, Map<String, Long> offsets) {
        HeapRecord rec = graph.records[(int) graph.typeIds.get(mapAddr)];
        long[] f = graph.fieldValues(mapAddr);
        int tableIdx = graph.fieldIndex(rec, "table");
        if (tableIdx < 0 || tableIdx >= f.length || f[tableIdx] == 0) return;
        long tableAddr = graph.addressIndex.indexOf(f[tableIdx]);
        if (tableAddr < 0) return;
        long[] buckets = graph.arrayElements(tableAddr);
        // Zero buckets are empty, and each non-zero bucket starts a chain of entry objects.
        for (long b : buckets) {
            if (b == 0) continue;
            long cur = graph.addressIndex.indexOf(b);
            while (cur >= 0) {
                // Field indices are looked up for each entry from that entry's own record.
                HeapRecord er = graph.records[(int) graph.typeIds.get(cur)];
                long[] ef = graph.fieldValues(cur);
                int kIdx = graph.fieldIndex(er, "key");
                int vIdx = graph.fieldIndex(er, "val");
                int nIdx = graph.fieldIndex(er, "next");
                String key = null, val = null;
                if (kIdx >= 0 && vIdx >= 0 && kIdx < ef.length && vIdx < ef.length) {
                    // An entry is kept only when both key and value are non-zero references that
                    // resolve to objects stringOf turns into strings. Other entries are skipped,
                    // but their next link is still followed.
                    if (ef[kIdx] != 0 && ef[vIdx] != 0) {
                        long keyAddr = graph.addressIndex.indexOf(ef[kIdx]);
                        long valAddr = graph.addressIndex.indexOf(ef[vIdx]);
                        key = keyAddr >= 0 ? graph.stringOf(keyAddr) : null;
                        val = valAddr >= 0 ? graph.stringOf(valAddr) : null;
                    }
                }
                if (key != null && val != null) {
                    // A later entry with an equal key replaces the earlier one in both out and
                    // offsets.
                    out.put(key, val);
                    // The reference is stored as read from the field, before resolution.
                    if (offsets != null) offsets.put(key, ef[vIdx]);
                }
                // The chain ends at a missing or zero next field; the while test also ends it when
                // next does not resolve.
                if (nIdx < 0 || nIdx >= ef.length || ef[nIdx] == 0) break;
                cur = graph.addressIndex.indexOf(ef[nIdx]);
            }
        }
    }

    static void fillFromBuckets(HeapGraph graph, long tableAddr, Map<String, String> out) {
        fillFromBucketsWithOffsets(graph, tableAddr, out, null);
    }

    /**
     * Performs the same walk as fillFromTableWithOffsets, but starts from the table array itself
     * and reads values from a field named value.
     */
    static void fillFromBucketsWithOffsets(HeapGraph graph, long tableAddr, Map<String, String> out, Map<String, Long> offsets) {
        long[] buckets = graph.arrayElements(tableAddr);
        for (long b : buckets) {
            if (b == 0) continue;
            long cur = graph.addressIndex.indexOf(b);
            while (cur >= 0) {
                HeapRecord er = graph.records[(int) graph.typeIds.get(cur)];
                long[] ef = graph.fieldValues(cur);
                int kIdx = graph.fieldIndex(er, "key");
                int vIdx = graph.fieldIndex(er, "value");
                int nIdx = graph.fieldIndex(er, "next");
                String key = null, val = null;
                if (kIdx >= 0 && vIdx >= 0 && kIdx < ef.length && vIdx < ef.length) {
                    if (ef[kIdx] != 0 && ef[vIdx] != 0) {
                        long keyAddr = graph.addressIndex.indexOf(ef[kIdx]);
                        long valAddr = graph.addressIndex.indexOf(ef[vIdx]);
                        key = keyAddr >= 0 ? graph.stringOf(keyAddr) : null;
                        val = valAddr >= 0 ? graph.stringOf(valAddr) : null;
                    }
                }
                if (key != null && val != null) {
                    out.put(key, val);
                    if (offsets != null) offsets.put(key, ef[vIdx]);
                }
                if (nIdx < 0 || nIdx >= ef.length || ef[nIdx] == 0) break;
                cur = graph.addressIndex.indexOf(ef[nIdx]);
            }
        }
    }

    /** @return the string entries of a map, reached through its {@code m} field when it has one */
    static Map<String, String> readWrappedMap(HeapGraph graph, long address) {
        return readWrappedMapWithOffsets(graph, address, null);
    }

    static Map<String, String> readWrappedMapWithOffsets(HeapGraph graph, long address, Map<String, Long> offsets) {
        TreeMap<String, String> out = new TreeMap<>();
        HeapRecord rec = graph.records[(int) graph.typeIds.get(address)];
        long[] f = graph.fieldValues(address);
        // When the m field resolves, the record and fields are switched to the inner object so the
        // table lookup below reads it; otherwise the outer object's own table is used.
        int mIdx = graph.fieldIndex(rec, "m");
        if (mIdx >= 0 && mIdx < f.length && f[mIdx] != 0) {
            long inner = graph.addressIndex.indexOf(f[mIdx]);
            if (inner >= 0) {
                rec = graph.records[(int) graph.typeIds.get(inner)];
                f = graph.fieldValues(inner);
            }
        }
        int tableIdx = graph.fieldIndex(rec, "table");
        if (tableIdx < 0 || tableIdx >= f.length || f[tableIdx] == 0) return out;
        long tableAddr = graph.addressIndex.indexOf(f[tableIdx]);
        if (tableAddr < 0) return out;
        long[] buckets = graph.arrayElements(tableAddr);
        for (long b : buckets) {
            if (b == 0) continue;
            long cur = graph.addressIndex.indexOf(b);
            while (cur >= 0) {
                HeapRecord er = graph.records[(int) graph.typeIds.get(cur)];
                long[] ef = graph.fieldValues(cur);
                int kIdx = graph.fieldIndex(er, "key");
                int vIdx = graph.fieldIndex(er, "val");
                // Entries may name their value field val or value, and val is tried first.
                if (vIdx < 0) vIdx = graph.fieldIndex(er, "value");
                int nIdx = graph.fieldIndex(er, "next");
                String key = null, val = null;
                if (kIdx >= 0 && vIdx >= 0 && kIdx < ef.length && vIdx < ef.length) {
                    if (ef[kIdx] != 0 && ef[vIdx] != 0) {
                        long keyAddr = graph.addressIndex.indexOf(ef[kIdx]);
                        long valAddr = graph.addressIndex.indexOf(ef[vIdx]);
                        // stringValue lets keys and values that are not plain strings still be
                        // read.
                        key = stringValue(graph, keyAddr);
                        val = stringValue(graph, valAddr);
                    }
                }
                if (key != null && val != null) {
                    out.put(key, val);
                    if (offsets != null) offsets.put(key, ef[vIdx]);
                }
                if (nIdx < 0 || nIdx >= ef.length || ef[nIdx] == 0) break;
                cur = graph.addressIndex.indexOf(ef[nIdx]);
            }
        }
        return out;
    }

    /** Direct string value, else the string behind a {@code str} field, else a {@code bytes} field decoded as Latin-1. */
    private static String stringValue(HeapGraph graph, long address) {
        // A negative address means the reference did not resolve; it yields null, which makes the
        // caller skip the entry.
        if (address < 0) return null;
        String direct = graph.stringOf(address);
        if (direct != null) return direct;
        HeapRecord rec = graph.records[(int) graph.typeIds.get(address)];
        long[] f = graph.fieldValues(address);
        int strIdx = graph.fieldIndex(rec, "str");
        if (strIdx >= 0 && strIdx < f.length && f[strIdx] != 0) {
            long arr = graph.addressIndex.indexOf(f[strIdx]);
            // Once the str field resolves, stringOf's result is returned even if it is null, so
            // the bytes field is not tried.
            if (arr >= 0) return graph.stringOf(arr);
        }
        int bytesIdx = graph.fieldIndex(rec, "bytes");
        if (bytesIdx >= 0 && bytesIdx < f.length && f[bytesIdx] != 0) {
            long bytesAddr = graph.addressIndex.indexOf(f[bytesIdx]);
            if (bytesAddr >= 0) {
                byte[] raw = graph.readBytes(bytesAddr);
                // Each byte becomes one char under ISO-8859-1; a null or empty array falls through
                // to null.
                if (raw != null && raw.length > 0) return new String(raw, StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
