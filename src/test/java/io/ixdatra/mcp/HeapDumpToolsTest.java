/*
 * Runs the snapshot-management tools against two dumps of one running child JVM, a plain one and a
 * gzip one. The tests run in a fixed order because each builds on the loaded-dump state the
 * previous one left. The first reads both dumps, the second reconfigures the plain dump and the
 * third checks the list. The later ones move the default by reading the gzip dump again, test the
 * memory budget and an unreadable mapping on a copy, and close that copy by basename.
 */
package io.ixdatra.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.ixdatra.ChildJvm;
import io.ixdatra.reader.HeapAnalysisTest;
import io.ixdatra.reader.LoadedDumps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The snapshot tools (read, reconfigure_snapshot, list_snapshots, get_summary, close) on a child JVM's dumps. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeapDumpToolsTest {
    @TempDir
    static Path dir;
    private static Process child;
    /**
     * Both are full dumps of the same child taken with jcmd's -all option; the second is
     * gzip-compressed at level 1, and the plain one is the one reconfigured.
     */
    private static String plain, gzip;

    @BeforeAll
    static void dumpChild() throws Exception {
        // Both dumps come from this one child with nothing changed in between, so their summary
        // totals must match.
        child = ChildJvm.startReady(HeapAnalysisTest.class, dir);
        plain = dir.resolve("tools-plain.hprof").toString();
        gzip = dir.resolve("tools-multi.hprof.gz").toString();
        ChildJvm.heapDump(child, plain, "-all");
        ChildJvm.heapDump(child, gzip, "-all", "-gz=1");
    }

    @AfterAll
    static void stop() {
        if (child != null) child.destroyForcibly();
        ToolCalls.closeAll();
    }

    /** The value cell of a summary row. */
    private static String row(final String summary, final String name) {
        // Returns the whole first line that starts with the name cell, so callers compare complete
        // rows such as "| compressed_oops | true |". A missing row fails with the full summary in
        // the message.
        return summary.lines().filter(l -> l.startsWith("| " + name + " |")).findFirst()
                .orElseThrow(() -> new AssertionError("no row " + name + " in\n" + summary));
    }

    @Test
    @Order(1)
    void readLoadsPlainAndGzipDumpsWithTheSameSummary() {
        final String fromPlain = ToolCalls.readHeapDump(plain);
        assertTrue(fromPlain.contains("## Layout"), fromPlain);
        assertEquals("| compressed_oops | true |", row(fromPlain, "compressed_oops"));
        assertEquals("| jdk_version | " + Runtime.version().feature() + " |", row(fromPlain, "jdk_version"));
        assertEquals("| dominator_exclude_refs | none |", row(fromPlain, "dominator_exclude_refs"));
        final String fromGzip = ToolCalls.readHeapDump(gzip);
        // For the gzip dump the File row names the compression; the totals must still equal the
        // plain dump's.
        assertTrue(row(fromGzip, "File").contains("gzip with"), fromGzip);
        for (final String name : List.of("Heap size", "Live", "Garbage (unreachable)", "Objects", "Classes", "GC roots")) {
            assertEquals(row(fromPlain, name), row(fromGzip, name));
        }
        // A cache hit re-marks the dump as default without re-reading or applying new settings.
        final String again = ToolCalls.ok(ToolCalls.call("heap_dump__read", Map.of("filePath", plain, "compressed_oops", false)));
        assertTrue(again.contains("Already loaded"), again);
        // The compressed_oops false passed on the cached read was ignored, so the heap size
        // matches the first read.
        assertEquals(row(fromPlain, "Heap size"), row(again, "Heap size"));
    }

    @Test
    @Order(2)
    void reconfigureChangesLayoutAndFilterKeepingWhatIsOmitted() {
        // The summary is read before reconfiguring, to compare against.
        final String before = ToolCalls.ok(ToolCalls.call("heap_dump__get_summary", Map.of("filePaths", List.of(plain))));
        final String uncompressed = ToolCalls.ok(ToolCalls.call("heap_dump__reconfigure_snapshot",
                Map.of("filePath", plain, "compressed_oops", false)));
        assertEquals("| compressed_oops | false |", row(uncompressed, "compressed_oops"));
        // Changing the oop layout changes the computed heap size but not the number of objects.
        assertNotEquals(row(before, "Heap size"), row(uncompressed, "Heap size"));
        assertEquals(row(before, "Objects"), row(uncompressed, "Objects"));

        final String weak = ToolCalls.ok(ToolCalls.call("heap_dump__reconfigure_snapshot",
                Map.of("filePath", plain, "dominator_exclude_refs", List.of("weak"))));
        assertEquals("| dominator_exclude_refs | weak |", row(weak, "dominator_exclude_refs"));
        assertEquals("| compressed_oops | false |", row(weak, "compressed_oops"));
        final String legacy = ToolCalls.ok(ToolCalls.call("heap_dump__reconfigure_snapshot", Map.of("filePath", plain, "jdk_version", 11)));
        assertEquals("| legacy_field_layout | true |", row(legacy, "legacy_field_layout"));
        assertEquals("| dominator_exclude_refs | weak |", row(legacy, "dominator_exclude_refs"));

        // A mapping file that cannot be read makes reconfigure fail outright.
        ToolCalls.error(ToolCalls.call("heap_dump__reconfigure_snapshot",
                Map.of("filePath", plain, "mapping_path", dir.resolve("missing.txt").toString())), "could not be read");
    }

    @Test
    @Order(3)
    void listSnapshotsMarksTheDefault() {
        final String list = ToolCalls.ok(ToolCalls.call("heap_dump__list_snapshots", Map.of()));
        // The plain row still carries the previous test's settings: the default marker,
        // uncompressed oops and the weak exclusion.
        final String plainRow = list.lines().filter(l -> l.contains(plain)).findFirst().orElseThrow();
        assertTrue(plainRow.startsWith("| * |") && plainRow.contains("uncompressed oops") && plainRow.endsWith("| weak |"), list);
        // The gzip dump is not the default here, so its first cell is empty.
        assertTrue(list.lines().anyMatch(l -> l.startsWith("| | " + gzip + " |")), list);
    }

    @Test
    @Order(4)
    void getSummaryRendersTheReadSummaryWithoutParsing() {
        final String read = ToolCalls.readHeapDump(gzip);
        // Re-reading the loaded gzip dump makes it the default, so get_summary with no filePaths
        // returns the same text, and so does a call naming only its basename.
        assertEquals(read, ToolCalls.ok(ToolCalls.call("heap_dump__get_summary", Map.of())));
        assertEquals(read, ToolCalls.ok(ToolCalls.call("heap_dump__get_summary", Map.of("filePaths", List.of("tools-multi.hprof.gz")))));
    }

    @Test
    @Order(5)
    void readRefusesOverTheBudgetAndLoadsDespiteAnUnreadableMapping() throws Exception {
        ToolCalls.error(ToolCalls.call("heap_dump__read", Map.of("filePath", dir.resolve("none.hprof").toString())), "none.hprof");
        // The copy has a new path, so reading it is not a cache hit and has to pass the budget
        // check.
        final Path copy = Files.copy(Path.of(plain), dir.resolve("tools-copy.hprof"));
        System.setProperty(LoadedDumps.BUDGET_PROPERTY, "1");
        try {
            // With the budget property set to 1 the read is refused, and the error names the
            // already loaded plain dump.
            ToolCalls.error(ToolCalls.call("heap_dump__read", Map.of("filePath", copy.toString())), plain);
        } finally {
            // The property is cleared in finally so that the budget cannot refuse reads in later
            // tests.
            System.clearProperty(LoadedDumps.BUDGET_PROPERTY);
        }
        // Unlike reconfigure, read still loads the dump when the mapping cannot be read: it warns,
        // points to reconfigure_snapshot and records no mapping.
        final String loaded = ToolCalls.ok(ToolCalls.call("heap_dump__read",
                Map.of("filePath", copy.toString(), "mapping_path", dir.resolve("missing.txt").toString())));
        assertTrue(loaded.contains("could not be read") && loaded.contains("heap_dump__reconfigure_snapshot"), loaded);
        assertEquals("| mapping_path | none |", row(loaded, "mapping_path"));
    }

    @Test
    @Order(6)
    void closeFreesOneDumpByBasenameAndMovesTheDefault() {
        // Close accepts the basename alone and reports the full path it closed.
        final String closed = ToolCalls.ok(ToolCalls.call("heap_dump__close", Map.of("filePath", "tools-copy.hprof")));
        assertTrue(closed.contains("Closed " + dir.resolve("tools-copy.hprof")), closed);
        final String list = ToolCalls.ok(ToolCalls.call("heap_dump__list_snapshots", Map.of()));
        assertFalse(list.contains("tools-copy.hprof"), list);
        // The default named in the close reply must be the row marked * afterward; splitting on
        // the cell separators picks that row's path cell.
        assertTrue(closed.contains("Default snapshot: " + list.lines().filter(l -> l.startsWith("| * |")).findFirst().orElseThrow()
                .split(" \\| ")[1]), closed);
        // Closing the same name again finds no loaded dump.
        ToolCalls.error(ToolCalls.call("heap_dump__close", Map.of("filePath", "tools-copy.hprof")), "No loaded heap dump matches");
    }
}
