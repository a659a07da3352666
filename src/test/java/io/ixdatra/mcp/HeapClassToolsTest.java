/*
 * Runs a child JVM that builds a fixture: a small Shape hierarchy, a Holder with a 50,000-byte
 * buffer and a password field, Registry statics with a large long array, 100 dropped Junk objects
 * and a daemon worker parked in Object.wait. The child is dumped once with -all before the tests,
 * and the dump is loaded once. Each test calls a heap_dump tool through ToolCalls on that shared
 * dump and checks its text output. args picks filePaths for the classes, gc_roots and threads
 * tools and filePath for the rest. stop kills the child and closes the loaded dumps.
 */
package io.ixdatra.mcp;

import static io.ixdatra.mcp.ToolCalls.call;
import static io.ixdatra.mcp.ToolCalls.error;
import static io.ixdatra.mcp.ToolCalls.ok;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.ixdatra.ChildJvm;
import io.ixdatra.reader.TestObjects;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The heap-dump class tools on the dump of a child JVM holding shapes, a buffer holder, statics and a thread of its own. */
class HeapClassToolsTest {
    /**
     * Square and Triangle extend it directly and RoundSquare extends Square, so Shape has 3
     * subclasses counted recursively and Square has 1.
     */
    abstract static class Shape {
        final String name;
        final int sides;

        Shape(final String name, final int sides) {
            this.name = name;
            this.sides = sides;
        }
    }

    static class Square extends Shape {
        final double edge;

        Square(final String name, final double edge) {
            super(name, 4);
            this.edge = edge;
        }
    }

    /**
     * Its simple name also contains "Square", so className "Square" matches two classes; its name
     * "round-1" fails the "sq-" filter even when includeSubclasses resolves the class.
     */
    static final class RoundSquare extends Square {
        RoundSquare() {
            super("round-1", 1.5);
        }
    }

    static final class Triangle extends Shape {
        Triangle(final String name) {
            super(name, 3);
        }
    }

    /** Alone keeps a 50,000-byte buffer. */
    static final class Holder {
        final byte[] buffer = new byte[50_000];
        /**
         * The instances test expects this field's value to be redacted in the output.
         */
        final String password = "hunter2-secret";
    }

    /** Its statics alone keep an 80,000-byte array. */
    static final class Registry {
        static final long[] BIG = new long[10_000];
        /**
         * Holds all six shapes, keeping them live.
         */
        static final List<Shape> SHAPES = new ArrayList<>();
    }

    /** Made and dropped before the dump: garbage in a dump taken with -all. */
    static final class Junk {
        /**
         * Lets the instances test select by value: n < 10 matches i = 0..9, so 10 instances.
         */
        final int n;

        Junk(final int n) {
            this.n = n;
        }
    }

    /**
     * A named method, so the worker's stack shows a parkHere frame; waiting on a fresh lock that
     * nothing notifies keeps the thread WAITING.
     */
    static void parkHere(final Object lock) throws InterruptedException {
        synchronized (lock) {
            lock.wait();
        }
    }

    /** Child JVM main: builds the fixture, starts the worker thread, touches the marker file, waits to be dumped. */
    public static void main(final String[] args) throws Exception {
        // Read again in the final println, so Holder stays reachable through the sleep.
        Holder holder = new Holder();
        // sq-1..sq-3 get edges 2.5, 5.0 and 7.5; with two Triangles and one RoundSquare, Square's
        // 3 instances rank first by count and Triangle's 2 second.
        for (int i = 1; i <= 3; i++) Registry.SHAPES.add(new Square("sq-" + i, i * 2.5));
        Registry.SHAPES.add(new Triangle("tri-1"));
        Registry.SHAPES.add(new Triangle("tri-2"));
        Registry.SHAPES.add(new RoundSquare());
        // Each Junk is dropped right away, leaving 100 garbage instances for the garbage scope.
        for (int i = 0; i < 100; i++) new Junk(i).toString();
        Thread worker = new Thread(() -> {
            try {
                parkHere(new Object());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "fixture-worker-42");
        // A daemon cannot keep the child alive; the threads test also expects the daemon flag.
        worker.setDaemon(true);
        worker.start();
        Files.writeString(Path.of(args[0]), "ready");
        Thread.sleep(120_000);
        // Reading holder and Registry after the sleep keeps both reachable.
        System.out.println(holder.buffer.length + Registry.BIG.length);
    }

    /**
     * Outer binary name; nested classes are NAME + "$" + simple name.
     */
    private static final String NAME = HeapClassToolsTest.class.getName();

    @TempDir
    static Path dir;
    private static Process child;
    private static String dump;

    @BeforeAll
    static void dumpChild() throws Exception {
        child = ChildJvm.startReady(HeapClassToolsTest.class, dir);
        // The worker starts only just before the marker is written, so this pause lets it reach
        // wait and show as WAITING.
        Thread.sleep(500);
        dump = dir.resolve("classes.hprof").toString();
        // -all keeps the unreachable Junk objects for the garbage scope and includeUnreachable
        // checks.
        ChildJvm.heapDump(child, dump, "-all");
        ToolCalls.readHeapDump(dump);
    }

    @AfterAll
    static void stop() {
        if (child != null) child.destroyForcibly();
        ToolCalls.closeAll();
    }

    @Test
    void classesRankTheFixtureClassesAcrossPages() {
        // Sorted by count, Square (3) is row 1 and Triangle (2) is row 2; limit 1 at offset 1
        // shows row 2 alone and points to offset 2.
        String page2 = run("heap_dump__get_classes", "className", NAME + "$", "sortBy", "count", "limit", 1, "offset", 1);
        assertTrue(page2.contains("| 2 | " + NAME + "$Triangle @ 0x"), page2);
        assertTrue(page2.contains("Showing 2–2 of ") && page2.contains("; next page: offset=2"), page2);
        String packages = run("heap_dump__get_classes", "className", NAME, "groupBy", "package");
        assertTrue(packages.contains("| 1 | io.ixdatra.mcp | 8 |"), packages);
        // The statics of Registry alone keep its 80,000-byte array; Junk is garbage only.
        String statics = run("heap_dump__get_classes", "className", NAME + "$", "sortBy", "static_retained");
        // Registry has no instances, so its instance columns read 0 while its statics retain the
        // long array.
        assertTrue(statics.contains("| 1 | " + NAME + "$Registry @ 0x") && statics.contains(" | 0 | 0 B | 0 B | 78."), statics);
        // Junk has no live instances, so the default scope leaves it out.
        assertFalse(statics.contains("$Junk"), statics);
        String garbage = run("heap_dump__get_classes", "className", "$Junk", "scope", "garbage");
        // The garbage scope counts the 100 dropped Junks.
        assertTrue(garbage.contains("| 1 | " + NAME + "$Junk @ 0x") && garbage.contains(" | 100 | 1.6 KB | 0 B |"), garbage);
    }

    @Test
    void hierarchyShowsTheSuperChainAndTheSubclassTree() {
        String tree = run("heap_dump__get_class_hierarchy", "className", "$Shape", "subclassMode", "recursive");
        assertTrue(tree.contains("- java.lang.Object @ 0x"), tree);
        // RoundSquare is indented under Square, a second level of the subclass tree.
        assertTrue(tree.contains("\n- " + NAME + "$Square @ 0x") && tree.contains("\n  - " + NAME + "$RoundSquare @ 0x"), tree);
        assertTrue(tree.contains("Subclasses (recursive, depth ≤ 4): 3"), tree);

        String choices = run("heap_dump__get_class_hierarchy", "className", "Square");
        assertTrue(choices.contains("matches 2 classes"), choices);
        // An instance's objectId resolves to its class; maxSubclasses caps the list.
        String bySquare = run("heap_dump__get_class_hierarchy",
                "objectId", TestObjects.instances(dump, NAME + "$Square").getFirst(), "maxSubclasses", 0);
        assertTrue(bySquare.startsWith("## Class hierarchy of " + NAME + "$Square @ 0x"), bySquare);
        // maxSubclasses 0 lists none of Square's one subclass.
        assertTrue(bySquare.contains("Showing 0 of 1 subclasses"), bySquare);
    }

    @Test
    void gcRootsGroupDistinctObjectsPerType() {
        String roots = run("heap_dump__get_gc_roots", "type", "sticky_class", "limit", 0);
        // The type filter keeps other root types, thread_obj among them, out of the output.
        assertTrue(roots.contains("### sticky_class (") && roots.contains("java.lang.Class<java.lang.String>"), roots);
        assertFalse(roots.contains("### thread_obj"), roots);
        String threads = run("heap_dump__get_gc_roots", "type", "thread_obj", "limit", 1, "offset", 1);
        // Paging runs over the thread_obj roots: only row 2 is shown.
        assertTrue(threads.contains("| 2 | 0x") && threads.contains("Showing 2–2 of"), threads);
    }

    @Test
    void threadsShowTheWorkerStackStateAndFlags() {
        // frame_limit 4 cuts the worker's stack, hence the "more frames" note.
        String full = run("heap_dump__get_threads", "sortBy", "name", "frame_limit", 4);
        int at = full.indexOf("\"fixture-worker-42\" — java.lang.Thread @ 0x");
        assertTrue(at > 0, full);
        // The worker's section alone, up to the next heading.
        String worker = full.substring(at, full.indexOf("###", at));
        assertTrue(worker.contains("platform, state WAITING, daemon, priority 5, retained ")
                && !worker.contains("(— live)"), worker);
        assertTrue(worker.contains("at " + NAME + ".parkHere(HeapClassToolsTest.java:"), worker);
        assertTrue(worker.contains(" more frames"), worker);
        String summary = run("heap_dump__get_threads", "summary", true);
        assertTrue(summary.contains("| fixture-worker-42 (java.lang.Thread @ 0x")
                && summary.contains("| platform | WAITING | true | 5 |"), summary);
    }

    @Test
    void instancesFilterProjectAndRedact() {
        // includeSubclasses also resolves RoundSquare; "nope" names no field.
        String squares = run("heap_dump__get_instances", "className", "$Square", "includeSubclasses", true,
                "fields", List.of("name", "edge", "nope"),
                "filters", List.of(filter("name", "startsWith", "sq-"), filter("edge", "gt", 3)));
        assertTrue(squares.startsWith("Resolved classes: ") && squares.contains(NAME + "$RoundSquare @ 0x"), squares);
        // Only sq-2 and sq-3 pass (5.0 and 7.5 > 3): sq-1's 2.5 fails and round-1 fails the
        // prefix; the unknown field shows as "-".
        assertTrue(squares.contains(": 2 (live)") && squares.contains("| 5.0 | - |") && squares.contains("| 7.5 | - |"), squares);

        // buffer.@length reads the length of the array in field buffer.
        String holder = run("heap_dump__get_instances", "className", "$Holder",
                "filters", List.of(filter("buffer.@length", "eq", 50_000)));
        assertTrue(holder.contains("| buffer | byte[] @ 0x") && holder.contains("| password |"), holder);
        assertTrue(holder.contains("REDACTED") && !holder.contains("hunter2"), holder);
        assertTrue(run("heap_dump__get_instances", "className", "$Holder", "fields", List.of(),
                "filters", List.of(filter("@retained", "gte", 50_000))).contains(": 1 (live)"));
        // By default only live instances count, and no Junk is live.
        assertTrue(run("heap_dump__get_instances", "className", "$Junk").contains(": 0 (live)"));
        assertTrue(run("heap_dump__get_instances", "className", "$Junk", "includeUnreachable", true,
                "filters", List.of(filter("n", "lt", 10))).contains(": 10 (live and unreachable)"));

        // The anchored regex matches only java.lang.String; "*" shows every declared field, coder
        // among them.
        String strings = run("heap_dump__get_instances", "className", "^java\\.lang\\.String$", "useRegex", true,
                "fields", List.of("*"), "filters", List.of(filter("value", "eq", "tri-2")));
        assertTrue(strings.contains(": 1 (live)") && strings.contains("| coder |"), strings);

        // The window brackets Registry.BIG's size; with limit 1 the top row is expected to be that
        // long[10000].
        String big = run("heap_dump__get_instances", "sortBy", "shallow", "limit", 1,
                "filters", List.of(filter("@shallow", "gte", 80_000), filter("@shallow", "lt", 80_100)));
        assertTrue(big.contains("### #1 long[10000] @ 0x"), big);
    }

    @Test
    void mistakesGiveClearErrors() {
        // Each call pairs one bad argument with words its error must contain.
        refused("No class matches 'NoSuchClass42'", "heap_dump__get_classes", "className", "NoSuchClass42");
        refused("DETECTED_IMPLEMENTATION_HEURISTIC", "heap_dump__get_classes", "sortBy", "flattened");
        refused("not a valid RE2 regex", "heap_dump__get_classes", "className", "(", "useRegex", true);
        refused("No object 0x1", "heap_dump__get_class_hierarchy", "objectId", "0x1");
        refused("pass className or objectId", "heap_dump__get_class_hierarchy");
        refused("type must be one of", "heap_dump__get_gc_roots", "type", "stack");
        refused("unknown pseudo-field @size", "heap_dump__get_instances", "filters", List.of(filter("@size", "gt", 1)));
        refused("unknown path tail @size", "heap_dump__get_instances", "filters", List.of(filter("a.@size", "gt", 1)));
        refused("numeric ops only", "heap_dump__get_instances", "filters", List.of(filter("@shallow", "contains", "1")));
        refused("unknown filter op 'like'", "heap_dump__get_instances", "filters", List.of(filter("x", "like", "1")));
        refused("plain declared field names", "heap_dump__get_instances", "fields", List.of("a.b"));
    }

    /** A call on the fixture dump (filePaths for the tools that take it, else filePath) with the given name/value pairs. */
    private static Map<String, Object> args(final String tool, final Object... pairs) {
        // These three tools take a list of files; the others take a single filePath.
        boolean plural = List.of("heap_dump__get_classes", "heap_dump__get_gc_roots", "heap_dump__get_threads").contains(tool);
        return ToolCalls.args(plural ? Map.of("filePaths", List.of(dump)) : Map.of("filePath", dump), pairs);
    }

    private static String run(final String tool, final Object... pairs) {
        return ok(call(tool, args(tool, pairs)));
    }

    private static void refused(final String words, final String tool, final Object... pairs) {
        error(call(tool, args(tool, pairs)), words);
    }

    private static Map<String, Object> filter(final String field, final String op, final Object value) {
        // One filter entry in the shape the instances tool reads: field, op and value.
        return Map.of("field", field, "op", op, "value", value);
    }
}
