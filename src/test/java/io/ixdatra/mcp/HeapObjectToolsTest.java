/*
 * Tests of the heap-dump object tools (detail, contents, GC root path, dominator tree, inbound
 * references) on a dump of a child JVM that holds a chain from a static field to an object with a
 * map, Strings, arrays and a WeakReference.
 */
package io.ixdatra.mcp;

import io.ixdatra.ChildJvm;
import io.ixdatra.reader.TestObjects;
import kotlin.collections.builders.ListBuilder;
import kotlin.collections.builders.SetBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import scala.collection.mutable.ArrayBuffer;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import static io.ixdatra.mcp.ToolCalls.call;
import static io.ixdatra.mcp.ToolCalls.error;
import static io.ixdatra.mcp.ToolCalls.ok;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The heap-dump object tools on a dump of a child JVM that holds a known object graph. */
class HeapObjectToolsTest {

    /** The static root of the chain Root.held -> Holder -> Middle -> Target. */
    public static final class Root {
        /**
         * Once hold() returns, this is the only strong path from a GC root to the Holder chain;
         * the root-path test expects the path to start at Root's class object and go through this
         * field.
         */
        static Holder held;
        /**
         * Keeps the Layouts instance reachable so the contents-count test can find each of its
         * fields in the dump.
         */
        static Layouts layouts;
    }

    /** A collection of each layout that get_object_contents reads from its own fields. */
    public static final class Layouts {
        /**
         * A new Vector has a backing array of 10 slots, so after the two adds in the constructor 8
         * slots stay null; the test still expects "2 elements" and no null row.
         */
        final Vector<String> vector = new Vector<>();
        final WeakHashMap<String, String> weak = new WeakHashMap<>(Map.of("weak-key", "weak-value"));
        final Hashtable<String, String> table = new Hashtable<>(Map.of("t1", "a", "t2", "b", "t3", "c"));
        final ConcurrentHashMap<String, String> concurrent = new ConcurrentHashMap<>(Map.of("c1", "a", "c2", "b"));
        final List<String> one = List.of("only");
        /**
         * Five pairs give the layout the test names ImmutableCollections$MapN, expected as 5
         * entries.
         */
        final Map<String, String> mapN = Map.of("k1", "1", "k2", "2", "k3", "3", "k4", "4", "k5", "5");
        /**
         * Left empty, like arrayBuffer, so both are expected as 0 elements; setBuilder gets two
         * elements in the constructor.
         */
        final ListBuilder<String> listBuilder = new ListBuilder<>();
        final SetBuilder<String> setBuilder = new SetBuilder<>();
        final ArrayBuffer<Object> arrayBuffer = new ArrayBuffer<>();

        Layouts() {
            vector.addAll(List.of("v0", "v1"));
            setBuilder.addAll(List.of("s1", "s2"));
        }
    }

    public static final class Holder {
        Middle next;
    }

    public static final class Middle {
        /**
         * The only strong referrer of the Target, which makes Middle both its immediate dominator
         * and its single inbound reference in the tests.
         */
        Target target;
    }

    /** Held only through Target.weak. */
    public static final class Weakling {
    }

    public static final class Target {
        /**
         * Three entries; the tests check that the map output shows its String keys only by shape
         * and never prints the text "alpha-key".
         */
        final Map<String, String> map = new HashMap<>(Map.of("alpha-key", "a", "beta-key", "b", "gamma-key", "c"));
        /**
         * Sixteen characters, matching length=16 in the detail test, which also checks that this
         * text is absent from the output.
         */
        final String name = "target-name-4711";
        /**
         * The detail output must show this String as REDACTED and never print its text.
         */
        final String password = "hunter2-secret";
        /**
         * Three longs: the dominator test counts 16 header bytes plus 3 × 8 = 24 element bytes,
         * which makes 40 B.
         */
        final long[] numbers = {7, 8, 9};
        /**
         * All 30 slots are filled in the constructor; the detail test expects 31 outbound
         * references, and the contents test pages these elements.
         */
        final Object[] items = new Object[30];
        /**
         * The new Weakling has no other referrer, so it is reachable only through this referent;
         * the dump keeps it only because of -all.
         */
        final WeakReference<Weakling> weak = new WeakReference<>(new Weakling());

        Target() {
            // Fills every slot with a distinct String, "item-0" to "item-29", so no element shows
            // as null.
            for (int i = 0; i < items.length; i++) items[i] = "item-" + i;
        }
    }

    /** Child JVM main: builds the chain (no local keeps it), touches the marker, waits to be dumped. */
    public static void main(final String[] args) throws Exception {
        // Builds the graph in a separate method, so once that method returns no frame of main
        // refers to the Holder.
        hold();
        // Written only after hold() returns, so anything waiting for this file sees the whole
        // graph.
        Files.writeString(Path.of(args[0]), "ready");
        // Keeps the child alive for ten minutes; stop() ends it sooner.
        Thread.sleep(600_000);
    }

    private static void hold() {
        Holder holder = new Holder();
        holder.next = new Middle();
        holder.next.target = new Target();
        Root.held = holder;
        Root.layouts = new Layouts();
    }

    /**
     * Static, so one directory serves the whole class and holds both the marker and objects.hprof.
     */
    @TempDir
    static Path dir;
    private static Process child;
    /**
     * Object IDs that dumpChild finds once and every test shares.
     */
    private static String dump, target, middle, holder, weakling;

    @BeforeAll
    static void dumpChild() throws Exception {
        child = ChildJvm.startReady(HeapObjectToolsTest.class, dir);
        dump = dir.resolve("objects.hprof").toString();
        // -all keeps the weakly held object: no collection runs before the dump.
        ChildJvm.heapDump(child, dump, "-all");
        // Loads the dump into the server's registry; every later call names it by filePath and
        // depends on it being loaded first.
        ToolCalls.readHeapDump(dump);
        // The child creates exactly one instance of each of these classes, so a lookup by class
        // name finds the chain's objects.
        target = TestObjects.instance(dump, Target.class.getName());
        middle = TestObjects.instance(dump, Middle.class.getName());
        holder = TestObjects.instance(dump, Holder.class.getName());
        weakling = TestObjects.instance(dump, Weakling.class.getName());
    }

    @AfterAll
    static void stop() {
        // Null when startReady threw, in which case there is no process to end.
        if (child != null) child.destroyForcibly();
        ToolCalls.closeAll();
    }

    private static String label(final Class<?> type, final String id) {
        return type.getName() + " @ " + id;
    }

    private static String run(final String tool, final Object... keyValues) {
        // Fails the test on an error result; otherwise returns the result text.
        return ok(call(tool, args(keyValues)));
    }

    private static Map<String, Object> args(final Object... keyValues) {
        // Every call names the test dump, and the pairs are put over it, so they could replace
        // filePath.
        return ToolCalls.args(Map.of("filePath", dump), keyValues);
    }

    /** The ID of the object a field of the Target holds. */
    private static String field(final String name) {
        return TestObjects.field(dump, Target.class.getName(), name);
    }

    private static void assertFind(final String regex, final String text) {
        // find() lets the pattern match anywhere in the output, and the failure message carries
        // the whole text.
        assertTrue(Pattern.compile(regex).matcher(text).find(), () -> "no <" + regex + "> in\n" + text);
    }

    @Test
    void objectDetailShowsFieldsStringShapeRedactionAndContext() {
        String out = run("heap_dump__get_object_detail", "objectId", target);
        assertTrue(out.startsWith("## " + label(Target.class, target)), out);
        // The name String is described by shape only: its length of 16 and its byte[] backing.
        assertFind("\\| name \\| java\\.lang\\.String @ 0x\\w+ \\| 0x\\w+ \\(String, length=16, backing=byte\\[\\]", out);
        assertFind("\\| password \\| java\\.lang\\.String @ 0x\\w+ \\| \\(java\\.lang\\.String, REDACTED\\) @ 0x", out);
        assertFalse(out.contains("target-name-4711") || out.contains("hunter2"), out);
        assertFind("\\| numbers \\| long\\[\\] @ 0x\\w+ \\| 0x\\w+ ", out);
        // Middle.target is the Target's only strong inbound reference.
        assertTrue(out.contains("- Inbound references: 1 strong"), out);
        assertTrue(out.contains("- Immediate dominator: " + label(Middle.class, middle)), out);

        String cls = run("heap_dump__get_object_detail", "objectId",
                TestObjects.classObject(dump, Root.class.getName()));
        // A class object lists its static fields, among them held, which points at the Holder.
        assertTrue(cls.contains("| Kind | class_object |") && cls.contains("### Static fields"), cls);
        assertFind("\\| held \\| " + Pattern.quote(Holder.class.getName()) + " @ 0x\\w+ \\| " + holder, cls);

        // Outbound references of the array are paged with ranks and [index] labels that continue.
        String items = run("heap_dump__get_object_detail", "objectId", field("items"), "offset", 10, "limit", 10);
        // The 30-element array has 31 outbound references; offset 10 with limit 10 shows ranks 11
        // to 20 and leaves 31 − 20 = 11 refs from offset 20, so rank 21 must not appear.
        assertTrue(items.contains("Value: (30 elements): [") && items.contains("### Outbound references (31)"), items);
        assertFind("\\| 11 \\| java\\.lang\\.String @ 0x\\w+ \\| \\[\\d+\\] \\| strong", items);
        assertTrue(items.contains("… 11 more refs (offset=20)") && !items.contains("| 21 |"), items);
    }

    @Test
    void objectContentsPagesEntriesAndPointsElsewhereForOtherTypes() {
        String map = run("heap_dump__get_object_contents", "objectId", field("map"));
        assertTrue(map.contains("java.util.HashMap, 3 entries") && map.contains("| # | Key | Value |"), map);
        assertFind("\\| 3 \\| \\(String, length=\\d, backing=byte\\[\\], format=\\S+\\) @ 0x", map);
        assertFalse(map.contains("alpha-key"), map);

        String numbers = run("heap_dump__get_object_contents", "objectId", field("numbers"));
        // Element ranks start at 1, and long values carry an L suffix.
        assertTrue(numbers.contains("| 1 | 7L |") && numbers.contains("| 3 | 9L |"), numbers);

        // Offset 20 with limit 3 over 30 elements shows ranks 21 to 23 and leaves 30 − 23 = 7 from
        // offset 23.
        String page = run("heap_dump__get_object_contents", "objectId", field("items"), "offset", 20, "limit", 3);
        assertTrue(page.contains("| 21 | ") && page.contains("| 23 | ") && page.contains("… 7 more entries (offset=23)"),
                page);

        // A plain object has no contents layout, so the tool points to the detail tool instead.
        assertTrue(run("heap_dump__get_object_contents", "objectId", holder).contains("use heap_dump__get_object_detail"));
    }

    @Test
    void objectContentsCountsOnlyTheElementsEachLayoutHolds() {
        // Maps each field name of Layouts to the exact header line its contents must show.
        Map.of("vector", "java.util.Vector, 2 elements", "weak", "java.util.WeakHashMap, 1 entry",
                "table", "java.util.Hashtable, 3 entries", "concurrent", "java.util.concurrent.ConcurrentHashMap, 2 entries",
                "one", "java.util.ImmutableCollections$List12, 1 element",
                "mapN", "java.util.ImmutableCollections$MapN, 5 entries",
                "listBuilder", "kotlin.collections.builders.ListBuilder, 0 elements",
                "setBuilder", "kotlin.collections.builders.SetBuilder, 2 elements",
                "arrayBuffer", "scala.collection.mutable.ArrayBuffer, 0 elements").forEach((field, header) -> {
            String out = run("heap_dump__get_object_contents", "objectId", TestObjects.field(dump, Layouts.class.getName(), field));
            // An unused slot would show as a null element, key or value.
            assertTrue(out.contains("\n" + header + "\n") && !out.contains("| null |"), out);
        });
    }

    @Test
    void gcRootPathFollowsStrongEdgesUnlessToldOtherwise() {
        String out = run("heap_dump__get_gc_root_path", "objectId", target);
        // Each row of the path names the referrer, the field and a strong edge, from Root's class
        // down to the Target.
        assertFind("java\\.lang\\.Class<" + Pattern.quote(Root.class.getName())
                + "> @ 0x\\w+ \\| [^|]+ \\| held \\| strong \\|\n"
                + "\\| \\d+ \\| " + Pattern.quote(label(Holder.class, holder)) + " \\| [^|]+ \\| next \\| strong \\|\n"
                + "\\| \\d+ \\| " + Pattern.quote(label(Middle.class, middle)) + " \\| [^|]+ \\| target \\| strong \\|\n"
                + "\\| \\d+ \\| " + Pattern.quote(label(Target.class, target)) + " \\| ", out);
        // Row 0 is the GC root itself, with no field.
        assertFind("\n\\| 0 \\| GC root: \\w+ \\| — \\| \\[(gc|thread)-root\\]", out);

        // The weakly held object: no strong path by default; [] follows the weak referent, and so does
        // a list that leaves weak out.
        assertTrue(run("heap_dump__get_gc_root_path", "objectId", weakling).contains("No GC root reaches this object"));
        // An empty list and a list that omits weak both let the path pass through the
        // WeakReference's referent, so weak edges are left out only by default.
        for (List<String> exclude : List.of(List.<String>of(), List.of("soft", "phantom"))) {
            String weak = run("heap_dump__get_gc_root_path", "objectId", weakling, "exclude_refs", exclude);
            assertFind("java\\.lang\\.ref\\.WeakReference @ 0x\\w+ \\| [^|]+ \\| referent \\| weak \\|", weak);
        }
    }

    @Test
    void dominatorTreeListsChildrenByRetainedSize() {
        // The root node pages its children; limit 5 stops at rank 5 and points to offset 5 for the
        // rest.
        String root = run("heap_dump__get_dominator_tree_node", "limit", 5);
        assertTrue(root.startsWith("## Dominator tree: <root> (all GC roots)") && root.contains("| 5 | "), root);
        assertTrue(root.contains("more children (offset=5)"), root);

        String node = run("heap_dump__get_dominator_tree_node", "objectId", holder);
        // Holder dominates only Middle, which is listed with a 16 B shallow size, its retained
        // size and its share.
        assertTrue(node.contains("Children: 1, by retained size"), node);
        assertFind("\\| 1 \\| " + Pattern.quote(label(Middle.class, middle)) + " \\| 16 B \\| [\\d.]+ K?B \\| \\d+\\.\\d\\d% \\|",
                node);
        // A long[3] kept by Target alone: 16 header bytes and 24 of elements, all of it retained by Target.
        assertFind("\\| long\\[3\\] @ 0x\\w+ \\| 40 B \\| 40 B \\|",
                run("heap_dump__get_dominator_tree_node", "objectId", target));
    }

    @Test
    void inboundReferencesNameTheFieldAndEdgeType() {
        String out = run("heap_dump__get_inbound_references", "objectId", target);
        assertTrue(out.contains("Referrers: 1,"), out);
        assertTrue(out.contains("| 1 | " + label(Middle.class, middle) + " | target | strong | 16 B |"), out);
        // The Weakling's only referrer is the WeakReference, reached through its referent as a
        // weak edge.
        assertFind("\\| 1 \\| java\\.lang\\.ref\\.WeakReference @ 0x\\w+ \\| referent \\| weak \\|",
                run("heap_dump__get_inbound_references", "objectId", weakling));
    }

    @Test
    void mistakesGiveClearErrors() {
        // 0x8 parses as an ID but names no object.
        error(call("heap_dump__get_object_detail", args("objectId", "0x8")), "No object 0x8");
        error(call("heap_dump__get_inbound_references", args("objectId", "xyz")), "not a hex object ID");
        // A suffix after @ selects a loaded dump by its label, and no loaded dump carries this
        // one.
        error(call("heap_dump__get_gc_root_path", Map.of("objectId", target + "@nowhere.hprof")),
                "No loaded heap dump is labelled @nowhere.hprof");
        // filePath is still given here, so objectId is the only argument missing.
        error(call("heap_dump__get_gc_root_path", args()), "objectId is required");
    }
}
