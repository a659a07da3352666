/*
 * The baseline summary of a loaded heap dump, as heap_dump__read, reconfigure_snapshot and
 * get_summary render it: the layout settings, heap, object, class and GC-root counts, live and
 * garbage shares, the JVM languages whose runtime classes are loaded, the GC algorithm (from the
 * GC MXBean names or a -XX:+Use...GC argument) with the G1/Shenandoah region size, notable flags,
 * container hints, the JDK build, and the Valhalla flattening status of eight-byte-ID dumps. Only
 * counts, names and redacted JVM arguments leave the dump.
 */
package io.ixdatra.reader;

import io.ixdatra.core.SensitiveDataRedactor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the summary shows of one dump.
 *
 * @param layout         the reconfigure_snapshot keys and their values, in the catalog's order
 * @param objects        objects in the dump (class objects included)
 * @param gcRoots        distinct GC-root targets; {@code gcRootRecords} counts the root sub-records
 * @param classLoaders   loaders that defined at least one class, the bootstrap loader included
 * @param gcAlgorithm    e.g. "G1", or null when the dump does not tell
 * @param gcEvidence     where the GC algorithm was read from
 * @param regionSize     G1/Shenandoah region bytes, 0 when unknown
 * @param vmArguments    the JVM arguments the dump holds, redacted
 * @param valhalla       null when the dump is plainly free of flattened records
 */
public record HeapSummary(String key, long fileBytes, int gzMembers, int identifierSize, long dumpTime,
                          Map<String, String> layout, int objectHeaderSize,
                          long heapBytes, long objects, long liveBytes, long liveObjects,
                          int classes, int classLoaders, long gcRoots, long gcRootRecords,
                          String jdkBuild, String vmVendor, List<String> languages,
                          String gcAlgorithm, String gcEvidence, long regionSize,
                          List<String> notableFlags, List<String> vmArguments, String container,
                          Valhalla valhalla) {

    /**
     * Valhalla (JEP 401) flattening: HotSpot dumps flattened values as instance records with
     * generated, unaligned IDs.
     *
     * @param status DETECTED_IMPLEMENTATION_HEURISTIC or UNSUPPORTED_OR_AMBIGUOUS
     * @param reason why the status is ambiguous, else null
     */
    public record Valhalla(String status, String reason, long total, long live, long garbage) {}

    /** Class-name prefixes of the runtimes of JVM languages other than Java. */
    private static final Map<String, String> LANGUAGES = Map.of(
            "kotlin.", "Kotlin", "scala.", "Scala", "groovy.lang.", "Groovy", "clojure.lang.", "Clojure",
            "org.jruby.", "Ruby (JRuby)", "org.python.", "Python (Jython)", "com.oracle.truffle.", "Truffle languages",
            "org.openjdk.nashorn.", "JavaScript (Nashorn)", "jdk.nashorn.", "JavaScript (Nashorn)");
    /** GC MXBean name prefixes and the collector they name. */
    private static final Map<String, String> GC_BEANS = Map.of(
            "G1 ", "G1", "PS ", "Parallel", "Shenandoah", "Shenandoah", "ZGC", "ZGC",
            "Copy", "Serial", "MarkSweepCompact", "Serial", "Epsilon", "Epsilon");
    private static final Pattern GC_FLAG = Pattern.compile("-XX:\\+Use(G1|Parallel|Serial|Shenandoah|Z|Epsilon)GC");
    private static final Pattern SIZE_FLAG = Pattern.compile(
            "-(?:Xmx|XX:MaxHeapSize=|XX:G1HeapRegionSize=|XX:ShenandoahRegionSize=)(\\d+)([kKmMgGtT]?)");

    /** The summary of a loaded and analysed graph. */
    public static HeapSummary of(final HeapGraph g) {
        Map<String, String> props = HeapAnalysis.systemProperties(g);
        List<JvmArgument> args = JvmStateReader.jvmArguments(g);
        List<String> texts = args.stream().map(JvmArgument::text).toList();
        String gc = null, evidence = null;
        for (String cls : List.of("sun.management.GarbageCollectorImpl", "com.sun.management.internal.GarbageCollectorExtImpl")) {
            for (long bean : g.instancesOf(cls)) {
                String name = g.stringField(bean, "name");
                for (Map.Entry<String, String> e : GC_BEANS.entrySet()) {
                    if (gc == null && name != null && name.startsWith(e.getKey())) {
                        gc = e.getValue();
                        evidence = "GC MXBean \"" + name + "\"";
                    }
                }
            }
        }
        for (String arg : texts) {
            Matcher m = GC_FLAG.matcher(arg);
            if (gc == null && m.matches()) {
                gc = m.group(1).equals("Z") ? "ZGC" : m.group(1);
                evidence = arg;
            }
        }
        List<String> redacted = SensitiveDataRedactor.redactArgs(args, true, true, g.addressSuffix());
        return new HeapSummary(g.key, LoadedDumps.fileBytes(Path.of(g.hprofPath)), g.gzMembers, g.identifierSize, g.heapTimestamp,
                layout(g), g.objectHeaderSize, g.totalBytes, g.addressIndex.size() - 1, g.liveBytes, g.liveCount,
                g.records.length, ClassLoaderTables.definingLoaderCount(g), g.gcRoots.size(), g.gcRootRecords,
                props.get("java.runtime.version") != null ? props.get("java.runtime.name") + " " + props.get("java.runtime.version")
                        : props.get("java.version"),
                props.get("java.vm.name") == null ? null : props.get("java.vm.name") + " (" + props.get("java.vm.vendor") + ")",
                languages(g), gc, evidence, regionSize(gc, texts), notableFlags(g, redacted), redacted,
                container(g), valhalla(g));
    }

    /** The reconfigure_snapshot settings in force. */
    private static Map<String, String> layout(final HeapGraph g) {
        HeapFormat f = g.format;
        Map<String, String> out = new LinkedHashMap<>();
        out.put("jdk_version", Integer.toString(f.jdkVersion()));
        out.put("compressed_oops", Boolean.toString(f.compressedOops()));
        out.put("compressed_class_pointers", Boolean.toString(f.usesCompressedClassPointers()));
        out.put("compact_object_headers", Boolean.toString(f.compactObjectHeaders()));
        out.put("legacy_field_layout", Boolean.toString(f.legacyFieldLayout()));
        out.put("array_base_offset", Integer.toString(f.arrayBase(g.identifierSize, 4)));
        out.put("dominator_exclude_refs", ReferenceTypes.describeFlags(g.excludeRefs));
        out.put("mapping_path", g.mappingPath == null ? "none" : g.mappingPath);
        return out;
    }

    /** Java, and each language whose runtime classes are loaded. */
    private static List<String> languages(final HeapGraph g) {
        Set<String> out = new LinkedHashSet<>(List.of("Java"));
        for (int i = 0; i < g.records.length; i++) {
            String name = g.classNameAt(i);
            for (Map.Entry<String, String> e : LANGUAGES.entrySet()) {
                if (name.startsWith(e.getKey())) out.add(e.getValue());
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * The region size of G1 or Shenandoah: the -XX region-size argument, else the ergonomic one of
     * the maximum heap (max heap / 2048 rounded down to a power of two, 1 MB to 32 MB for G1 and
     * 256 KB to 32 MB for Shenandoah); 0 when neither is in the dump.
     */
    private static long regionSize(final String gc, final List<String> args) {
        if (!"G1".equals(gc) && !"Shenandoah".equals(gc)) return 0;
        long explicit = 0, maxHeap = 0;
        for (String arg : args) {
            Matcher m = SIZE_FLAG.matcher(arg);
            if (!m.matches()) continue;
            long bytes = Long.parseLong(m.group(1)) << switch (m.group(2).toLowerCase(Locale.ROOT)) {
                case "k" -> 10;
                case "m" -> 20;
                case "g" -> 30;
                case "t" -> 40;
                default -> 0;
            };
            if (arg.contains("RegionSize")) explicit = bytes;
            else maxHeap = bytes;
        }
        if (explicit > 0 || maxHeap == 0) return explicit;
        long min = "G1".equals(gc) ? 1 << 20 : 256 << 10;
        return Math.min(32 << 20, Math.max(min, Long.highestOneBit(Math.max(1, maxHeap / 2048))));
    }

    /** The (redacted) -XX and heap-size arguments, and settings the dump shows that differ from the defaults. */
    private static List<String> notableFlags(final HeapGraph g, final List<String> redactedArgs) {
        List<String> out = new ArrayList<>();
        for (String arg : redactedArgs) {
            if (arg.startsWith("-XX:") || arg.startsWith("-Xm") || arg.startsWith("-Xss")) out.add(arg);
        }
        if (g.findClassId("java/lang/String") >= 0 && !JvmFacts.readCompactStrings(g)) out.add("compact strings off");
        int high = g.findClassId("java/lang/Integer$IntegerCache") < 0 ? 127 : JvmFacts.readIntegerCacheHigh(g).orElse(127);
        if (high > 127) out.add("Integer cache up to " + high);
        return out;
    }

    /** Container hints: Kubernetes variables, a container variable, or loaded cgroup metrics. */
    private static String container(final HeapGraph g) {
        Map<String, String> env;
        try {
            env = JvmFacts.readEnvironment(g, null);
        } catch (RuntimeException e) {
            env = Map.of();
        }
        List<String> hints = new ArrayList<>();
        if (env.containsKey("KUBERNETES_SERVICE_HOST")) hints.add("Kubernetes pod (KUBERNETES_SERVICE_HOST set)");
        if (env.containsKey("container")) hints.add("container runtime variable set");
        for (String v : List.of("1", "2")) {
            if (!g.instancesOf("jdk.internal.platform.cgroupv" + v + ".CgroupV" + v + "Subsystem").isEmpty()) {
                hints.add("cgroup v" + v + " container metrics in use");
            }
        }
        return hints.isEmpty() ? "none detected" : String.join("; ", hints);
    }

    /**
     * Eight-byte-ID dumps only: null when no record has an unaligned ID; the heuristic holds when
     * only instance records have them, and the counts are of those instances.
     */
    private static Valhalla valhalla(final HeapGraph g) {
        LoadStats st = g.stats;
        long instances = st.unalignedInstances.sum(), others = st.unalignedClassDumps.sum() + st.unalignedObjArrays.sum() + st.unalignedPrimArrays.sum();
        if (g.identifierSize != 8 || instances + others == 0) return null;
        if (others > 0) {
            return new Valhalla("UNSUPPORTED_OR_AMBIGUOUS", others + " class or array records have unaligned IDs, which the "
                    + "generated-ID convention gives only to flattened instance records", instances, 0, 0);
        }
        long live = 0;
        for (long v = 1, n = g.addressIndex.size(); v < n; v++) {
            if (HprofUtil.isSpecial(g.addressIndex.get(v)) && g.isLive(v)) live++;
        }
        return new Valhalla("DETECTED_IMPLEMENTATION_HEURISTIC", null, instances, live, instances - live);
    }
}
