/*
 * The GC-root view of one heap dump: the distinct rooted objects of each root type, and the threads
 * the dump captured (ROOT_THREAD_OBJECT records) with their name, kind, state, daemon flag,
 * priority, retained size and the stack the dump's STACK_TRACE and STACK_FRAME records give.
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** GC roots by type and the dump's threads over a {@link HeapGraph}. */
public final class HeapRoots {
    private HeapRoots() {}

    /** Root-type names in listing order. */
    public static final List<String> ROOT_TYPES = List.of("jni_global", "jni_local", "java_frame", "native_stack",
            "sticky_class", "thread_block", "monitor_used", "thread_obj", "unknown");

    /** One rooted object: its 0xHEX ID (and @label); className names a class object java.lang.Class&lt;x.Y&gt;. */
    public record RootEntry(String objectId, String className, long shallow, long retained) {}

    /**
     * One thread. state, daemon and priority are null when the dump does not record them (virtual
     * threads keep no Thread$FieldHolder); frames are "at class.method(Source.java:line)" lines.
     */
    public record ThreadRow(String name, String label, boolean virtual, String state, Boolean daemon,
            Integer priority, long retained, List<String> frames) {}

    /**
     * The distinct rooted objects of each root type (all types, or only {@code type}), in
     * {@link #ROOT_TYPES} order, each list by retained size, largest first (then by address).
     */
    public static Map<String, List<RootEntry>> gcRoots(final HeapGraph g, final String type) {
        Map<String, List<RootEntry>> out = new LinkedHashMap<>();
        for (String t : ROOT_TYPES) if (type == null || type.equals(t)) out.put(t, new ArrayList<>());
        long previous = -1;
        for (long i = 0, n = g.gcRoots.size(); i < n; i++) {
            long packed = g.gcRoots.get(i);
            if (packed == previous) continue;
            previous = packed;
            List<RootEntry> list = out.get(ObjectGraphQueries.ROOT_TYPES[(int) (packed >>> 56)]);
            long dense = packed & ((1L << 56) - 1), raw = g.addressIndex.get(dense);
            if (list != null) {
                list.add(new RootEntry("0x" + Long.toHexString(raw) + g.addressSuffix(),
                        TypeNameFormatter.describeClassObject(g, dense, raw), g.shallowSize(dense),
                        ObjectGraphQueries.retained(g, dense)));
            }
        }
        for (List<RootEntry> list : out.values()) {
            list.sort(Comparator.comparingLong(RootEntry::retained).reversed());
        }
        return out;
    }

    /** The threads of the dump's thread-object roots, in no particular order. */
    public static List<ThreadRow> threads(final HeapGraph g) {
        List<ThreadRow> out = new ArrayList<>();
        for (ClassRecord root : g.threadRoots.values()) {
            long dense = g.addressIndex.indexOf(root.objectId());
            if (dense <= 0) continue;
            long type = g.typeIds.get(dense);
            HeapRecord rec = type < 0 ? null : g.records[(int) type];
            long[] values = g.fieldValues(dense);
            String name = RecordFieldReader.readString(g, rec, values, "name");
            if (name == null && g.threadNameIds.get(root.objectId()) != null) {
                name = g.strings.getByAddress(g.threadNameIds.get(root.objectId()));
            }
            // JDK 19+ keeps status, daemon and priority in Thread$FieldHolder; earlier JDKs in Thread.
            long holderRaw = RecordFieldReader.readRef(g, rec, values, "holder");
            long holder = holderRaw == 0 ? dense : g.addressIndex.indexOf(holderRaw);
            HeapRecord hrec = holder <= 0 || g.typeIds.get(holder) < 0 ? null : g.records[(int) g.typeIds.get(holder)];
            long[] hvalues = holder <= 0 ? HprofUtil.EMPTY_LONGS : g.fieldValues(holder);
            int status = g.fieldIndex(hrec, "threadStatus"), daemon = g.fieldIndex(hrec, "daemon"),
                    priority = g.fieldIndex(hrec, "priority");
            out.add(new ThreadRow(name == null ? "<unnamed>" : name, g.objectLabel(root.objectId()), isVirtual(g, type),
                    status < 0 ? null : ThreadStates.stateName((int) hvalues[status]),
                    daemon < 0 ? null : hvalues[daemon] != 0,
                    priority < 0 ? null : (int) hvalues[priority],
                    ObjectGraphQueries.retained(g, dense), frames(g, root.stackSerial())));
        }
        return out;
    }

    /** Whether the class extends java.lang.BaseVirtualThread (java.lang.VirtualThread and its kin). */
    private static boolean isVirtual(final HeapGraph g, final long type) {
        for (long c = type; c >= 0; c = g.superIndexes[(int) c]) {
            if ("java.lang.BaseVirtualThread".equals(g.classNameAt(c))) return true;
        }
        return false;
    }

    /** The frames of a stack trace, innermost first, as a thread dump prints them. */
    private static List<String> frames(final HeapGraph g, final int stackSerial) {
        StackTraceRecord trace = g.stackTraces.get(stackSerial);
        List<String> out = new ArrayList<>();
        if (trace == null) return out;
        for (long id : trace.frameIds()) {
            LoadedClass f = g.stackFrames.get(id);
            if (f == null) continue;
            int nameIndex = f.classSerial() >= 0 && f.classSerial() < g.classNameIndexes.length
                    ? g.classNameIndexes[f.classSerial()] : -1;
            String cls = nameIndex < 0 ? "<unknown class>" : g.strings.stringAt(nameIndex).replace('/', '.');
            String source = g.strings.getByAddress(f.sourceFileId());
            String where = switch (f.lineNumber()) {
                case -3 -> "Native Method";
                case -2 -> "Compiled Code";
                default -> source == null ? "Unknown Source"
                        : f.lineNumber() > 0 ? source + ":" + f.lineNumber() : source;
            };
            out.add("at " + cls + "." + g.strings.getByAddress(f.methodNameId()) + "(" + where + ")");
        }
        return out;
    }
}
