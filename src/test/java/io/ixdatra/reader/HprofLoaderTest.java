/*
 * Loads two dumps of a child JVM that holds one Fixture: a plain HPROF file and one written by
 * jcmd with -gz=1. It checks that the Fixture's class, fields, string, int array and HashMap entry
 * can all be found. Loads go through HeapGraph plus HprofLoader.populate().join() on a shared
 * two-thread pool, and one test uses a cached pool instead. Other tests check the persisted gzip
 * member index, that a single-member gzip is rejected, and SegmentedLongArray's removeLast and
 * append after concatenation.
 */
package io.ixdatra.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.ixdatra.ChildJvm;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads heap dumps that a child JVM writes, plain and as multi-member gzip, and finds known objects in them. */
class HprofLoaderTest {

    /** The object the child JVM keeps, with fields of each kind the graph reads. */
    static final class Fixture {
        /**
         * Each value is distinctive, so assertFixtureFound can look it up by content.
         */
        final int number = 4242;
        final String name = "fixture-name-7781";
        final int[] numbers = {11, 22, 33};
        /**
         * Copying into a HashMap fixes the field's class as java.util.HashMap, whose table array
         * the check walks.
         */
        final Map<String, String> map = new HashMap<>(Map.of("map-key-5512", "map-value-9034"));
    }

    /** Child JVM main: holds a Fixture, touches the marker file, waits to be dumped. */
    public static void main(final String[] args) throws Exception {
        Fixture held = new Fixture();
        Files.writeString(Path.of(args[0]), "ready");
        Thread.sleep(120_000);
        // Using held after the sleep keeps the local in use while the child waits, so the Fixture
        // stays reachable in the dump.
        System.out.println(held.name);
    }

    @TempDir
    static Path dir;
    private static Process child;
    private static ExecutorService executor;

    @BeforeAll
    static void dumpChild() throws Exception {
        child = ChildJvm.startReady(HprofLoaderTest.class, dir);
        ChildJvm.heapDump(child, dir.resolve("plain.hprof").toString());
        // -gz=1 makes jcmd write a gzip-compressed dump at level 1, which the test expects to hold
        // several gzip members.
        ChildJvm.heapDump(child, dir.resolve("multi.hprof.gz").toString(), "-gz=1");
        executor = Executors.newFixedThreadPool(2);
    }

    @AfterAll
    static void stop() {
        if (child != null) child.destroyForcibly();
        if (executor != null) executor.shutdownNow();
    }

    private static HeapGraph load(final Path dump, final Path cacheDir) {
        HeapGraph graph = new HeapGraph(dump.toString(), cacheDir);
        // join rethrows a load failure wrapped in CompletionException, which
        // singleMemberGzipIsRefused depends on.
        new HprofLoader(graph, executor).populate().join();
        return graph;
    }

    @Test
    void plainDumpLoadsWithItsObjects() {
        assertFixtureFound(load(dir.resolve("plain.hprof"), null));
    }

    @Test
    void plainDumpLoadsOnAPoolWithNoCoreThreads() {
        // A cached pool keeps no core threads; the one-minute preemptive timeout fails the test if
        // populate hangs on it.
        ExecutorService cached = Executors.newCachedThreadPool();
        try {
            HeapGraph graph = new HeapGraph(dir.resolve("plain.hprof").toString(), null);
            assertTimeoutPreemptively(Duration.ofMinutes(1), () -> new HprofLoader(graph, cached).populate().join());
            assertFixtureFound(graph);
        } finally {
            cached.shutdownNow();
        }
    }

    @Test
    void concatenatedFullChunksTakeRemoveLastThenAppend() {
        // Each array gets four values, so merged holds 1 to 8. removeLast drops 8, and append(9)
        // puts 9 back at index 7 (size 8), while index 6 keeps 7.
        SegmentedLongArray a = new SegmentedLongArray(2);
        SegmentedLongArray b = new SegmentedLongArray(2);
        for (long v = 1; v <= 4; v++) {
            a.append(v);
            b.append(v + 4);
        }
        SegmentedLongArray merged = SegmentedLongArray.concatenate(List.of(a, b));
        merged.removeLast();
        merged.append(9);
        assertEquals(8, merged.size());
        assertEquals(9, merged.get(7));
        assertEquals(7, merged.get(6));
    }

    @Test
    void multiMemberGzipLoadsAndKeepsItsMemberIndex() throws Exception {
        Path cache = dir.resolve("cache");
        HeapGraph graph = load(dir.resolve("multi.hprof.gz"), cache);
        // More than one member shows that the compressed dump was read as multi-member gzip.
        assertTrue(graph.gzMembers > 1);
        assertFixtureFound(graph);
        // A reopen reads the persisted member index instead of scanning the file.
        try (GzipHeapSource reopened = GzipHeapSource.open(dir.resolve("multi.hprof.gz"), cache.resolve("gz-member-index.bin"))) {
            assertEquals(graph.parsedLength, reopened.size());
            assertEquals(graph.gzMembers, reopened.memberCount());
        }
    }

    @Test
    void singleMemberGzipIsRefused() throws Exception {
        Path single = dir.resolve("single.hprof.gz");
        // GZIPOutputStream writes the whole copy as one gzip member, which the loader must reject.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(single))) {
            Files.copy(dir.resolve("plain.hprof"), out);
        }
        CompletionException e = org.junit.jupiter.api.Assertions.assertThrows(CompletionException.class,
                () -> load(single, null));
        // The loader's error reaches the test as the cause of the CompletionException thrown by
        // join.
        assertTrue(e.getCause().getMessage().contains("decompress the file first"), e.getCause().getMessage());
    }

    /** Finds the Fixture by class name, its fields by value, its strings by content and its arrays by element. */
    private static void assertFixtureFound(final HeapGraph g) {
        long cls = g.findClassId(Fixture.class.getName());
        List<Long> fixtures = new ArrayList<>();
        // Each dense index from 1 is checked against the Fixture class id, and exactly one
        // instance must match.
        for (long i = 1; i < g.addressIndex.size(); i++) if (g.typeIds.get(i) == cls) fixtures.add(i);
        assertEquals(1, fixtures.size());
        long fixture = fixtures.get(0);
        HeapRecord rec = g.records[(int) cls];
        long[] values = g.fieldValues(fixture);
        // fieldValues holds raw values by field position, so the int 4242 comes back as a long.
        assertEquals(4242, values[g.fieldIndex(rec, "number")]);
        assertEquals("fixture-name-7781", g.stringField(fixture, "name"));

        // Reference fields hold object addresses, and addressIndex.indexOf turns them into dense
        // indexes.
        long numbers = g.addressIndex.indexOf(values[g.fieldIndex(rec, "numbers")]);
        assertEquals("[I", g.classNameAt(g.typeIds.get(numbers)));
        // ByteBuffer reads big-endian by default, matching HPROF, so three getInt calls read the
        // 12 bytes as 11, 22, 33.
        ByteBuffer ints = ByteBuffer.wrap(g.readBytes(numbers));
        assertArrayEquals(new int[] {11, 22, 33}, new int[] {ints.getInt(), ints.getInt(), ints.getInt()});

        long map = g.addressIndex.indexOf(values[g.fieldIndex(rec, "map")]);
        assertEquals("java.util.HashMap", g.classNameAt(g.typeIds.get(map)));
        long[] mapFields = g.fieldValues(map);
        long table = g.addressIndex.indexOf(mapFields[g.fieldIndex(g.records[(int) g.typeIds.get(map)], "table")]);
        List<String> entries = new ArrayList<>();
        // Null table slots are skipped. The one mapping fills a single slot, so exactly one
        // "key=value" entry must appear.
        for (long node : g.arrayElements(table)) {
            if (node != 0) {
                long dense = g.addressIndex.indexOf(node);
                entries.add(g.stringField(dense, "key") + "=" + g.stringField(dense, "value"));
            }
        }
        assertEquals(List.of("map-key-5512=map-value-9034"), entries);

        long strings = 0;
        // Every object is checked for that string content, and at least one copy must exist.
        for (long i = 1; i < g.addressIndex.size(); i++) if ("fixture-name-7781".equals(g.stringOf(i))) strings++;
        assertTrue(strings >= 1);
    }
}
