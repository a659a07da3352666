/*
 * Reads JDK settings back out of a heap graph. Each reader finds a class, reads the address in one
 * of its static fields, maps that address to an object index through addressIndex, and decodes the
 * object with MapReader or RecordFieldReader. The two map readers throw RuntimeException when the
 * field holds 0 or the object is absent, while the locale and time zone readers return null in
 * those cases. The int readers wrap whatever intField returns in OptionalInt.of, so they never
 * return an empty OptionalInt.
 */
package io.ixdatra.reader;

import java.util.Map;
import java.util.OptionalInt;

/**
 * Extracts well-known JVM facts from a heap graph.
 */
final class JvmFacts {

    private JvmFacts() {
    }

    static Map<String, String> readSystemProperties(HeapGraph graph) {
        return readSystemProperties(graph, null);
    }

    /** As above, filling {@code offsets} (when not null) with each key's raw value reference. */
    static Map<String, String> readSystemProperties(HeapGraph graph, Map<String, Long> offsets) {
        long systemClass = graph.findClassId("java/lang/System");
        long propsAddr = graph.fieldAddress(systemClass, "props");
        if (propsAddr == 0) {
            throw new RuntimeException("java/lang/System props static field not found or is null");
        }
        // A negative index means the address is not among the graph's objects.
        long propsObjIdx = graph.addressIndex.indexOf(propsAddr);
        if (propsObjIdx < 0) {
            throw new RuntimeException("java/lang/System props object not found: 0x" + Long.toHexString(propsAddr));
        }
        return MapReader.readMapWithOffsets(graph, propsObjIdx, offsets);
    }

    /** Fills {@code offsets} (when not null) with each name's raw value reference. */
    static Map<String, String> readEnvironment(HeapGraph graph, Map<String, Long> offsets) {
        long envClass = graph.findClassId("java/lang/ProcessEnvironment");
        long envAddr = graph.fieldAddress(envClass, "theEnvironment");
        if (envAddr == 0) {
            // Falls back to the second field only when the first holds 0.
            envAddr = graph.fieldAddress(envClass, "theUnmodifiableEnvironment");
        }
        if (envAddr == 0) {
            throw new RuntimeException("java/lang/ProcessEnvironment map field not found or is null");
        }
        long envObjIdx = graph.addressIndex.indexOf(envAddr);
        if (envObjIdx < 0) {
            throw new RuntimeException("java/lang/ProcessEnvironment map object not found: 0x" + Long.toHexString(envAddr));
        }
        return MapReader.readWrappedMapWithOffsets(graph, envObjIdx, offsets);
    }

    static String readDefaultLocale(HeapGraph graph) {
        long localeClass = graph.findClassId("java/util/Locale");
        long defaultLocaleAddr = graph.fieldAddress(localeClass, "defaultLocale");
        if (defaultLocaleAddr == 0) {
            return null;
        }
        long objIdx = graph.addressIndex.indexOf(defaultLocaleAddr);
        if (objIdx < 0) {
            return null;
        }
        // typeIds gives the object's class index, which selects the field layout in
        // records.
        HeapRecord record = graph.records[(int) graph.typeIds.get(objIdx)];
        long[] objectData = graph.fieldValues(objIdx);
        // A Locale keeps its parts in a BaseLocale (field baseLocale), which calls the country
        // "region".
        long base = graph.addressIndex.indexOf(RecordFieldReader.readRef(graph, record, objectData, "baseLocale"));
        if (base > 0) {
            record = graph.records[(int) graph.typeIds.get(base)];
            objectData = graph.fieldValues(base);
        }
        String language = RecordFieldReader.readString(graph, record, objectData, "language");
        String country = RecordFieldReader.readString(graph, record, objectData, base > 0 ? "region" : "country");
        String script = RecordFieldReader.readString(graph, record, objectData, "script");
        String variant = RecordFieldReader.readString(graph, record, objectData, "variant");
        // Builds language, then _country, _variant and #script, skipping parts that are null or
        // empty. Example: en, US, no variant and script Latn give en_US#Latn; a null language with
        // country US gives _US.
        StringBuilder locale = new StringBuilder();
        if (language != null) {
            locale.append(language);
        }
        if (country != null && !country.isEmpty()) {
            locale.append('_').append(country);
        }
        if (variant != null && !variant.isEmpty()) {
            locale.append('_').append(variant);
        }
        if (script != null && !script.isEmpty()) {
            locale.append('#').append(script);
        }
        // Returns null instead of an empty string when every part is missing or empty.
        return locale.isEmpty() ? null : locale.toString();
    }

    static String readDefaultTimeZone(HeapGraph graph) {
        long timeZoneClass = graph.findClassId("java/util/TimeZone");
        long defaultTimeZoneAddr = graph.fieldAddress(timeZoneClass, "defaultTimeZone");
        if (defaultTimeZoneAddr == 0) {
            return null;
        }
        long objIdx = graph.addressIndex.indexOf(defaultTimeZoneAddr);
        if (objIdx < 0) {
            return null;
        }
        HeapRecord record = graph.records[(int) graph.typeIds.get(objIdx)];
        // The result is the ID field of the time zone object.
        return RecordFieldReader.readString(graph, record, graph.fieldValues(objIdx), "ID");
    }

    static boolean readCompactStrings(HeapGraph graph) {
        long stringClass = graph.findClassId("java/lang/String");
        return graph.booleanField(stringClass, "COMPACT_STRINGS");
    }

    static OptionalInt readIntegerCacheHigh(HeapGraph graph) {
        long integerCacheClass = graph.findClassId("java/lang/Integer$IntegerCache");
        return OptionalInt.of(graph.intField(integerCacheClass, "high"));
    }

    static OptionalInt readPageSize(HeapGraph graph) {
        long bitsClass = graph.findClassId("java/nio/Bits");
        return OptionalInt.of(graph.intField(bitsClass, "PAGE_SIZE"));
    }
}
