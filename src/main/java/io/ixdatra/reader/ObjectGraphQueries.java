/*
 * The object-navigation queries of the heap-dump tools: one object's detail (fields, outbound
 * references and context), its logical contents, the shortest path to it from a GC root, its node
 * in the dominator tree, and its direct referrers. Each takes the objectId argument as the tools
 * receive it and returns records that the handlers render; rows about other objects are
 * HeapSnapshot.FieldValue entries (field or slot label, edge type, object label, raw ID, shallow
 * and retained size). Edge labels name the field, static field or [index] that holds the target,
 * or a bracketed label for the edges no Java field carries.
 */
package io.ixdatra.reader;

import io.ixdatra.core.SensitiveDataRedactor;
import io.ixdatra.reader.HeapSnapshot.FieldValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.StringJoiner;

/**
 * Object detail, contents, GC root path, dominator tree node and inbound references of one dump.
 */
public final class ObjectGraphQueries {

    /** Root type names by root range (2..10), as heap_dump__get_gc_roots names its groups. */
    static final String[] ROOT_TYPES = {null, "top", "unknown", "jni_global", "jni_local", "java_frame",
            "native_stack", "sticky_class", "thread_block", "monitor_used", "thread_obj"};
    /** Edge kinds skipped when the caller names none: weak, soft, phantom and finalizer referents. */
    private static final int NON_STRONG = 0x1E;
    /** Label of the dominator tree's root, the synthetic node above every GC root. */
    private static final String TREE_ROOT = "<root> (all GC roots)";

    private ObjectGraphQueries() {}

    /**
     * One object's detail: the (redacted) snapshot with one page of outbound references, the
     * Type column of each field (the class label of a referenced object, else the type), its
     * label, kind (instance, array or class_object, whose fields are its static fields), class
     * label, Value line (null when none), whether it is a flattened Valhalla value, the total
     * of outbound references, the strong path from a GC root, the immediate dominator (null
     * before the analysis) and the inbound reference counts by edge type.
     */
    public record Detail(HeapSnapshot snapshot, List<String> fieldTypes, String label, String kind, String classLabel,
            String value, boolean flattened, long referenceCount, RootPath rootPath,
            FieldValue dominator, Map<String, Long> inbound) {}

    /** Paged logical contents of an object; summary is null when no renderer reads its type. */
    public record Contents(String label, ObjectSummary summary) {}

    /**
     * The shortest path from a GC root to an object: the root node first, then each object
     * with the field that holds the next one; empty when no root reaches the object.
     */
    public record RootPath(String label, String excluded, List<FieldValue> steps) {}

    /** A dominator-tree node, its immediate dominator (null for the root) and a page of its children. */
    public record Node(FieldValue node, FieldValue dominator, long childCount, List<FieldValue> children) {}

    /** A page of an object's direct referrers, by retained size. */
    public record Referrers(String label, long total, List<FieldValue> rows) {}

    // ---- the five queries ----

    /** Detail of the object with this ID, its outbound references paged by offset and limit. */
    public static Detail detail(final HeapGraph g, final String objectId, final int offset, final int limit) {
        long dense = g.objectIndex(objectId, false);
        long raw = g.addressIndex.get(dense);
        long type = g.typeIds.get(dense);
        String cn = g.classNameAt(type);
        HeapRecord rec = type < 0 ? null : g.records[(int) type];
        byte kind = rec == null ? 0 : rec.getKind();
        long classIndex = kind == 3 ? g.classRefs.indexOf(raw) : type;
        boolean withheld = isStringLike(cn) && ObjectFormatter.contentWithheld(g);

        List<FieldValue> fields = new ArrayList<>();
        List<String> typeLabels = new ArrayList<>();
        if (kind == 3) {
            for (HeapGraph.StaticField f : g.staticFields(classIndex)) {
                addField(g, fields, typeLabels, f.name(), f.type(), f.value());
            }
        } else if (kind == 0 && !withheld && rec != null) {
            long[] values = g.fieldValues(dense);
            for (int i = 0; i < values.length; i++) {
                addField(g, fields, typeLabels, g.strings.stringAt(rec.fieldNames()[i]), rec.fieldTypes()[i], values[i]);
            }
        }

        long from = g.forward.offsets().get(dense), to = g.forward.offsets().get(dense + 1);
        Slots slots = slots(g, dense);
        List<FieldValue> refs = new ArrayList<>();
        for (long e = from + offset; e < to && refs.size() < limit; e++) {
            long target = GraphBuilder.payloadOf(g.forward.targets().get(e));
            int flag = GraphBuilder.tagOf(g.forward.targets().get(e));
            refs.add(row(g, target, via(g, dense, slots, target, flag), edge(flag)));
        }

        Map<String, Long> inbound = new LinkedHashMap<>();
        for (long e = g.reverse.offsets().get(dense), end = g.reverse.offsets().get(dense + 1); e < end; e++) {
            long packed = g.reverse.targets().get(e);
            if (GraphBuilder.payloadOf(packed) < g.addressIndex.size()) {
                inbound.merge(edge(GraphBuilder.tagOf(packed)), 1L, Long::sum);
            }
        }

        long superIndex = kind == 3 && classIndex >= 0 ? g.superIndexes[(int) classIndex] : -1;
        HeapSnapshot snapshot = SensitiveDataRedactor.redactSnapshot(new HeapSnapshot(raw, cn, g.shallowSize(dense),
                retained(g, dense), arrayLength(g, dense, cn, kind), rootTypes(g, dense),
                superIndex < 0 ? null : g.classNameAt(superIndex), fields, refs, List.of()), g.addressSuffix());
        return new Detail(snapshot, typeLabels, label(g, dense),
                kind == 3 ? "class_object" : kind == 0 ? "instance" : "array", g.classLabel(type),
                valueLine(g, dense, cn, kind), kind == 0 && g.valueFlattening() && HprofUtil.isSpecial(raw),
                to - from, rootPath(g, dense, NON_STRONG), dominator(g, dense), inbound);
    }

    /** One page of the object's logical contents, redacted. */
    public static Contents contents(final HeapGraph g, final String objectId, final int offset, final int limit) {
        long dense = g.objectIndex(objectId, false);
        return new Contents(label(g, dense), g.readContents(dense, offset, limit, 0)
                .map(s -> SensitiveDataRedactor.redactObject(s, g.addressSuffix())).orElse(null));
    }

    /**
     * The shortest path over the reverse edges from a GC root to the object, leaving out the
     * edge kinds named in {@code excludeRefs} (null: the four non-strong kinds).
     */
    public static RootPath gcRootPath(final HeapGraph g, final String objectId, final List<String> excludeRefs) {
        long dense = g.objectIndex(objectId, false);
        return rootPath(g, dense, excludeRefs == null ? NON_STRONG : ReferenceTypes.parseRefTypes(excludeRefs));
    }

    /** A dominator-tree node (the root when objectId is null) and a page of its children by retained size. */
    public static Node dominatorNode(final HeapGraph g, final String objectId, final int offset, final int limit) {
        if (g.owners == null) throw new IllegalArgumentException("The dominator tree of " + g.key + " is not computed");
        long dense = objectId == null ? 0 : g.objectIndex(objectId, false);
        FieldValue node = dense == 0
                ? new FieldValue(null, null, TREE_ROOT, 0, 0, g.liveBytes, null)
                : row(g, dense, null, null);
        long n = g.addressIndex.size();
        PriorityQueue<long[]> top = new PriorityQueue<>(BY_RETAINED.reversed());
        long count = 0;
        for (long i = 1; i < n; i++) {
            if (g.owners.get(i) != dense || dense == 0 && !g.isLive(i)) continue;
            count++;
            keep(top, new long[] {retained(g, i), i}, offset, limit);
        }
        List<FieldValue> children = new ArrayList<>();
        for (long[] child : page(top, offset)) children.add(row(g, child[1], null, null));
        return new Node(node, dense == 0 ? null : dominator(g, dense), count, children);
    }

    /** The object's direct referrers (one row per referrer and edge type), by retained size. */
    public static Referrers inboundReferences(final HeapGraph g, final String objectId, final int offset,
            final int limit) {
        long dense = g.objectIndex(objectId, false);
        long start = g.reverse.offsets().get(dense);
        long[] packed = new long[(int) (g.reverse.offsets().get(dense + 1) - start)];
        for (int i = 0; i < packed.length; i++) packed[i] = g.reverse.targets().get(start + i);
        // Sorted, an object holding the target in several slots gives adjacent equal entries.
        Arrays.sort(packed);
        PriorityQueue<long[]> top = new PriorityQueue<>(BY_RETAINED.reversed());
        long total = 0;
        for (int i = 0; i < packed.length; i++) {
            long src = GraphBuilder.payloadOf(packed[i]);
            if (src >= g.addressIndex.size() || i > 0 && packed[i] == packed[i - 1]) continue;
            total++;
            keep(top, new long[] {retained(g, src), src, GraphBuilder.tagOf(packed[i])}, offset, limit);
        }
        List<FieldValue> rows = new ArrayList<>();
        for (long[] r : page(top, offset)) {
            rows.add(row(g, r[1], via(g, r[1], slots(g, r[1]), dense, (int) r[2]), edge((int) r[2])));
        }
        return new Referrers(label(g, dense), total, rows);
    }

    // ---- paths and edges ----

    /** Retained size descending, then dense index ascending: {retained, dense, ...}. */
    static final Comparator<long[]> BY_RETAINED =
            Comparator.<long[]>comparingLong(x -> -x[0]).thenComparingLong(x -> x[1]);

    /** Adds a {retained, dense, ...} row to the best offset + limit rows kept in {@code top}. */
    static void keep(final PriorityQueue<long[]> top, final long[] row, final int offset, final int limit) {
        top.add(row);
        if (top.size() > (long) offset + limit) top.poll();
    }

    /** The kept rows from rank {@code offset} on, largest first. */
    static List<long[]> page(final PriorityQueue<long[]> top, final int offset) {
        List<long[]> rows = new ArrayList<>(top);
        rows.sort(BY_RETAINED);
        return rows.subList(Math.min(offset, rows.size()), rows.size());
    }

    /** Breadth-first search over the reverse edges whose kinds are not in {@code mask}. */
    private static RootPath rootPath(final HeapGraph g, final long dense, final int mask) {
        long n = g.addressIndex.size();
        // Each reached node maps to the node it references on the way to the target, with the edge flag on top.
        Map<Long, Long> next = new HashMap<>();
        next.put(dense, 0L);
        ArrayDeque<Long> queue = new ArrayDeque<>(List.of(dense));
        long root = -1;
        while (!queue.isEmpty() && root < 0) {
            long x = queue.poll();
            for (long e = g.reverse.offsets().get(x), end = g.reverse.offsets().get(x + 1); e < end; e++) {
                long packed = g.reverse.targets().get(e);
                long src = GraphBuilder.payloadOf(packed);
                if ((GraphBuilder.tagOf(packed) & mask) != 0 || next.containsKey(src)) continue;
                next.put(src, ((long) GraphBuilder.tagOf(packed) << 56) | x);
                if (src >= n) {
                    root = src;
                    break;
                }
                queue.add(src);
            }
        }
        List<FieldValue> steps = new ArrayList<>();
        for (long x = root; root >= 0 && x != dense; ) {
            long link = next.get(x);
            long to = GraphBuilder.payloadOf(link);
            int flag = GraphBuilder.tagOf(link);
            String via = via(g, x, x >= n ? null : slots(g, x), to, flag);
            steps.add(row(g, x, via, edge(flag)));
            x = to;
        }
        if (root >= 0) steps.add(row(g, dense, null, null));
        return new RootPath(label(g, dense), ReferenceTypes.describeFlags(mask), steps);
    }

    /** Edge type name of a flag: strong, weak, soft, phantom, finalizer, to_class, to_loader, to_superclass. */
    private static String edge(final int flag) {
        return ReferenceTypes.flagName((byte) flag);
    }

    /** The reference-holding slots of an object: field or static names (null for array slots) and raw IDs. */
    private record Slots(String[] names, long[] refs) {}

    private static Slots slots(final HeapGraph g, final long dense) {
        long type = g.typeIds.get(dense);
        HeapRecord rec = type < 0 ? null : g.records[(int) type];
        byte kind = rec == null ? -1 : rec.getKind();
        if (kind == 2) return new Slots(null, g.arrayElements(dense));
        if (kind == 3) {
            List<HeapGraph.StaticField> statics = g.staticFields(g.classRefs.indexOf(g.addressIndex.get(dense)));
            Slots s = new Slots(new String[statics.size()], new long[statics.size()]);
            for (int i = 0; i < statics.size(); i++) {
                s.names[i] = statics.get(i).name();
                s.refs[i] = statics.get(i).type() == 2 ? statics.get(i).value() : 0;
            }
            return s;
        }
        if (kind != 0) return new Slots(new String[0], new long[0]);
        byte[] types = rec.fieldTypes();
        long[] values = g.fieldValues(dense);
        Slots s = new Slots(new String[values.length], new long[values.length]);
        for (int i = 0; i < values.length; i++) {
            s.names[i] = g.strings.stringAt(rec.fieldNames()[i]);
            s.refs[i] = types[i] == 2 ? values[i] : 0;
        }
        return s;
    }

    /**
     * Label of the edge {@code from -> to}: the fields, statics or [index] slots of {@code from}
     * holding {@code to} (at most three), or the bracketed label of a synthetic edge.
     */
    private static String via(final HeapGraph g, final long from, final Slots slots, final long to, final int flag) {
        if (from >= g.addressIndex.size()) return from - g.addressIndex.size() + 1 == 10 ? "[thread-root]" : "[gc-root]";
        if (flag == 0x20) return "[class]";
        if (flag == 0x40) return "[classloader]";
        if (flag == 0x80) return "[superclass]";
        long raw = g.addressIndex.get(to);
        StringJoiner names = new StringJoiner(", ");
        int found = 0;
        for (int i = 0; i < slots.refs.length && found < 3; i++) {
            if (slots.refs[i] != raw) continue;
            names.add(slots.names == null ? "[" + i + "]" : slots.names[i]);
            found++;
        }
        // A strong edge no slot carries comes from a thread's stack frame, JNI local or thread block.
        return found == 0 ? "[stack-local]" : names.toString();
    }

    // ---- rendering of single objects ----

    /** "<className> @ 0xHEX" of an object, java.lang.Class<name> for a class object; root nodes by type. */
    static String label(final HeapGraph g, final long dense) {
        long n = g.addressIndex.size();
        if (dense >= n) return "GC root: " + ROOT_TYPES[(int) Math.min(dense - n + 1, 10)];
        long raw = g.addressIndex.get(dense);
        return TypeNameFormatter.describeClassObject(g, dense, raw) + " @ 0x" + Long.toHexString(raw) + g.addressSuffix();
    }

    /** A row about another object: via and edge, its label, raw ID, shallow and retained size (-1 for root nodes). */
    private static FieldValue row(final HeapGraph g, final long dense, final String via, final String edge) {
        if (dense >= g.addressIndex.size()) return new FieldValue(via, edge, label(g, dense), 0, -1, -1, null);
        return new FieldValue(via, edge, label(g, dense), g.addressIndex.get(dense), g.shallowSize(dense),
                retained(g, dense), null);
    }

    static long retained(final HeapGraph g, final long dense) {
        return g.retainedSizes == null ? 0 : g.retainedSizes.get(dense);
    }

    /** The immediate dominator: an object, the tree root, or "none" for garbage; null before the analysis. */
    private static FieldValue dominator(final HeapGraph g, final long dense) {
        if (g.owners == null) return null;
        long owner = g.owners.get(dense);
        if (owner != 0) return row(g, owner, null, null);
        return new FieldValue(null, null, g.isLive(dense) ? TREE_ROOT : "none (unreachable)", 0,
                -1, g.isLive(dense) ? g.liveBytes : -1, null);
    }

    /** Root types of the object joined by ", ", or null when it is no GC root. */
    private static String rootTypes(final HeapGraph g, final long dense) {
        StringJoiner types = new StringJoiner(", ");
        for (int t = 2; t < ROOT_TYPES.length; t++) {
            if (g.gcRoots.indexOf(((long) t << 56) | dense) >= 0) types.add(ROOT_TYPES[t]);
        }
        return types.length() == 0 ? null : types.toString();
    }

    static int arrayLength(final HeapGraph g, final long dense, final String cn, final byte kind) {
        if (kind == 1) return (int) (g.sizes.get(dense) / Math.max(1, ObjectFormatter.elementSize(cn)));
        return kind == 2 ? (int) (g.sizes.get(dense) / g.identifierSize) : -1;
    }

    private static boolean isStringLike(final String cn) {
        return "java.lang.String".equals(cn) || "java.lang.StringBuilder".equals(cn) || "java.lang.StringBuffer".equals(cn);
    }

    /** The Value line of a well-known type (strings, arrays, boxed primitives), else null. */
    static String valueLine(final HeapGraph g, final long dense, final String cn, final byte kind) {
        if (kind == 1) return ObjectFormatter.describeArrayContents(g, dense, cn, 0, 20);
        if (kind == 2) return ObjectFormatter.describeReferenceArray(g, dense, 0, 10);
        if (isStringLike(cn)) return ObjectFormatter.describeReference(g, g.addressIndex.get(dense));
        return ObjectFormatter.describeBoxedValue(g, cn, dense);
    }

    /** A primitive value of basic type {@code t} (widened to long, floats as bits) as Java prints it. */
    static String primitive(final byte t, final long v) {
        return switch (t) {
            case 4 -> Boolean.toString(v != 0);
            case 5 -> String.valueOf((char) v);
            case 6 -> Float.toString(Float.intBitsToFloat((int) v));
            case 7 -> Double.toString(Double.longBitsToDouble(v));
            default -> Long.toString(v);
        };
    }

    /**
     * Adds a field row: primitives by value; references as "0x<id> <rendering>" with the type of
     * the target's class, whose class label goes to {@code typeLabels}.
     */
    static void addField(final HeapGraph g, final List<FieldValue> fields, final List<String> typeLabels,
            final String name, final byte type, final long value) {
        if (type != 2) {
            String typeName = switch (type) {
                case 4 -> "boolean";
                case 5 -> "char";
                case 6 -> "float";
                case 7 -> "double";
                case 8 -> "byte";
                case 9 -> "short";
                case 10 -> "int";
                default -> "long";
            };
            String text = type == 5 ? "'" + AddressFormatter.escape((char) value) + "'" : primitive(type, value);
            fields.add(new FieldValue(name, typeName, text, value, -1, -1, null));
            typeLabels.add(typeName);
            return;
        }
        long target = value == 0 ? -1 : g.addressIndex.indexOf(value);
        if (target <= 0) {
            fields.add(new FieldValue(name, "-", value == 0 ? "null" : ObjectFormatter.describeReference(g, value),
                    value, -1, -1, null));
            typeLabels.add("-");
            return;
        }
        String at = "0x" + Long.toHexString(value) + g.addressSuffix();
        String text = ObjectFormatter.describeReference(g, value);
        if (text.endsWith(" @ " + at)) text = text.substring(0, text.length() - at.length() - 3);
        long targetType = g.typeIds.get(target);
        fields.add(new FieldValue(name, g.classNameAt(targetType), at + " " + text, value, g.shallowSize(target),
                retained(g, target), null));
        typeLabels.add(g.classLabel(targetType));
    }
}
