/*
 * The analysis of a loaded heap dump that every heap tool reads: the layout (HeapFormat, auto-detected
 * or set by the caller) and the shallow sizes it gives, the names of a ProGuard/R8 mapping,
 * reachability from the GC roots (live vs garbage), the dominator tree and retained sizes, and
 * per-class totals of the live objects.
 *
 * The dominator tree is computed over the forward and reverse CSR from the synthetic top node with
 * the semi-NCA algorithm: an iterative depth-first numbering, Lengauer-Tarjan semi-dominators with
 * path compression (pointer reversal instead of a stack), then each immediate dominator as the
 * nearest common ancestor of the DFS parent and the semi-dominator. Every table is off the Java heap
 * and indexed by node or by preorder number, so the work fits graphs of 100M+ nodes. Edges whose
 * flag is in the exclude mask (weak/soft/phantom/final referents) are left out; a live object only
 * reachable through such an edge hangs off the top node.
 */
package io.ixdatra.reader;

import io.ixdatra.core.LongBitSet;
import io.ixdatra.core.ProguardMapping;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Layout, reachability, dominators, retained sizes and class totals of a {@link HeapGraph}. */
public final class HeapAnalysis {
    private static final Logger LOG = LoggerFactory.getLogger(HeapAnalysis.class);

    /**
     * Layout and filter settings of a read or reconfigure call; a null value keeps the current
     * setting (on a first analysis: the auto-detected one, and no excluded reference kinds).
     */
    public record Settings(Integer jdkVersion, Boolean compressedOops, Boolean compressedClassPointers,
                           Boolean compactObjectHeaders, Boolean legacyFieldLayout, Integer arrayBaseOffset,
                           List<String> excludeRefs) {}

    private final HeapGraph g;
    private final int mask;
    private final LongWordArray fwdOffsets, fwdTargets, revOffsets, revTargets;
    /** node -> preorder number (0: not reached); preorder -> node, DFS parent then idom, semi, label, ancestor. */
    private AdaptiveLongArray dfn, vertex, parent, semi, label, ancestor;

    private HeapAnalysis(final HeapGraph g, final int mask) {
        this.g = g;
        this.mask = mask;
        fwdOffsets = g.forward.offsets();
        fwdTargets = g.forward.targets();
        revOffsets = g.reverse.offsets();
        revTargets = g.reverse.targets();
    }

    /**
     * Applies {@code settings} over the graph's current layout (auto-detected on its first analysis)
     * and computes shallow sizes, reachability, dominators, retained sizes and class totals.
     */
    public static HeapGraph analyse(final HeapGraph g, final Settings settings) {
        boolean fresh = g.live == null;
        HeapFormat base = fresh ? detect(g) : g.format;
        int jdk = settings.jdkVersion() != null ? settings.jdkVersion() : base.jdkVersion();
        boolean oops = settings.compressedOops() != null ? settings.compressedOops() : base.compressedOops();
        boolean classPointers = settings.compressedClassPointers() != null ? settings.compressedClassPointers()
                : fresh ? oops || jdk >= 15 : base.usesCompressedClassPointers();
        boolean compact = settings.compactObjectHeaders() != null ? settings.compactObjectHeaders() : base.compactObjectHeaders();
        boolean legacy = settings.legacyFieldLayout() != null ? settings.legacyFieldLayout()
                : settings.jdkVersion() != null ? jdk < 15 || zing(g) : base.legacyFieldLayout();
        int arrayBase = settings.arrayBaseOffset() != null ? settings.arrayBaseOffset() : base.arrayBaseOffset();
        int mask = settings.excludeRefs() != null ? ReferenceTypes.parseRefTypes(settings.excludeRefs())
                : fresh ? 0 : g.excludeRefs;
        HeapFormat format = new HeapFormat(oops, classPointers, compact, jdk, legacy, arrayBase);
        long start = System.nanoTime();
        layout(g, format);
        g.excludeRefs = mask;
        new HeapAnalysis(g, mask).run();
        LOG.info("Analysed {} ({}; excluded refs: {}) in {} ms", g.key, format.label(),
                ReferenceTypes.describeFlags(mask), (System.nanoTime() - start) / 1_000_000);
        return g;
    }

    /**
     * Renames the classes and instance fields through a ProGuard/R8 mapping, once per graph: field
     * names are looked up under their declaring class's obfuscated name before classes are renamed.
     */
    public static void applyMapping(final HeapGraph g, final Path path, final String shown) throws IOException {
        if (g.mappingPath != null) {
            throw new IllegalArgumentException("A mapping is already applied to " + g.key + " (" + g.mappingPath
                    + "); reload the heap dump to change it");
        }
        ProguardMapping mapping = ProguardMapping.load(path);
        HeapRecord[] records = g.records;
        String[] obfuscated = new String[records.length];
        for (int t = 0; t < records.length; t++) {
            obfuscated[t] = records[t] == null ? null : g.strings.stringAt(records[t].nameIndex());
        }
        Map<String, Integer> added = new HashMap<>();
        for (int t = 0; t < records.length; t++) {
            HeapRecord rec = records[t];
            int[] levels = rec == null ? null : rec.fieldIndexes;
            if (levels == null) continue;
            int[] names = rec.fieldNames().clone();
            // Level by level, leaf first: the classes of the chain that declare fields.
            int level = 0;
            for (int c = t; c >= 0 && level < levels.length; c = g.superIndexes[c]) {
                int superIndex = g.superIndexes[c];
                int inherited = superIndex < 0 || records[superIndex] == null ? 0 : records[superIndex].fieldTypes().length;
                if (records[c] == null || records[c].fieldTypes().length == inherited) continue;
                for (int i = level == 0 ? 0 : levels[level - 1]; i < levels[level]; i++) {
                    String name = g.strings.stringAt(names[i]);
                    String original = name == null ? null : mapping.deobfuscateMemberName(obfuscated[c], name);
                    if (original != null && !original.equals(name)) names[i] = added.computeIfAbsent(original, g.strings::addExtra);
                }
                level++;
            }
            rec.setFieldNames(names);
        }
        for (int t = 0; t < records.length; t++) {
            // Names are kept in slash form; a name without a package comes back dotted.
            String original = obfuscated[t] == null ? null : mapping.deobfuscateClassName(obfuscated[t]).replace('.', '/');
            if (original != null && !original.equals(obfuscated[t])) {
                records[t].setNameIndex(added.computeIfAbsent(original, g.strings::addExtra));
            }
        }
        g.renameClasses();
        g.mappingPath = shown;
    }

    /**
     * The layout the dump shows: the loader's compressed-reference evidence, the JDK version of
     * java.version (15 when unknown), compressed class pointers with compressed references or from
     * JDK 15 on, and the legacy field layout below JDK 15, on Zing (whose arrays start at 16) or
     * with -XX:-UseEmptySlotsInSupers or -XX:-UseNewFieldLayout.
     */
    private static HeapFormat detect(final HeapGraph g) {
        Map<String, String> props = systemProperties(g);
        int jdk = featureVersion(props.get("java.version"));
        boolean oops = g.format.compressedOops();
        boolean zing = zing(props);
        boolean oldLayout = JvmStateReader.jvmArguments(g).stream().map(JvmArgument::text)
                .anyMatch(a -> a.equals("-XX:-UseEmptySlotsInSupers") || a.equals("-XX:-UseNewFieldLayout"));
        HeapFormat auto = new HeapFormat(oops, oops || jdk >= 15, false, jdk, jdk < 15 || zing || oldLayout, 0);
        return zing && auto.objectHeaderSize(g.identifierSize) == 8
                ? new HeapFormat(oops, auto.usesCompressedClassPointers(), false, jdk, true, 16) : auto;
    }

    /** The dump's system properties, empty when they cannot be read. */
    static Map<String, String> systemProperties(final HeapGraph g) {
        try {
            return JvmFacts.readSystemProperties(g);
        } catch (RuntimeException e) {
            LOG.debug("No system properties in {}: {}", g.key, e.getMessage());
            return Map.of();
        }
    }

    /** The feature version of a java.version value ("1.8.0_402" gives 8, "21.0.2" gives 21), else 15. */
    static int featureVersion(final String version) {
        if (version == null) return 15;
        String v = version.startsWith("1.") ? version.substring(2) : version;
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end))) end++;
        return end == 0 ? 15 : Integer.parseInt(v.substring(0, end));
    }

    private static boolean zing(final HeapGraph g) {
        return zing(systemProperties(g));
    }

    private static boolean zing(final Map<String, String> props) {
        return props.getOrDefault("java.vm.name", "").toLowerCase(Locale.ROOT).contains("zing");
    }

    /** Sets the format and the per-class size table shallowSize reads. */
    private static void layout(final HeapGraph g, final HeapFormat format) {
        int idSize = g.identifierSize;
        long[] sizes = new long[g.records.length];
        for (int t = 0; t < sizes.length; t++) {
            HeapRecord rec = g.records[t];
            if (rec == null) continue;
            sizes[t] = switch (rec.getKind()) {
                case 1 -> format.arrayBase(idSize, Math.max(1, ObjectFormatter.elementSize(g.classNameAt(t))));
                case 2 -> format.arrayBase(idSize, format.referenceSize(idSize));
                // class objects: a java.lang.Class instance, its statics added per class object
                default -> format.instanceSize(rec.fieldTypes(), rec.fieldIndexes, idSize);
            };
        }
        g.format = format;
        g.objectHeaderSize = format.objectHeaderSize(idSize);
        g.compressedRefs = format.compressedOops();
        g.classSizes = sizes;
    }

    /** Reachability, dominators, retained sizes and class totals; swaps the results into the graph. */
    private void run() {
        long objects = g.addressIndex.size();
        long nodes = HprofUtil.nodeCount(objects);
        long top = HprofUtil.rangeStart(objects, 1);
        LongBitSet live = reach(top, nodes);
        LongWordArray retained = LongWordArray.create(nodes);
        LongWordArray owners = LongWordArray.create(nodes);
        dfn = indexArray(nodes, nodes + 2);
        vertex = indexArray(nodes + 2, nodes);
        parent = indexArray(nodes + 2, nodes + 2);
        semi = indexArray(nodes + 2, nodes + 2);
        label = indexArray(nodes + 2, nodes + 2);
        ancestor = indexArray(nodes + 2, nodes + 2);
        try {
            long n = dfs(top, 0, 0);
            // A live object that only an excluded reference reaches hangs off the top node.
            for (long v = 1; mask != 0 && v < objects; v++) {
                if (live.get(v) && dfn.get(v) == 0 && excludedInbound(v)) n = dfs(v, 1, n);
            }
            dominators(n);
            shallowTotals(objects, live, retained);
            for (long i = n; i >= 2; i--) {
                long node = vertex.get(i), dom = vertex.get(parent.get(i));
                retained.set(dom, retained.get(dom) + retained.get(node));
                if (dom < objects) owners.set(node, dom);
            }
            classRetained(n, objects, retained);
        } finally {
            for (AdaptiveLongArray a : new AdaptiveLongArray[] {dfn, vertex, parent, semi, label, ancestor}) a.close();
        }
        LongBitSet oldLive = g.live;
        LongWordArray oldRetained = g.retainedSizes, oldOwners = g.owners;
        g.live = live;
        g.retainedSizes = retained;
        g.owners = owners;
        if (oldLive != null) {
            oldLive.close();
            oldRetained.close();
            oldOwners.close();
        }
    }

    /** Marks every node reachable from {@code top} over all edges. */
    private LongBitSet reach(final long top, final long nodes) {
        LongBitSet live = new LongBitSet(nodes);
        AdaptiveLongArray stack = indexArray(nodes, nodes);
        long size = 0;
        stack.set(size++, top);
        live.set(top);
        while (size > 0) {
            long v = stack.get(--size);
            for (long e = fwdOffsets.get(v), end = fwdOffsets.get(v + 1); e < end; e++) {
                long w = GraphBuilder.payloadOf(fwdTargets.get(e));
                if (!live.get(w)) {
                    live.set(w);
                    stack.set(size++, w);
                }
            }
        }
        stack.close();
        return live;
    }

    /** Whether an excluded reference kind points at the node. */
    private boolean excludedInbound(final long node) {
        for (long e = revOffsets.get(node), end = revOffsets.get(node + 1); e < end; e++) {
            if ((GraphBuilder.tagOf(revTargets.get(e)) & mask) != 0) return true;
        }
        return false;
    }

    /**
     * Numbers the nodes reachable from {@code start} over included edges in depth-first preorder
     * after {@code n}, {@code start} getting DFS parent {@code parentNumber}; returns the last
     * number. The DFS stack is the parent chain, and label holds each node's next edge meanwhile.
     */
    private long dfs(final long start, final long parentNumber, final long n0) {
        long n = n0 + 1;
        dfn.set(start, n);
        vertex.set(n, start);
        parent.set(n, parentNumber);
        long v = n;
        while (v != parentNumber) {
            long node = vertex.get(v), row = fwdOffsets.get(node), end = fwdOffsets.get(node + 1);
            long k = label.get(v), next = -1;
            while (row + k < end) {
                long t = fwdTargets.get(row + k++);
                if ((GraphBuilder.tagOf(t) & mask) == 0 && dfn.get(GraphBuilder.payloadOf(t)) == 0) {
                    next = GraphBuilder.payloadOf(t);
                    break;
                }
            }
            label.set(v, k);
            if (next < 0) {
                v = parent.get(v);
            } else {
                dfn.set(next, ++n);
                vertex.set(n, next);
                parent.set(n, v);
                v = n;
            }
        }
        return n;
    }

    /** Turns parent[i] into the preorder number of i's immediate dominator, for i in 2..n. */
    private void dominators(final long n) {
        for (long i = 1; i <= n; i++) {
            semi.set(i, i);
            label.set(i, i);
        }
        for (long w = n; w >= 2; w--) {
            long p = parent.get(w), s = w;
            if (p == 1) {
                s = 1;
            } else {
                long node = vertex.get(w);
                for (long e = revOffsets.get(node), end = revOffsets.get(node + 1); e < end; e++) {
                    long t = revTargets.get(e);
                    long v = (GraphBuilder.tagOf(t) & mask) == 0 ? dfn.get(GraphBuilder.payloadOf(t)) : 0;
                    if (v != 0) s = Math.min(s, semi.get(eval(v)));
                }
            }
            semi.set(w, s);
            ancestor.set(w, p);
        }
        for (long w = 2; w <= n; w++) {
            long s = semi.get(w), x = parent.get(w);
            while (x > s) x = parent.get(x);
            parent.set(w, x);
        }
    }

    /** The node of least semi-dominator on v's path in the linked forest (v itself when unlinked). */
    private long eval(final long v) {
        long a = ancestor.get(v);
        if (a == 0) return v;
        if (ancestor.get(a) != 0) compress(v);
        return label.get(v);
    }

    /** Path compression without a stack: the path is walked up reversing links, then back down. */
    private void compress(final long v) {
        long u = v, prev = 0;
        while (ancestor.get(ancestor.get(u)) != 0) {
            long next = ancestor.get(u);
            ancestor.set(u, prev);
            prev = u;
            u = next;
        }
        long root = ancestor.get(u);
        while (prev != 0) {
            long x = prev;
            prev = ancestor.get(x);
            if (semi.get(label.get(u)) < semi.get(label.get(x))) label.set(x, label.get(u));
            ancestor.set(x, root);
            u = x;
        }
    }

    /**
     * One pass over the shallow sizes: total bytes, live count and bytes, the instance count and
     * shallow bytes of each class's live instances, and the shallow size each dominator-tree node's
     * retained size starts from.
     */
    private void shallowTotals(final long objects, final LongBitSet live, final LongWordArray retained) {
        HeapRecord[] records = g.records;
        for (HeapRecord rec : records) {
            if (rec != null) rec.instanceCount = rec.shallowSize = rec.retainedSize = 0;
        }
        long liveCount = 0, liveBytes = 0, totalBytes = 0;
        for (long v = 1; v < objects; v++) {
            long shallow = g.shallowSize(v);
            totalBytes += shallow;
            if (dfn.get(v) != 0) retained.set(v, shallow);
            if (!live.get(v)) continue;
            liveCount++;
            liveBytes += shallow;
            HeapRecord rec = recordOf(v);
            if (rec != null) {
                rec.instanceCount++;
                rec.shallowSize += shallow;
            }
        }
        g.liveCount = liveCount;
        g.liveBytes = liveBytes;
        g.totalBytes = totalBytes;
    }

    /**
     * The retained bytes of each class's instances that no instance of the same class dominates
     * (so nested instances are not counted twice), found by a walk of the dominator tree (children
     * rows in semi, child lists in label, cursors in ancestor).
     */
    private void classRetained(final long n, final long objects, final LongWordArray retained) {
        HeapRecord[] records = g.records;
        for (long i = 0; i <= n + 1; i++) semi.set(i, 0);
        for (long i = 2; i <= n; i++) semi.set(parent.get(i) + 1, semi.get(parent.get(i) + 1) + 1);
        for (long i = 1; i <= n + 1; i++) semi.set(i, semi.get(i) + semi.get(i - 1));
        for (long i = 1; i <= n; i++) ancestor.set(i, semi.get(i));
        for (long i = 2; i <= n; i++) {
            long p = parent.get(i), slot = ancestor.get(p);
            label.set(slot, i);
            ancestor.set(p, slot + 1);
        }
        for (long i = 1; i <= n; i++) ancestor.set(i, semi.get(i));
        int[] onPath = new int[records.length];
        long v = 1;
        while (v != 0) {
            long slot = ancestor.get(v);
            if (slot < semi.get(v + 1)) {
                ancestor.set(v, slot + 1);
                v = label.get(slot);
                long node = vertex.get(v);
                int t = node < objects ? (int) g.typeIds.get(node) : -1;
                if (t >= 0 && records[t] != null && onPath[t]++ == 0) records[t].retainedSize += retained.get(node);
            } else {
                long node = vertex.get(v);
                int t = node < objects ? (int) g.typeIds.get(node) : -1;
                if (t >= 0 && records[t] != null) onPath[t]--;
                v = parent.get(v);
            }
        }
    }

    private HeapRecord recordOf(final long dense) {
        long t = g.typeIds.get(dense);
        return t < 0 ? null : g.records[(int) t];
    }

    /** An off-heap table of {@code n} values below {@code bound}: ints when they fit, else longs. */
    private static AdaptiveLongArray indexArray(final long n, final long bound) {
        return bound < Integer.MAX_VALUE ? IntTable.create(n) : LongWordArray.create(n);
    }
}
