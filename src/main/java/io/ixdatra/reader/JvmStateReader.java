/*
 * The rows of the heap-dump JVM-state tools, read from one dump: system properties and the
 * environment (JvmFacts), open files (FileResourceCollector), off-heap allocations
 * (NativeMemoryAnalyzer), network (SocketFinder), the MBeans of the platform MBean server, JFR
 * recordings and Java agents. String contents are redacted here, through SensitiveDataRedactor,
 * before a row leaves the reader; objects are labelled "<class> @ 0x<id>" with the dump's @label.
 */
package io.ixdatra.reader;

import io.ixdatra.core.SensitiveDataRedactor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

/** Reads the JVM state a dump holds, one method per tool, each yielding that tool's rows. */
public final class JvmStateReader {
    private JvmStateReader() {}

    /**
     * A key and its value as shown (redacted where the rules say); rawHash is the raw value's hash
     * (0 where not kept), by which diff mode compares a value across dumps without showing it.
     */
    public record Entry(String key, String value, int rawHash) {
    }

    /** An open FileDescriptor: its label, fd number, path (null when unknown), mode and accessor labels. */
    public record OpenFile(String descriptor, int fd, String path, String mode, List<String> accessors) {
    }

    /** One off-heap allocation; owner is its immediate dominator's label, null when unknown. */
    public record OffHeapRow(long capacity, String kind, String holder, long baseAddress, String owner,
            boolean overlapped, String mappedFile) {
    }

    /** The off-heap allocations (largest first), totals by kind, their plain sum and the total counted once. */
    public record OffHeap(List<OffHeapRow> allocations, Map<String, Long> bytesByKind, Map<String, Long> countByKind,
            long cumulativeBytes, long totalBytes) {
    }

    /** A socket: kind (SERVER_TCP, CLIENT_TCP or UDP), its label and its local and remote endpoints (null when none). */
    public record SocketRow(String kind, String object, String local, String remote) {
    }

    /** The network view: sockets, DNS name servers, the JDWP address (or null) and the HTTP client class labels. */
    public record Network(List<SocketRow> sockets, List<String> nameServers, String debugPort, List<String> httpClients) {
    }

    /** A readable MBean attribute; a map attribute has its entries (redacted keys) and no value. */
    public record Attribute(String name, String value, List<Entry> entries) {
    }

    /**
     * An MBean: its canonical name (for matching only, never shown), the redacted name, the
     * resource label and the readable attributes (empty for wrappers other than the standard ones).
     */
    public record MBean(String objectName, String name, String resource, List<Attribute> attributes) {
    }

    /** A JFR recording; durations in ms, -1 when unset; state null when not a known RecordingState. */
    public record JfrRecording(long id, String object, String name, String state, boolean toDisk, boolean dumpOnExit,
            long maxSize, long maxAgeMillis, long durationMillis, String settings, int settingsCount) {
    }

    /**
     * A Java or native agent: type, redacted path and options (null when none), the source object's
     * label and the raw argument's hash (0 for the fallback), by which diff mode matches agents.
     */
    public record Agent(String type, String path, String options, String source, int rawHash) {
    }

    private static final Set<String> RECORDING_STATES = Set.of("NEW", "DELAYED", "RUNNING", "STOPPED", "CLOSED");
    private static final Set<String> NUMBER_HOLDERS = Set.of("java.lang.Integer", "java.lang.Long", "java.lang.Short",
            "java.lang.Byte", "java.lang.Float", "java.lang.Double", "java.util.concurrent.atomic.AtomicInteger",
            "java.util.concurrent.atomic.AtomicLong");

    /** System.props sorted by key; values shown for the safe keys and for numbers under keys that are not sensitive. */
    public static List<Entry> systemProperties(final HeapGraph g) {
        return entries(g, JvmFacts::readSystemProperties, SensitiveDataRedactor.SAFE_SYSTEM_PROPERTIES);
    }

    /** The process environment sorted by name; values shown only for numbers under names that are not sensitive. */
    public static List<Entry> environment(final HeapGraph g) {
        return entries(g, JvmFacts::readEnvironment, Set.of());
    }

    private static List<Entry> entries(final HeapGraph g,
            final BiFunction<HeapGraph, Map<String, Long>, Map<String, String>> reader, final Set<String> safe) {
        Map<String, Long> refs = new HashMap<>();
        Map<String, String> map;
        try {
            map = reader.apply(g, refs);
        } catch (RuntimeException e) {
            // JvmFacts throws when the map's class or static field is absent from the dump.
            return List.of();
        }
        List<Entry> out = new ArrayList<>(map.size());
        map.forEach((k, v) -> out.add(new Entry(k, safe.contains(k)
                || !SensitiveDataRedactor.isSensitiveKey(k) && SensitiveDataRedactor.isNumber(v) ? v
                : redacted(g, "String", refs.getOrDefault(k, 0L)), Objects.hashCode(v))));
        return out;
    }

    /** The FileDescriptors in fd order, with their accessors (streams, channels, RandomAccessFiles). */
    public static List<OpenFile> openFiles(final HeapGraph g) {
        List<OpenFile> out = new ArrayList<>();
        for (FileResource f : FileResourceCollector.collectFiles(g)) {
            out.add(new OpenFile(g.objectLabel(f.fdObjectId()), f.fd(), f.path(), f.mode(),
                    f.owners().stream().map(o -> g.objectLabel(o.objectId())).toList()));
        }
        return out;
    }

    /** The buffers and memory segments holding native memory. */
    public static OffHeap offHeap(final HeapGraph g) {
        OffHeapReport r = NativeMemoryAnalyzer.analyzeNativeMemory(g, 0);
        List<OffHeapRow> rows = new ArrayList<>(r.allocations().size());
        for (OffHeapAllocation a : r.allocations()) {
            rows.add(new OffHeapRow(a.byteSize(), a.kind(), g.objectLabel(a.address()), a.baseAddress(),
                    a.owner() > 0 ? g.objectLabel(g.addressIndex.get(a.owner())) : null, a.overlapped(), a.sourceFile()));
        }
        return new OffHeap(rows, r.bytesByKind(), r.countByKind(), r.cumulativeBytes(), r.totalBytes());
    }

    /** Sockets in kind and heap order, name servers, debug address and HTTP client libraries. */
    public static Network network(final HeapGraph g) {
        NetworkReport r = SocketFinder.scan(g);
        List<SocketRow> sockets = new ArrayList<>();
        for (SocketEntry s : r.sockets()) {
            sockets.add(new SocketRow(s.kind(), g.objectLabel(s.address()), endpoint(s.localAddress(), s.localPort(), -1),
                    endpoint(s.remoteAddress(), s.remotePort(), 0)));
        }
        return new Network(sockets, r.nameServers(), r.debugPort(),
                r.clientLibraries().stream().map(NetworkReport.ClientLibrary::label).toList());
    }

    /** "address:port", "*:port" when only the port is known, null when neither is. */
    private static String endpoint(final String address, final int port, final int unknownPort) {
        if (address == null && port == unknownPort) return null;
        return (address == null ? "*" : address) + (port == unknownPort ? "" : ":" + port);
    }

    /**
     * The MBeans of the platform MBean server (ManagementFactory.platformMBeanServer, through its
     * interceptor's repository), sorted by canonical name. Attributes are the readable fields of
     * the resource behind a StandardMBeanSupport or MXBeanSupport wrapper (also when a
     * javax.management.StandardMBean holds that wrapper).
     */
    public static List<MBean> mbeans(final HeapGraph g) {
        long server = g.fieldAddress(g.findClassId("java.lang.management.ManagementFactory"), "platformMBeanServer");
        long domains = ref(g, ref(g, ref(g, server, "mbsInterceptor"), "repository"), "domainTb");
        List<MBean> out = new ArrayList<>();
        for (long domain : g.elementRefs(domains)) {
            for (long named : g.elementRefs(domain)) {
                long nameRef = ref(g, named, "name");
                long nameIdx = g.addressIndex.indexOf(nameRef);
                String objectName = nameIdx > 0 ? g.stringField(nameIdx, "_canonicalName") : null;
                if (objectName == null) continue;
                long object = ref(g, named, "object");
                if (className(g, object).startsWith("javax.management.Standard") && ref(g, object, "mbean") != 0) {
                    object = ref(g, object, "mbean");
                }
                String wrapper = className(g, object);
                boolean standard = wrapper.equals("com.sun.jmx.mbeanserver.StandardMBeanSupport")
                        || wrapper.equals("com.sun.jmx.mbeanserver.MXBeanSupport");
                long resource = standard ? ref(g, object, "resource") : object;
                out.add(new MBean(objectName, redacted(g, "ObjectName", nameRef),
                        resource == 0 ? null : g.objectLabel(resource), standard ? attributes(g, resource) : List.of()));
            }
        }
        out.sort(Comparator.comparing(MBean::objectName));
        return out;
    }

    /** The resource's instance fields that hold a readable value: primitives, Strings, boxed or atomic numbers, maps. */
    private static List<Attribute> attributes(final HeapGraph g, final long raw) {
        long dense = raw == 0 ? -1 : g.addressIndex.indexOf(raw);
        if (dense <= 0) return List.of();
        HeapRecord rec = g.records[(int) g.typeIds.get(dense)];
        byte[] types = rec.fieldTypes();
        int[] names = rec.fieldNames();
        long[] values = g.fieldValues(dense);
        List<Attribute> out = new ArrayList<>();
        for (int i = 0; i < values.length && i < names.length; i++) {
            String name = g.strings.stringAt(names[i]);
            if (types[i] != 2) {
                out.add(new Attribute(name, primitive(types[i], values[i]), null));
                continue;
            }
            String value = value(g, values[i]);
            if (value != null) {
                out.add(new Attribute(name, value, null));
                continue;
            }
            long target = values[i] == 0 ? -1 : g.addressIndex.indexOf(values[i]);
            ObjectSummary map = target > 0 ? g.readContents(target, 0, Integer.MAX_VALUE, 0).orElse(null) : null;
            if (map != null && map.isMap()) {
                out.add(new Attribute(name, null, map.entries().stream().map(e -> mapEntry(g, e)).toList()));
            }
        }
        return out;
    }

    /** A map attribute's entry: the key redacted (its address kept), the value read like a field's or labelled. */
    private static Entry mapEntry(final HeapGraph g, final ObjectSummary.SummaryEntry e) {
        String keyClass = className(g, e.keyRef());
        String value = value(g, e.valueRef());
        return new Entry(redacted(g, keyClass.substring(keyClass.lastIndexOf('.') + 1), e.keyRef()),
                value != null ? value : e.valueRef() == 0 ? "null" : g.objectLabel(e.valueRef()), 0);
    }

    /** A primitive field as shown: numbers as they are, booleans and chars redacted. */
    private static String primitive(final byte type, final long v) {
        return switch (type) {
            case 4 -> SensitiveDataRedactor.redact("boolean");
            case 5 -> SensitiveDataRedactor.redact("char");
            case 6 -> String.valueOf(Float.intBitsToFloat((int) v));
            case 7 -> String.valueOf(Double.longBitsToDouble(v));
            default -> String.valueOf(v);
        };
    }

    /** A String (redacted unless a number) or a boxed or atomic number; null for anything else. */
    private static String value(final HeapGraph g, final long raw) {
        long dense = raw == 0 ? -1 : g.addressIndex.indexOf(raw);
        if (dense <= 0) return null;
        String cn = g.classNameAt(g.typeIds.get(dense));
        if (cn.equals("java.lang.String")) {
            String s = g.stringOf(dense);
            return SensitiveDataRedactor.isNumber(s) ? s : redacted(g, "String", raw);
        }
        if (!NUMBER_HOLDERS.contains(cn)) return null;
        HeapRecord rec = g.records[(int) g.typeIds.get(dense)];
        int slot = g.fieldIndex(rec, "value");
        return slot < 0 ? null : primitive(rec.fieldTypes()[slot], g.fieldValues(dense)[slot]);
    }

    /** The jdk.jfr.internal.PlatformRecording instances by id. */
    public static List<JfrRecording> jfrRecordings(final HeapGraph g) {
        List<JfrRecording> out = new ArrayList<>();
        for (long dense : g.instancesOf("jdk.jfr.internal.PlatformRecording")) {
            HeapRecord rec = g.records[(int) g.typeIds.get(dense)];
            long[] v = g.fieldValues(dense);
            long state = g.addressIndex.indexOf(RecordFieldReader.readRef(g, rec, v, "state"));
            String stateName = state > 0 ? g.stringField(state, "name") : null;
            long settings = RecordFieldReader.readRef(g, rec, v, "settings");
            long settingsIdx = settings == 0 ? -1 : g.addressIndex.indexOf(settings);
            out.add(new JfrRecording(RecordFieldReader.readLong(g, rec, v, "id"), g.objectLabel(g.addressIndex.get(dense)),
                    redacted(g, "String", RecordFieldReader.readRef(g, rec, v, "name")),
                    RECORDING_STATES.contains(stateName) ? stateName : null,
                    RecordFieldReader.hasField(g, rec, v, "toDisk"),
                    RecordFieldReader.hasField(g, rec, v, "dumpOnExit"),
                    RecordFieldReader.readLong(g, rec, v, "maxSize"),
                    millis(g, RecordFieldReader.readRef(g, rec, v, "maxAge")),
                    millis(g, RecordFieldReader.readRef(g, rec, v, "duration")),
                    settings == 0 ? null : g.objectLabel(settings),
                    settingsIdx > 0 ? g.readContents(settingsIdx, 0, 0, 0).map(ObjectSummary::count).orElse(-1) : 0));
        }
        out.sort(Comparator.comparingLong(JfrRecording::id));
        return out;
    }

    /** A java.time.Duration in ms, -1 for null. */
    private static long millis(final HeapGraph g, final long raw) {
        long dense = raw == 0 ? -1 : g.addressIndex.indexOf(raw);
        if (dense <= 0) return -1;
        HeapRecord rec = g.records[(int) g.typeIds.get(dense)];
        long[] v = g.fieldValues(dense);
        return RecordFieldReader.readLong(g, rec, v, "seconds") * 1000 + RecordFieldReader.readLong(g, rec, v, "nanos") / 1_000_000;
    }

    /**
     * The JVM arguments the dump holds: the vmArgs list of sun.management.VMManagementImpl, which
     * the JVM fills when the runtime MXBean's input arguments are first read; empty otherwise.
     */
    public static List<JvmArgument> jvmArguments(final HeapGraph g) {
        for (long dense : g.instancesOf("sun.management.VMManagementImpl")) {
            List<JvmArgument> out = new ArrayList<>();
            for (long raw : g.elementRefs(ref(g, g.addressIndex.get(dense), "vmArgs"))) {
                String text = g.stringOf(g.addressIndex.indexOf(raw));
                if (text != null) out.add(new JvmArgument(text, raw));
            }
            if (!out.isEmpty()) return out;
        }
        return List.of();
    }

    /**
     * Agents from the -javaagent:, -agentpath: and -agentlib: JVM arguments, path and options
     * redacted; without JVM arguments, one row per sun.instrument.InstrumentationImpl instance.
     */
    public static List<Agent> agents(final HeapGraph g) {
        List<JvmArgument> args = jvmArguments(g);
        List<Agent> out = new ArrayList<>();
        if (args.isEmpty()) {
            for (long dense : g.instancesOf("sun.instrument.InstrumentationImpl")) {
                out.add(new Agent("instrumentation (no JVM arguments in the dump)", null, null,
                        g.objectLabel(g.addressIndex.get(dense)), 0));
            }
            return out;
        }
        List<JvmArgument> agentArgs = args.stream().filter(a -> a.text().startsWith("-javaagent:")
                || a.text().startsWith("-agentpath:") || a.text().startsWith("-agentlib:")).toList();
        List<String> shown = SensitiveDataRedactor.redactArgs(agentArgs, true, false, g.addressSuffix());
        for (int i = 0; i < agentArgs.size(); i++) {
            String text = agentArgs.get(i).text(), masked = shown.get(i);
            int colon = text.indexOf(':');
            out.add(new Agent(text.substring(1, colon), masked.substring(masked.indexOf(':') + 1),
                    text.indexOf('=', colon) > 0 ? SensitiveDataRedactor.redact("String") : null,
                    g.objectLabel(agentArgs.get(i).address()), text.hashCode()));
        }
        return out;
    }

    /** The raw reference field {@code name} of the object at {@code raw}, 0 when absent. */
    private static long ref(final HeapGraph g, final long raw, final String name) {
        long dense = raw == 0 ? -1 : g.addressIndex.indexOf(raw);
        if (dense <= 0) return 0;
        return RecordFieldReader.readRef(g, g.records[(int) g.typeIds.get(dense)], g.fieldValues(dense), name);
    }

    private static String className(final HeapGraph g, final long raw) {
        long dense = raw == 0 ? -1 : g.addressIndex.indexOf(raw);
        return dense <= 0 ? "" : g.classNameAt(g.typeIds.get(dense));
    }


    /** The redaction placeholder of a value, with its object's address and the dump's @label when known. */
    private static String redacted(final HeapGraph g, final String kind, final long raw) {
        return SensitiveDataRedactor.redactAddressWith(kind, raw, g.addressSuffix());
    }
}
