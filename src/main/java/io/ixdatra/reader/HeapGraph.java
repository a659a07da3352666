/*
 * The object graph of one heap dump. HprofLoader fills the data fields in place; the query members
 * below answer the readers' questions from those fields, reading field values, array elements and
 * static fields back from the dump through offsets. Each concept has one name here, and callers use
 * it:
 *
 *   raw object ID <-> dense index   addressIndex (SortedLongArray: indexOf(raw), get(dense), size())
 *   dense index -> class index      typeIds.get(dense)
 *   class index -> HeapRecord       records
 *   class index <-> class object ID classRefs (SortedLongArray: get, indexOf)
 *   payload bytes per object        sizes.get(dense)
 *   identifier size                 identifierSize
 *   forward / reverse CSR           forward, reverse; offsets()/targets() .get(i)
 *   retained size / owner           retainedSizes, owners (nullable until computed; .get(dense))
 *   class index by name             findClassId(String)
 *   class and subclasses by name    classIdsByName(String)
 *   class name, dotted              classNameAt(long classIdx)
 *   name by string index            strings.stringAt(int), slash form
 *   instance field values           fieldValues(dense)
 *   field position by name          fieldIndex(HeapRecord, String)
 *   String object -> text           stringOf(dense), null for non-Strings
 *   String field -> text            stringField(dense, name)
 *   static fields (by class index)  fieldAddress, booleanField, intField
 *   object-array elements (raw IDs) arrayElements(dense), arrayElements(dense, off, n)
 *   primitive-array bytes           readBytes(dense), readBytes(dense, byteOff, len)
 *   element width of "[X"           ObjectFormatter.elementSize(String)
 *   thread-object roots             threadRoots (Map raw thread ID -> ClassRecord)
 *
 * Dense index 0 is a sentinel (raw ID 0); whole-heap loops run over 1 .. addressIndex.size() - 1.
 * Members the feature readers need on top of these live in the section at the end of the class.
 */
package io.ixdatra.reader;

import io.ixdatra.core.LongBitSet;
import io.ixdatra.core.MemoryCursor;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

/**
 * A loaded heap dump: the tables {@link HprofLoader} fills and the queries over them.
 * Set {@link #hprofPath} (and optionally {@link #cacheDir}) before loading.
 */
public final class HeapGraph implements Closeable {

    // ---- input ----
    /** Path of the dump. */
    String hprofPath;
    /** Registry key (LoadedDumps). */
    String key;
    /** Cache dir of the CSR files and the gzip member index; null disables caching. */
    Path cacheDir;

    // ---- filled by HprofLoader ----
    LoadStats stats;
    /** Gzip only: whether the decompressed length was known up front. */
    boolean hasDumpLength;
    /** Raw payload bytes per dense index (instance field bytes, array element bytes). */
    LongWordArray sizes;
    /** File offset of each object's ID, just after its sub-record tag. */
    LongWordArray offsets;
    /** Class index per node; -1 when the class is unknown. */
    AdaptiveLongArray typeIds;
    /** Objects rooted by thread-block, Java-frame and JNI-local roots. */
    LongBitSet visitedObjects;
    /** (rootType << 56) | dense index, rootType 2..10 as in HprofUtil.rangeStart. */
    SortedLongArray gcRoots;
    /** Sorted raw object IDs; the position is the dense index. */
    SortedLongArray addressIndex;
    /** Sorted raw class-object IDs; the position is the class index. */
    SortedLongArray classRefs;
    /** One decoder per class index. */
    HeapRecord[] records;
    /** CSR over all nodes; targets carry the edge flag in the top byte. */
    GraphBuilder.CsrPair forward, reverse;
    /** UTF8 records by ID. */
    StringTable strings;
    int identifierSize;
    HeapFormat format;
    int objectHeaderSize;
    boolean compressedRefs;
    /** Bytes of the (decompressed) dump. */
    long parsedLength;
    /** Dump time, epoch ms. */
    long heapTimestamp;
    /** Number of distinct class-loader IDs seen in class dumps. */
    int classLoaderIdCount;
    /** Number of GC-root sub-records. */
    long gcRootRecords;
    /** Raw thread object ID to its thread and stack-trace serials. */
    Map<Long, ClassRecord> threadRoots;
    /** Raw thread object ID to its thread-name string ID. */
    Map<Long, Long> threadNameIds;
    /** Frame ID to its STACK_FRAME record. */
    Map<Long, LoadedClass> stackFrames;
    Map<Integer, StackTraceRecord> stackTraces;
    /** Class serial to class-name string index, -1 in gaps. */
    int[] classNameIndexes;
    HeapBytes.SourceInfo sourceInfo;
    int gzMembers;
    GzipHeapSource.MemberIndex gzIndex;
    ExecutorService executor;

    // ---- analysis results, null until computed ----
    /** Retained bytes per dense index; 0 for garbage. */
    LongWordArray retainedSizes;
    /** Dense index of each object's immediate dominator; 0 when that is a GC root node, or for garbage. */
    LongWordArray owners;
    /** Objects reachable from the GC roots. */
    LongBitSet live;
    /** Total shallow bytes of the live objects, the base of every "% Live". */
    long liveBytes;
    /** Number of live objects. */
    long liveCount;
    /** Total shallow bytes of all objects, garbage included. */
    long totalBytes;
    /** Milliseconds the load and analysis took. */
    long loadMillis;
    /** Reference kinds (ReferenceTypes flags) left out of the dominator tree. */
    int excludeRefs;
    /**
     * Per class index, from the layout: the shallow size of an instance, the base offset of an
     * array class's arrays, or for java.lang.Class the size of a class object before its statics.
     */
    long[] classSizes;
    /** The ProGuard/R8 mapping applied to the names, or null. */
    String mappingPath;

    // ---- query-side state, built by finishLoad ----
    private HeapBytes source;
    private String[] classNames;
    /** Class index of each class's superclass, -1 for none (set by the loader). */
    int[] superIndexes;
    private final Map<String, Integer> classIndexByName = new HashMap<>();

    /** A graph to be loaded from {@code hprofPath}, with its caches under {@code cacheDir} (may be null). */
    HeapGraph(final String hprofPath, final Path cacheDir) {
        this.hprofPath = hprofPath;
        this.cacheDir = cacheDir;
    }

    /**
     * The dump, opened once for the queries (the loader closes its own source). Its release() is
     * a no-op, so the StringTable supplier may release it after each use.
     */
    synchronized HeapBytes stringSource() {
        if (source == null) {
            source = gzIndex != null ? GzipHeapSource.open(Path.of(hprofPath), gzIndex)
                    : HeapBytes.open(hprofPath, null);
        }
        return source;
    }

    /** Builds the class-name tables; called by the loader once the fields are set. */
    void finishLoad() {
        int n = records.length;
        classNames = new String[n];
        for (int i = 0; i < n; i++) {
            String name = records[i] == null ? null : strings.stringAt(records[i].nameIndex());
            classNames[i] = name == null ? "<unknown class 0x" + Long.toHexString(classRefs.get(i)) + ">"
                    : name.replace('/', '.');
            if (name != null) classIndexByName.putIfAbsent(name, i);
        }
    }

    @Override
    public synchronized void close() {
        if (source != null) source.close();
        source = null;
    }

    // ---- classes ----

    /** Class index of the class with this name (slash or dotted form), or -1. */
    long findClassId(final String name) {
        Integer idx = classIndexByName.get(name.replace('.', '/'));
        return idx == null ? -1 : idx;
    }

    /** Class indexes of every class with this name and of all their subclasses. */
    List<Integer> classIdsByName(final String name) {
        String dotted = name.replace('/', '.');
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < classNames.length; i++) {
            for (int c = i; c >= 0; c = superIndexes[c]) {
                if (classNames[c].equals(dotted)) {
                    out.add(i);
                    break;
                }
            }
        }
        return out;
    }

    /** Dotted class name of a class index ({@code java.lang.String}, {@code [C}, {@code [Ljava.lang.Object;}). */
    String classNameAt(final long classIndex) {
        return classIndex < 0 || classIndex >= classNames.length ? "<unknown>" : classNames[(int) classIndex];
    }

    // ---- instances ----

    /** Position of the named field in {@link #fieldValues}, leaf class first, or -1. */
    int fieldIndex(final HeapRecord rec, final String name) {
        if (rec == null) return -1;
        int[] names = rec.fieldNames();
        for (int i = 0; i < names.length; i++) {
            if (name.equals(strings.stringAt(names[i]))) return i;
        }
        return -1;
    }

    /**
     * Field values of an instance in {@link HeapRecord#fieldTypes()} order: primitives widened to
     * long, references as raw IDs. Empty for anything that is not an instance.
     */
    long[] fieldValues(final long dense) {
        HeapBytes src = stringSource();
        long off = objectOffset(src, dense, HprofUtil.INSTANCE_DUMP);
        long type = off < 0 ? -1 : typeIds.get(dense);
        if (type < 0 || records[(int) type] == null) return HprofUtil.EMPTY_LONGS;
        byte[] types = records[(int) type].fieldTypes();
        // id, serial (4), class id, byte length (4), then the values.
        MemoryCursor c = cursorAt(src, off + 2L * identifierSize + 8);
        long[] values = new long[types.length];
        for (int i = 0; i < types.length; i++) values[i] = HprofUtil.readValue(types[i], c);
        return values;
    }

    /** Text of a java.lang.String object, or null for anything else. */
    String stringOf(final long dense) {
        if (dense <= 0 || dense >= addressIndex.size() || !"java.lang.String".equals(classNameAt(typeIds.get(dense)))) {
            return null;
        }
        HeapRecord rec = records[(int) typeIds.get(dense)];
        long[] values = fieldValues(dense);
        int value = fieldIndex(rec, "value"), coder = fieldIndex(rec, "coder");
        long array = value < 0 || values[value] == 0 ? -1 : addressIndex.indexOf(values[value]);
        byte[] bytes = readBytes(array);
        if (bytes == null) return null;
        // JDK 8 keeps a char[], dumped big-endian; later JDKs keep a byte[], Latin-1 (coder 0) or
        // UTF-16 in the byte order of the JVM, little-endian on the usual platforms (coder 1).
        if ("[C".equals(classNameAt(typeIds.get(array)))) return new String(bytes, StandardCharsets.UTF_16BE);
        return new String(bytes, coder >= 0 && values[coder] != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    /** Text of the String that field {@code name} of an instance refers to, or null. */
    String stringField(final long dense, final String name) {
        if (dense <= 0 || dense >= addressIndex.size()) return null;
        long type = typeIds.get(dense);
        return RecordFieldReader.readString(this, type < 0 ? null : records[(int) type], fieldValues(dense), name);
    }

    // ---- arrays ----

    /** Raw element IDs of an object array; empty for anything else. */
    long[] arrayElements(final long dense) {
        return arrayElements(dense, 0, Integer.MAX_VALUE);
    }

    /** Up to {@code n} raw element IDs of an object array from element {@code off}. */
    long[] arrayElements(final long dense, final int off, final int n) {
        HeapBytes src = stringSource();
        long pos = objectOffset(src, dense, HprofUtil.OBJ_ARRAY_DUMP);
        if (pos < 0) return HprofUtil.EMPTY_LONGS;
        // id, serial (4), length (4), class id, then the elements.
        int length = src.getInt(pos + identifierSize + 4);
        int count = (int) Math.max(0, Math.min(n, (long) length - off));
        if (count == 0) return HprofUtil.EMPTY_LONGS;
        return cursorAt(src, pos + 2L * identifierSize + 8 + (long) off * identifierSize).readPointers(count);
    }

    /** All bytes of a primitive array (big-endian elements), or null for anything else. */
    byte[] readBytes(final long dense) {
        return readBytes(dense, 0, Integer.MAX_VALUE);
    }

    /** Up to {@code len} bytes of a primitive array's payload from byte {@code byteOff}; null if not one. */
    byte[] readBytes(final long dense, final long byteOff, final int len) {
        HeapBytes src = stringSource();
        long pos = objectOffset(src, dense, HprofUtil.PRIM_ARRAY_DUMP);
        if (pos < 0) return null;
        int count = (int) Math.max(0, Math.min(len, sizes.get(dense) - byteOff));
        byte[] out = new byte[count];
        // id, serial (4), length (4), element type (1), then the payload.
        if (count > 0) src.copyTo(pos + identifierSize + 9 + byteOff, out, 0, count);
        return out;
    }

    // ---- static fields (class index from findClassId) ----

    /** Raw ID held by a static reference field, 0 if absent or null. */
    long fieldAddress(final long classIndex, final String name) {
        return staticValue(classIndex, name);
    }

    boolean booleanField(final long classIndex, final String name) {
        return staticValue(classIndex, name) != 0;
    }

    int intField(final long classIndex, final String name) {
        return (int) staticValue(classIndex, name);
    }

    /** Reads a static field's value from the class dump, 0 when the class or field is absent. */
    private long staticValue(final long classIndex, final String name) {
        for (StaticField f : staticFields(classIndex)) if (name.equals(f.name())) return f.value();
        return 0;
    }

    // ---- analysis ----

    /** Shallow size in bytes of an object under the dump's layout; 0 for anything else. */
    long shallowSize(final long dense) {
        if (dense <= 0 || dense >= addressIndex.size()) return 0;
        long type = typeIds.get(dense);
        HeapRecord rec = type < 0 ? null : records[(int) type];
        if (rec == null) return HeapFormat.align(format.arrayBase(identifierSize, 1) + sizes.get(dense), HeapFormat.ALIGNMENT);
        long base = classSizes[(int) type];
        long body = switch (rec.getKind()) {
            case 0 -> 0;
            case 1 -> sizes.get(dense);
            // object arrays: the loader counts identifier-size elements
            case 2 -> sizes.get(dense) / identifierSize * format.referenceSize(identifierSize);
            default -> {
                long described = classRefs.indexOf(addressIndex.get(dense));
                HeapRecord c = described < 0 ? null : records[(int) described];
                yield c == null ? 0 : (long) c.staticRefCount * format.referenceSize(identifierSize) + c.staticPrimBytes;
            }
        };
        return HeapFormat.align(base + body, HeapFormat.ALIGNMENT);
    }

    /** Whether the object is reachable from the GC roots; every object until the analysis has run. */
    boolean isLive(final long dense) {
        return live == null || live.get(dense);
    }

    /** Rebuilds the class-name tables after a mapping renamed classes. */
    void renameClasses() {
        classIndexByName.clear();
        finishLoad();
    }

    /** Frees the off-heap tables (heap_dump__close, a failed load) and closes the source. */
    void release() {
        for (EdgeArray a : new EdgeArray[] {sizes, offsets, typeIds, gcRoots, addressIndex, classRefs, retainedSizes, owners,
                forward == null ? null : forward.offsets(), forward == null ? null : forward.targets(),
                reverse == null ? null : reverse.offsets(), reverse == null ? null : reverse.targets()}) {
            if (a != null) a.close();
        }
        for (Closeable c : new Closeable[] {visitedObjects, live, strings}) {
            try {
                if (c != null) c.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        close();
    }

    /**
     * Dense index of an objectId argument: hex with or without 0x, an "@label" suffix dropped; with
     * {@code decimal}, digits without 0x are read as a decimal ID. Unknown IDs are refused.
     */
    long objectIndex(final String objectId, final boolean decimal) {
        String id = objectId.strip();
        if (id.indexOf('@') >= 0) id = id.substring(0, id.indexOf('@'));
        boolean hex = id.startsWith("0x") || id.startsWith("0X") || !decimal || !id.chars().allMatch(Character::isDigit);
        long raw;
        try {
            raw = Long.parseUnsignedLong(hex && id.length() > 1 && (id.charAt(1) | 0x20) == 'x' ? id.substring(2) : id, hex ? 16 : 10);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("objectId is not a hex object ID: " + objectId);
        }
        long dense = raw == 0 ? -1 : addressIndex.indexOf(raw);
        if (dense <= 0) throw new IllegalArgumentException("No object 0x" + Long.toHexString(raw) + " in " + key);
        return dense;
    }

    // ---- helpers ----

    /** Offset of the object's ID when its sub-record has the given tag, else -1. */
    private long objectOffset(final HeapBytes src, final long dense, final byte tag) {
        if (dense <= 0 || dense >= addressIndex.size()) return -1;
        long off = offsets.get(dense);
        return off > 0 && src.getByte(off - 1) == tag ? off : -1;
    }

    private MemoryCursor cursorAt(final HeapBytes src, final long position) {
        MemoryCursor c = new MemoryCursor(src);
        c.setPointerSize(identifierSize);
        c.setPosition(position);
        return c;
    }

    // ---- queries of the feature readers ----

    /** Deepest nesting readContents follows through wrappers, sets and builders. */
    private static final int MAX_CONTENT_DEPTH = 16;

    /** Output settings: primitive values, and with them string content, stay withheld unless set. */
    boolean revealContent, revealStrings;
    /** Label of this dump when several are loaded, shown as "@label" after its addresses; else null. */
    String label;

    /** The registry key of this dump. */
    public String key() {
        return key;
    }

    /** "@label" when this dump has a label, else "". */
    String addressSuffix() {
        return label == null ? "" : "@" + label;
    }

    /** One-line rendering of the object a raw reference points to ("null" for 0). */
    String describeValue(final long raw) {
        return ObjectFormatter.describeReference(this, raw);
    }

    /** A page of a (nested) object's contents; empty past MAX_CONTENT_DEPTH levels of nesting. */
    Optional<ObjectSummary> readContents(final long dense, final int offset, final int limit,
            final int depth) {
        return depth > MAX_CONTENT_DEPTH ? Optional.empty()
                : HeapCollectionReader.readObjectContents(this, dense, offset, limit, depth);
    }

    /** Shape summary of a String or string builder (with a format hint when text is given) and its address. */
    String formatObject(final String typeName, final long dense, final String text) {
        return ObjectFormatter.describeStringBackingWithFormat(this, typeName, dense, text)
                + " @ 0x" + Long.toHexString(addressIndex.get(dense)) + addressSuffix();
    }

    /** Dense index of a list's backing array (elementData, array, a or elements), or -1. */
    long backingArrayIndex(final HeapRecord rec, final long[] fields) {
        for (String name : new String[] {"elementData", "array", "a", "elements"}) {
            int f = fieldIndex(rec, name);
            long dense = f < 0 || f >= fields.length || fields[f] == 0 ? -1 : addressIndex.indexOf(fields[f]);
            if (dense > 0) return dense;
        }
        return -1;
    }

    /** "<class> @ 0x<raw ID>" of an object, with the dump's @label. */
    String objectLabel(final long raw) {
        return TypeNameFormatter.nameOfObject(this, addressIndex.indexOf(raw)) + " @ 0x" + Long.toHexString(raw) + addressSuffix();
    }

    /** "dotted.ClassName @ 0x<class object ID>" of a class index, arrays in source form (byte[]). */
    String classLabel(final long classIndex) {
        long id = classIndex < 0 || classIndex >= classRefs.size() ? 0 : classRefs.get(classIndex);
        return TypeNameFormatter.typeName(classNameAt(classIndex)) + " @ 0x" + Long.toHexString(id) + addressSuffix();
    }

    /** Dense indexes of the instances of exactly this class (slash or dotted name). */
    List<Long> instancesOf(final String name) {
        long cls = findClassId(name);
        List<Long> out = new ArrayList<>();
        for (long i = 1, n = addressIndex.size(); cls >= 0 && i < n; i++) {
            if (typeIds.get(i) == cls) out.add(i);
        }
        return out;
    }

    /**
     * Raw element references of the array, list or set a raw reference points to, read through
     * the content readers; empty for 0 or an unreadable object.
     */
    long[] elementRefs(final long raw) {
        long dense = raw == 0 ? -1 : addressIndex.indexOf(raw);
        if (dense <= 0) return HprofUtil.EMPTY_LONGS;
        // Sequences carry an element in valueRef, sets in keyRef.
        return readContents(dense, 0, Integer.MAX_VALUE, 0).map(s -> s.entries().stream()
                .mapToLong(e -> e.valueRef() != 0 ? e.valueRef() : e.keyRef()).filter(r -> r != 0).toArray())
                .orElse(HprofUtil.EMPTY_LONGS);
    }

    // ---- static fields (object tools) ----

    /** One static field of a class: its name, HPROF basic type and value (a raw ID for references). */
    record StaticField(String name, byte type, long value) {}

    /** The static fields of a class index in dump order; empty when the class dump is absent. */
    List<StaticField> staticFields(final long classIndex) {
        if (classIndex < 0 || classIndex >= classRefs.size()) return List.of();
        HeapBytes src = stringSource();
        long pos = objectOffset(src, addressIndex.indexOf(classRefs.get(classIndex)), HprofUtil.CLASS_DUMP);
        if (pos < 0) return List.of();
        // id, serial (4), super, loader, signers, domain, two reserved ids, instance size (4).
        MemoryCursor c = cursorAt(src, pos + 7L * identifierSize + 8);
        int constants = c.readUnsignedShort();
        for (int i = 0; i < constants; i++) {
            c.advance(2);
            HprofUtil.skipValue(c.readByte(), c);
        }
        int statics = c.readUnsignedShort();
        List<StaticField> out = new ArrayList<>(statics);
        for (int i = 0; i < statics; i++) {
            long nameId = c.readPointer();
            byte type = c.readByte();
            out.add(new StaticField(strings.getByAddress(nameId), type, HprofUtil.readValue(type, c)));
        }
        return out;
    }

    // ---- class tools ----

    /**
     * Whether the dump shows the Valhalla value-flattening pattern (status
     * DETECTED_IMPLEMENTATION_HEURISTIC): eight-byte IDs, of which only instance records (the
     * flattened values) have unaligned ones.
     */
    boolean valueFlattening() {
        return identifierSize == 8 && stats.unalignedInstances.sum() > 0
                && stats.unalignedClassDumps.sum() + stats.unalignedObjArrays.sum() + stats.unalignedPrimArrays.sum() == 0;
    }

    // ---- end of feature-reader queries ----
}
