/*
 * Tests HeapAnalysis against a dump of a child JVM that runs this class's main. Before any test,
 * the child is started and its jcmd class histogram is saved; an -all heap dump is taken and
 * loaded once into the shared static graph g, which is analysed with default settings. A jcmd -all
 * option includes unreachable objects, so the dropped array stays in both outputs. Tests that
 * re-run analyse with other settings restore it in a finally block, because g is shared. The
 * mapping test renames classes in g for good, so it carries the highest order.
 */
package io.ixdatra.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.ixdatra.ChildJvm;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analysis on a dump (all objects, garbage included) of a child JVM that keeps a holder of a
 * known array and a WeakReference alone keeping another: shallow sizes against the child's own
 * class histogram, reachability, dominators and retained sizes, the reference filter and a mapping.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class HeapAnalysisTest {

    /** Holds the array the tests look for. */
    public static final class Holder {
        /**
         * 100,000 longs give a shallow size of 16 + 8 × 100,000 = 800,016 bytes, which the tests
         * check under both oop layouts.
         */
        final long[] payload = new long[100_000];
    }

    /**
     * Static fields keep the Holder reachable through the class, and the int[] only through the
     * WeakReference.
     */
    static Holder holder;
    static WeakReference<int[]> weak;
    static byte[] dropped;

    /** Child JVM main (also the fixture of HeapDumpToolsTest): keeps the objects, drops one, waits to be dumped. */
    public static void main(final String[] args) throws Exception {
        holder = new Holder();
        weak = new WeakReference<>(new int[50_000]);
        // Allocated and then nulled at once, so the 12,345-byte array is unreachable when dumped
        // but still present, because the dump includes all objects.
        dropped = new byte[12_345];
        dropped = null;
        // Writing the marker file named by the first argument tells the parent that the objects
        // are in place.
        Files.writeString(Path.of(args[0]), "ready");
        // The sleep keeps the child alive long enough to be dumped; @AfterAll kills it.
        Thread.sleep(120_000);
    }

    @TempDir
    static Path dir;
    private static Process child;
    private static HeapGraph g;
    private static List<String> histogram;

    @BeforeAll
    static void dumpChild() throws Exception {
        child = ChildJvm.startReady(HeapAnalysisTest.class, dir);
        String pid = Long.toString(child.pid());
        Path dump = dir.resolve("analysis.hprof");
        // The histogram is taken with -all, like the dump, so the unreachable array is counted on
        // both sides; jcmd's exit code must be 0.
        assertEquals(0, ChildJvm.run(List.of(ChildJvm.jcmd(), pid, "GC.class_histogram", "-all"), dir.resolve("histogram.txt")));
        ChildJvm.heapDump(child, dump.toString(), "-all");
        histogram = Files.readAllLines(dir.resolve("histogram.txt"));
        // The hook given to load runs a first analysis with all settings left null.
        g = LoadedDumps.load(dump.toString(), dump, graph -> HeapAnalysis.analyse(graph, settings(null, null)));
    }

    @AfterAll
    static void stop() {
        if (child != null) child.destroyForcibly();
        LoadedDumps.close(g.key(), k -> k);
    }

    private static HeapAnalysis.Settings settings(final Boolean compressedOops, final List<String> excludeRefs) {
        // Only compressedOops (second) and the excluded reference kinds (last) are set; every
        // other component stays null.
        return new HeapAnalysis.Settings(null, compressedOops, null, null, null, null, excludeRefs);
    }

    /** Bytes per instance of a class in the child's histogram. */
    private static long histogramSize(final String className) {
        for (String line : histogram) {
            // A data row splits as "num:", instances, bytes, class name. For example, "812: 1 16
            // …$Holder" gives 16 / 1 = 16. Header and total rows have fewer than four columns and
            // are skipped.
            String[] cols = line.trim().split("\\s+");
            if (cols.length >= 4 && cols[3].equals(className)) return Long.parseLong(cols[2]) / Long.parseLong(cols[1]);
        }
        throw new AssertionError(className + " not in the histogram");
    }

    @Test
    void shallowSizesFollowTheLayout() {
        long holderObject = TestObjects.only(g, Holder.class.getName());
        long array = TestObjects.field(g, holderObject, "payload");
        // The child is expected to use compressed oops and to run the same JDK feature release as
        // this test.
        assertTrue(g.format.compressedOops());
        assertEquals(Runtime.version().feature(), g.format.jdkVersion());
        assertEquals(histogramSize(Holder.class.getName()), g.shallowSize(holderObject));
        assertEquals(histogramSize("java.lang.ref.WeakReference"), g.shallowSize(g.instancesOf("java.lang.ref.WeakReference").getFirst()));
        assertEquals(16 + 8 * 100_000, g.shallowSize(array));

        // Forcing compressedOops off must change instance layout but not the primitive array.
        HeapAnalysis.analyse(g, settings(false, null));
        try {
            // 12-byte header and an 8-byte reference: 24 bytes; the long[] is as before.
            assertEquals(24, g.shallowSize(holderObject));
            assertEquals(16 + 8 * 100_000, g.shallowSize(array));
        } finally {
            // The layout is restored even if an assertion failed, so later tests see the loaded
            // state.
            HeapAnalysis.analyse(g, settings(true, null));
        }
    }

    @Test
    void retainedSizesFollowTheDominatorTree() {
        long holderObject = TestObjects.only(g, Holder.class.getName());
        long array = TestObjects.field(g, holderObject, "payload");
        // The Holder is expected to be the immediate dominator of its payload.
        assertEquals(holderObject, g.owners.get(array));
        assertTrue(g.retainedSizes.get(holderObject) >= g.shallowSize(array) + g.shallowSize(holderObject));
        // Holder has one instance, so its class record's retained size must equal that instance's.
        assertEquals(g.retainedSizes.get(holderObject), g.records[(int) g.typeIds.get(holderObject)].retainedSize);
        assertEquals(1, g.records[(int) g.typeIds.get(holderObject)].instanceCount);

        long dropped = -1;
        // Dense indexes start at 1. Each byte[] whose size is 12,345 (one byte per element) is the
        // dropped array.
        for (long v = 1; v < g.addressIndex.size(); v++) {
            if ("[B".equals(g.classNameAt(g.typeIds.get(v))) && g.sizes.get(v) == 12_345) dropped = v;
        }
        assertFalse(g.isLive(dropped));
        assertEquals(0, g.retainedSizes.get(dropped));
        // The dump holds garbage, so live bytes must fall short of the total.
        assertTrue(g.liveBytes < g.totalBytes);
    }

    @Test
    void excludedReferenceKindsLeaveTheDominatorTree() {
        long weakRef = -1, referent = -1;
        for (long ref : g.instancesOf("java.lang.ref.WeakReference")) {
            long target = TestObjects.field(g, ref, "referent");
            // target > 0 skips WeakReferences with no referent. The one wanted holds 4 × 50,000 =
            // 200,000 bytes of ints.
            if (target > 0 && g.sizes.get(target) == 4L * 50_000) {
                weakRef = ref;
                referent = target;
            }
        }
        // With weak edges counted, the WeakReference dominates its referent.
        assertTrue(g.retainedSizes.get(weakRef) >= g.shallowSize(referent));
        HeapAnalysis.analyse(g, settings(null, List.of("weak")));
        try {
            assertEquals(g.shallowSize(weakRef), g.retainedSizes.get(weakRef));
            assertTrue(g.isLive(referent));
            // With weak edges excluded, the referent is still live but has no owner and retains
            // only itself.
            assertEquals(0, g.owners.get(referent));
            assertEquals(g.shallowSize(referent), g.retainedSizes.get(referent));
        } finally {
            // Re-analysing in finally keeps the shared graph from staying with weak edges
            // excluded.
            HeapAnalysis.analyse(g, settings(null, List.of()));
        }
    }

    /** Runs last, as it renames the holder class. */
    @Test
    @Order(Integer.MAX_VALUE)
    void aMappingRenamesClassesAndFieldsOnce() throws Exception {
        Path mapping = dir.resolve("mapping.txt");
        // Each line maps the dump's name on the right to the new name on the left, for the class
        // and then for its indented field line.
        Files.writeString(mapping, "com.example.Cart -> " + Holder.class.getName() + ":\n    long[] items -> payload\n");
        HeapAnalysis.applyMapping(g, mapping, "mapping.txt");
        long cart = g.findClassId("com.example.Cart");
        assertEquals(g.typeIds.get(g.instancesOf("com.example.Cart").getFirst()), cart);
        assertTrue(g.fieldIndex(g.records[(int) cart], "items") >= 0);
        assertEquals(-1, g.findClassId(Holder.class.getName()));
        // A second application must be refused, because the class is already renamed.
        assertThrows(IllegalArgumentException.class, () -> HeapAnalysis.applyMapping(g, mapping, "mapping.txt"));
    }
}
