package io.ixdatra.mcp;

import static io.ixdatra.mcp.ToolCalls.call;
import static io.ixdatra.mcp.ToolCalls.error;
import static io.ixdatra.mcp.ToolCalls.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.ixdatra.ChildJvm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The heap-dump class tools on a dump of a child JVM that holds shapes, a buffer holder, statics and a thread of its own. */
class HeapClassToolsTest {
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
        final String password = "hunter2-secret";
    }

    /** Its statics alone keep an 80,000-byte array. */
    static final class Registry {
        static final long[] BIG = new long[10_000];
        static final List<Shape> SHAPES = new ArrayList<>();
    }

    /** Made and dropped before the dump: garbage in a dump taken with -all. */
    static final class Junk {
        final int n;

        Junk(final int n) {
            this.n = n;
        }
    }

    static void parkHere(final Object lock) throws InterruptedException {
        synchronized (lock) {
            lock.wait();
        }
    }

    /** Child JVM main: builds the fixture, starts the worker thread, touches the marker file, waits to be dumped. */
    public static void main(final String[] args) throws Exception {
        Holder holder = new Holder();
        for (int i = 1; i <= 3; i++) Registry.SHAPES.add(new Square("sq-" + i, i * 2.5));
        Registry.SHAPES.add(new Triangle("tri-1"));
        Registry.SHAPES.add(new Triangle("tri-2"));
        Registry.SHAPES.add(new RoundSquare());
        for (int i = 0; i < 100; i++) new Junk(i).toString();
        Thread worker = new Thread(() -> {
            try {
                parkHere(new Object());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "fixture-worker-42");
        worker.setDaemon(true);
        worker.start();
        Files.writeString(Path.of(args[0]), "ready");
        Thread.sleep(120_000);
        System.out.println(holder.buffer.length + Registry.BIG.length);
    }

    private static final String NAME = HeapClassToolsTest.class.getName();

    @TempDir
    static Path dir;
    private static Process child;
    private static String dump;

    @BeforeAll
    static void dumpChild() throws Exception {
        Path marker = dir.resolve("ready");
        child = ChildJvm.start(null, HeapClassToolsTest.class, List.of("-Xmx64m"), marker.toString());
        ChildJvm.awaitFile(marker, 300);
        Thread.sleep(500);
        dump = dir.resolve("classes.hprof").toString();
        assertEquals(0, ChildJvm.run(List.of(ChildJvm.jcmd(), Long.toString(child.pid()), "GC.heap_dump", "-all", dump), null));
        ok(call("heap_dump__read", Map.of("filePath", dump)));
    }

    @AfterAll
    static void stop() {
        if (child != null) child.destroyForcibly();
        if (dump != null) call("heap_dump__close", Map.of("filePath", dump));
    }

    @Test
    void classesRankTheFixtureClassesAcrossPages() {
        String page2 = ok(call("heap_dump__get_classes", Map.of("filePaths", List.of(dump), "className", NAME + "$",
                "sortBy", "count", "limit", 1, "offset", 1)));
        assertTrue(page2.contains("| 2 | " + NAME + "$Triangle @ 0x"), page2);
        assertTrue(page2.contains("Showing 2–2 of ") && page2.contains("; next page: offset=2"), page2);
        String packages = ok(call("heap_dump__get_classes", Map.of("filePaths", List.of(dump), "className", NAME,
                "groupBy", "package")));
        assertTrue(packages.contains("| 1 | io.ixdatra.mcp | 8 |"), packages);
        // The statics of Registry alone keep its 80,000-byte array; Junk is garbage only.
        String statics = ok(call("heap_dump__get_classes", Map.of("filePaths", List.of(dump), "className", NAME + "$",
                "sortBy", "static_retained")));
        assertTrue(statics.contains("| 1 | " + NAME + "$Registry @ 0x") && statics.contains(" | 0 | 0 B | 0 B | 78."), statics);
        assertFalse(statics.contains("$Junk"), statics);
        String garbage = ok(call("heap_dump__get_classes", Map.of("filePaths", List.of(dump), "className", "$Junk",
                "scope", "garbage")));
        assertTrue(garbage.contains("| 1 | " + NAME + "$Junk @ 0x") && garbage.contains(" | 100 | 1.6 KB | 0 B |"), garbage);
    }

    @Test
    void hierarchyShowsTheSuperChainAndTheSubclassTree() {
        String tree = ok(call("heap_dump__get_class_hierarchy", Map.of("filePath", dump, "className", "$Shape",
                "subclassMode", "recursive")));
        assertTrue(tree.contains("- java.lang.Object @ 0x"), tree);
        assertTrue(tree.contains("\n- " + NAME + "$Square @ 0x") && tree.contains("\n  - " + NAME + "$RoundSquare @ 0x"), tree);
        assertTrue(tree.contains("Subclasses (recursive, depth ≤ 4): 3"), tree);

        String choices = ok(call("heap_dump__get_class_hierarchy", Map.of("filePath", dump, "className", "Square")));
        assertTrue(choices.contains("matches 2 classes"), choices);
        // An instance's objectId resolves to its class; maxSubclasses caps the list.
        String squareId = instanceIds(NAME + "$Square").getFirst();
        String bySquare = ok(call("heap_dump__get_class_hierarchy", Map.of("filePath", dump, "objectId", squareId,
                "maxSubclasses", 0)));
        assertTrue(bySquare.startsWith("## Class hierarchy of " + NAME + "$Square @ 0x"), bySquare);
        assertTrue(bySquare.contains("Showing 0 of 1 subclasses"), bySquare);
    }

    @Test
    void gcRootsGroupDistinctObjectsPerType() {
        String roots = ok(call("heap_dump__get_gc_roots", Map.of("filePaths", List.of(dump), "type", "sticky_class",
                "limit", 0)));
        assertTrue(roots.contains("### sticky_class (") && roots.contains("java.lang.Class<java.lang.String>"), roots);
        assertFalse(roots.contains("### thread_obj"), roots);
        String threads = ok(call("heap_dump__get_gc_roots", Map.of("filePaths", List.of(dump), "type", "thread_obj",
                "limit", 1, "offset", 1)));
        assertTrue(threads.contains("| 2 | 0x") && threads.contains("Showing 2–2 of"), threads);
    }

    @Test
    void threadsShowTheWorkerStackStateAndFlags() {
        String full = ok(call("heap_dump__get_threads", Map.of("filePaths", List.of(dump), "sortBy", "name",
                "frame_limit", 4)));
        int at = full.indexOf("\"fixture-worker-42\" — java.lang.Thread @ 0x");
        assertTrue(at > 0, full);
        String worker = full.substring(at, full.indexOf("###", at));
        assertTrue(worker.contains("platform, state WAITING, daemon, priority 5, retained ") && !worker.contains("(— live)"), worker);
        assertTrue(worker.contains("at " + NAME + ".parkHere(HeapClassToolsTest.java:"), worker);
        assertTrue(worker.contains(" more frames"), worker);
        String summary = ok(call("heap_dump__get_threads", Map.of("filePaths", List.of(dump), "summary", true)));
        assertTrue(summary.contains("| fixture-worker-42 (java.lang.Thread @ 0x") && summary.contains("| platform | WAITING | true | 5 |"), summary);
    }

    @Test
    void instancesFilterProjectAndRedact() {
        String squares = ok(call("heap_dump__get_instances", Map.of("filePath", dump, "className", "$Square",
                "includeSubclasses", true, "fields", List.of("name", "edge", "nope"),
                "filters", List.of(Map.of("field", "name", "op", "startsWith", "value", "sq-"),
                        Map.of("field", "edge", "op", "gt", "value", 3)))));
        assertTrue(squares.startsWith("Resolved classes: ") && squares.contains(NAME + "$RoundSquare @ 0x"), squares);
        assertTrue(squares.contains(": 2 (live)") && squares.contains("| 5.0 | - |") && squares.contains("| 7.5 | - |"), squares);

        String holder = ok(call("heap_dump__get_instances", Map.of("filePath", dump, "className", "$Holder",
                "filters", List.of(Map.of("field", "buffer.@length", "op", "eq", "value", 50_000)))));
        assertTrue(holder.contains("| buffer | byte[] @ 0x") && holder.contains("| password |"), holder);
        assertTrue(holder.contains("REDACTED") && !holder.contains("hunter2"), holder);
        assertTrue(ok(call("heap_dump__get_instances", Map.of("filePath", dump, "className", "$Holder", "fields", List.of(),
                "filters", List.of(Map.of("field", "@retained", "op", "gte", "value", 50_000))))).contains(": 1 (live)"));
        assertTrue(ok(call("heap_dump__get_instances", Map.of("filePath", dump, "className", "$Junk")))
                .contains(": 0 (live)"));
        assertTrue(ok(call("heap_dump__get_instances", Map.of("filePath", dump, "className", "$Junk", "includeUnreachable", true,
                "filters", List.of(Map.of("field", "n", "op", "lt", "value", 10))))).contains(": 10 (live and unreachable)"));

        String strings = ok(call("heap_dump__get_instances", Map.of("filePath", dump, "className", "^java\\.lang\\.String$",
                "useRegex", true, "fields", List.of("*"), "filters", List.of(Map.of("field", "value", "op", "eq", "value", "tri-2")))));
        assertTrue(strings.contains(": 1 (live)") && strings.contains("| coder |"), strings);

        String big = ok(call("heap_dump__get_instances", Map.of("filePath", dump, "sortBy", "shallow", "limit", 1,
                "filters", List.of(Map.of("field", "@shallow", "op", "gte", "value", 80_000), Map.of("field", "@shallow", "op", "lt", "value", 80_100)))));
        assertTrue(big.contains("### #1 long[10000] @ 0x"), big);
    }

    @Test
    void mistakesGiveClearErrors() {
        error(call("heap_dump__get_classes", Map.of("filePaths", List.of(dump), "className", "NoSuchClass42")), "No class matches 'NoSuchClass42'");
        error(call("heap_dump__get_classes", Map.of("filePaths", List.of(dump), "sortBy", "flattened")), "DETECTED_IMPLEMENTATION_HEURISTIC");
        error(call("heap_dump__get_classes", Map.of("filePaths", List.of(dump), "className", "(", "useRegex", true)), "not a valid RE2 regex");
        error(call("heap_dump__get_class_hierarchy", Map.of("filePath", dump, "objectId", "0x1")), "No object 0x1");
        error(call("heap_dump__get_class_hierarchy", Map.of("filePath", dump)), "pass className or objectId");
        error(call("heap_dump__get_gc_roots", Map.of("filePaths", List.of(dump), "type", "stack")), "type must be one of");
        error(call("heap_dump__get_instances", Map.of("filePath", dump, "filters", List.of(Map.of("field", "@size", "op", "gt", "value", 1)))), "unknown pseudo-field @size");
        error(call("heap_dump__get_instances", Map.of("filePath", dump, "filters", List.of(Map.of("field", "a.@size", "op", "gt", "value", 1)))), "unknown path tail @size");
        error(call("heap_dump__get_instances", Map.of("filePath", dump, "filters", List.of(Map.of("field", "@shallow", "op", "contains", "value", "1")))), "numeric ops only");
        error(call("heap_dump__get_instances", Map.of("filePath", dump, "filters", List.of(Map.of("field", "x", "op", "like", "value", "1")))), "unknown filter op 'like'");
        error(call("heap_dump__get_instances", Map.of("filePath", dump, "fields", List.of("a.b"))), "plain declared field names");
    }

    /** Object IDs of a class's instances, as get_instances lists them. */
    private static List<String> instanceIds(final String className) {
        String text = ok(call("heap_dump__get_instances", Map.of("filePath", dump, "className", "^" + Pattern.quote(className) + "$",
                "useRegex", true, "fields", List.of())));
        List<String> ids = new ArrayList<>();
        for (Matcher m = Pattern.compile("\\| \\d+ \\| (0x[0-9a-f]+) \\|").matcher(text); m.find();) ids.add(m.group(1));
        return ids;
    }
}
