/*
 * Tests of the diff mode of the heap-dump tools, on two dumps that one child JVM writes before and
 * after it grows a known set of objects, properties, open files, buffers, sockets, MBeans, loaders and threads.
 */
package io.ixdatra.mcp;

import io.ixdatra.ChildJvm;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.management.ObjectName;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.spi.CharsetProvider;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import static io.ixdatra.mcp.ToolCalls.call;
import static io.ixdatra.mcp.ToolCalls.error;
import static io.ixdatra.mcp.ToolCalls.ok;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Diff mode across the "before" and "after" dumps of one child JVM. */
class HeapDiffTest {

    @TempDir
    static Path dir;
    /**
     * The child stays alive from the first dump through every test and is killed only in stop.
     */
    private static Process child;
    /**
     * Every diff call passes these paths in this order, so the first count column is the before
     * state and each delta is after minus before.
     */
    private static String before, after;

    /** The child JVM: it holds a first set of state, is dumped, grows it, and is dumped again. */
    public static final class Grower {
        /**
         * Everything the child must keep reachable across both dumps goes into this one static
         * list, so none of it is collected between them.
         */
        static final List<Object> held = new ArrayList<>();

        public static void main(final String[] args) throws Exception {
            final Path dir = Path.of(args[0]);
            // Reading the environment once makes the JVM build its environment map, so both dumps
            // hold one for the environment diff to compare.
            System.getenv();
            System.setProperty("grow.count", "1");
            System.setProperty("grow.name", "alpha-value-31");
            // grow.same never changes, so the default diff leaves it out and only includeUnchanged
            // shows it as unchanged.
            System.setProperty("grow.same", "same-value-47");
            held.add(open(dir, "a.txt", 1));
            // The five c.txt streams stay in a local list until after the go file, when two are
            // closed; this takes c.txt's open count from 5 to 3.
            final List<FileInputStream> c = open(dir, "c.txt", 5);
            // 3 << 20 bytes gives the 3.0 MB direct-buffer total before; the second buffer adds 1
            // << 20, for 4.0 MB after.
            held.add(ByteBuffer.allocateDirect(3 << 20));
            final InetAddress loopback = InetAddress.getLoopbackAddress();
            held.add(new ServerSocket(0, 5, loopback));
            // Creating the platform MBean server before the first dump puts its own MBeans in both
            // dumps, so the example-domain Gauge is the only JMX row that changes.
            ManagementFactory.getPlatformMBeanServer();
            // Before the first dump there are 100 Grown objects and 10 duplicate strings; the
            // later grow(1000) takes Grown to 1100, the +1000 the class diff checks.
            grow(100);
            // This is one lambda class; the Supplier added after the go file is a second, which
            // gives the normalized $$Lambda+0x* row its counts of 1 and 2.
            held.add((Runnable) () -> { });
            held.add(new Marker());
            final URL classes = Grower.class.getProtectionDomain().getCodeSource().getLocation();
            // A loader with a null parent defines Marker again. The before dump then holds Marker
            // from the application loader and from this grown-loader, 2 copies; the second loader
            // later makes 3 copies and 2 grown-loaders.
            held.add(new URLClassLoader("grown-loader", new URL[] {classes}, null).loadClass(Marker.class.getName()));
            // ready1 tells the parent that the before state is in place; the child then blocks
            // until a go file appears, so everything below is only in the after dump.
            Files.writeString(dir.resolve("ready1"), "ready");
            ChildJvm.awaitFile(dir.resolve("go"), 1200);

            // A JFR recording, started as jcmd JFR.start would start it.
            ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("com.sun.management:type=DiagnosticCommand"),
                    "jfrStart", new Object[] {new String[] {"name=diff-recording-71"}}, new String[] {String[].class.getName()});
            // grow.count is numeric and shows in the diff as 1 to 2, while the string values of
            // grow.name and grow.added appear only redacted.
            System.setProperty("grow.count", "2");
            System.setProperty("grow.name", "beta-value-59");
            System.setProperty("grow.added", "added-value-83");
            held.add(open(dir, "b.txt", 2));
            held.add(open(dir, "d.txt", 1));
            // Removing index 4 before index 3 closes the last two streams. With index 3 removed
            // first, only four elements would remain and remove(4) would be out of range.
            c.remove(4).close();
            c.remove(3).close();
            held.add(c);
            held.add(ByteBuffer.allocateDirect(1 << 20));
            // A second listening socket that is absent before gives the listening-TCP row with no
            // before count and one after.
            held.add(new ServerSocket(0, 5, loopback));
            ManagementFactory.getPlatformMBeanServer().registerMBean(new Gauge(), new ObjectName("example:type=Grown"));
            // The input arguments become reachable only here, so the agentlib argument is a row
            // new in the after dump.
            held.add(ManagementFactory.getRuntimeMXBean().getInputArguments());
            grow(1000);
            held.add((Supplier<Object>) () -> held);
            held.add(new URLClassLoader("grown-loader", new URL[] {classes}, null).loadClass(Marker.class.getName()));
            // A ServiceLoader for CharsetProvider adds one service-loader row that the before dump
            // lacks.
            held.add(ServiceLoader.load(CharsetProvider.class));
            // The worker is an anonymous Thread subclass, so its thread-object GC root is listed
            // under HeapDiffTest$Grower$1.
            final Thread worker = new Thread("grown-worker") {
                @Override
                public void run() {
                    LockSupport.park();
                }
            };
            // As a daemon, the parked worker does not keep the JVM running after main ends; it
            // appears only in the after dump's threads and roots.
            worker.setDaemon(true);
            worker.start();
            // ready2 marks the after state; the long sleep keeps the process and its heap in place
            // until the parent kills it.
            Files.writeString(dir.resolve("ready2"), "ready");
            Thread.sleep(600_000);
        }

        /** Adds n Grown objects and 10 Strings of one content, each with its own array. */
        private static void grow(final int n) {
            for (int i = 0; i < n; i++) held.add(new Grown());
            // Building each String from a fresh char array gives every copy its own backing array,
            // so all ten count as separate duplicate strings.
            for (int i = 0; i < 10; i++) held.add(new String("dup-content-29".toCharArray()));
        }

        private static List<FileInputStream> open(final Path dir, final String name, final int n) throws Exception {
            // Each file holds its own name as content. Each of the n streams opened on it counts
            // as one open descriptor for that path.
            final Path file = Files.writeString(dir.resolve(name), name);
            final List<FileInputStream> out = new ArrayList<>();
            for (int i = 0; i < n; i++) out.add(new FileInputStream(file.toFile()));
            return out;
        }
    }

    /** The class whose instances the child grows. */
    public static final class Grown {
        /**
         * Each Grown instance also holds its own four-element long array.
         */
        final long[] payload = new long[4];
    }

    /** A class the child defines again through each of its URLClassLoaders. */
    public static final class Marker {
    }

    /** The MBean interface of the child's gauge. */
    public interface GaugeMBean {
        long getLevel();
    }

    /** A standard MBean registered between the dumps. */
    public static final class Gauge implements GaugeMBean {
        final long level = 3;

        @Override
        public long getLevel() {
            return level;
        }
    }

    @BeforeAll
    static void dumpChild() throws Exception {
        // The jdwp flag puts an agentlib argument on the command line, and the agents diff must
        // not show it.
        child = ChildJvm.start(null, Grower.class, List.of("-Xmx128m",
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0"), dir.toString());
        before = dir.resolve("grow1.hprof").toString();
        after = dir.resolve("grow2.hprof").toString();
        // The two dumps are taken around the child's ready and go files and are loaded once here,
        // so every test diffs the same pair.
        ChildJvm.dumpBeforeAndAfter(child, dir, before, after);
        ToolCalls.readHeapDump(before);
        ToolCalls.readHeapDump(after);
    }

    @AfterAll
    static void stop() {
        // Force-killing ends the sleeping child; closeAll then unloads the dumps the tests read.
        if (child != null) child.destroyForcibly();
        ToolCalls.closeAll();
    }

    /** Calls a tool in diff mode on the two dumps, expecting success. */
    private static String diff(final String tool, final Object... pairs) {
        // ok fails the test unless the call succeeded, and returns the report text.
        return ok(call(tool, args(pairs)));
    }

    /** The arguments of a diff-mode call: filePaths naming both dumps, then the name-value pairs. */
    private static Map<String, Object> args(final Object... pairs) {
        return ToolCalls.args(Map.of("filePaths", List.of(before, after)), pairs);
    }

    /** Asserts that the texts appear in this order. */
    private static void inOrder(final String out, final String... texts) {
        // Each adjacent pair is checked by first occurrence. A missing earlier text gives -1 and
        // fails; a missing later text gives -1, which is below any found index, so that fails too.
        // With fewer than two texts nothing is checked.
        for (int i = 1; i < texts.length; i++) {
            assertTrue(out.indexOf(texts[i - 1]) >= 0 && out.indexOf(texts[i - 1]) < out.indexOf(texts[i]), out);
        }
    }

    @Test
    void diffShowsChangedRowsRankedPagedAndRefusesADumpListedTwice() {
        // The default diff lists only changed rows: b.txt 0 to 2 (+2), d.txt 0 to 1 (+1) and c.txt
        // 5 to 3 (-2). a.txt and stdio keep their counts and are left out.
        final String out = diff("heap_dump__get_open_files");
        assertTrue(out.contains("## Open files — diff of 2 dumps"), out);
        assertTrue(out.contains("| 1 | " + dir.resolve("b.txt") + " | — | 2 | +2 |"), out);
        assertTrue(out.contains(" | " + dir.resolve("c.txt") + " | 5 | 3 | -2 |"), out);
        assertFalse(out.contains("a.txt") || out.contains("(stdio)"), out);
        inOrder(out, "b.txt", "d.txt", "c.txt");
        // Ranked by value, the after counts 3, 2 and 1 order c, b, d; ranked by churn, the delta
        // sizes 2, 2 and 1 put b and c ahead of d.
        inOrder(diff("heap_dump__get_open_files", "diffRank", "value"), "c.txt", "b.txt", "d.txt");
        inOrder(diff("heap_dump__get_open_files", "diffRank", "churn"), "b.txt", "c.txt", "d.txt");
        final String all = diff("heap_dump__get_open_files", "includeUnchanged", true);
        assertTrue(all.contains(" | (stdio) | 3 | 3 | ±0 |") && all.contains(dir.resolve("a.txt") + " | 1 | 1 | ±0 |"), all);
        // limit 1 at offset 1 shows only the rank-2 row and points to offset 2 for the next page.
        final String page = diff("heap_dump__get_open_files", "limit", 1, "offset", 1);
        assertTrue(page.contains("\n| 2 | ") && !page.contains("\n| 1 | ") && page.contains("next page: offset=2"), page);
        final String summary = diff("heap_dump__get_open_files", "summary", true);
        // By directory, the temp dir holds a(1) + c(5) = 6 descriptors before and a(1) + b(2) +
        // c(3) + d(1) = 7 after, so +1.
        assertTrue(summary.contains("| " + dir + "/ | 6 | 7 | +1 |"), summary);
        // Listing the same dump twice is refused with an error that mentions twice.
        error(call("heap_dump__get_open_files", Map.of("filePaths", List.of(before, before))), "twice");
    }

    @Test
    void propertiesAndEnvironmentCompareRedactedValuesWithoutShowingThem() {
        final String props = diff("heap_dump__get_system_properties");
        assertTrue(props.contains("| grow.count | 1 | 2 | changed |"), props);
        // Changed string values are compared, but each side shows only a redacted String reference
        // tagged with its dump file.
        assertTrue(props.matches("(?s).*\\| grow\\.name \\| \\(String, REDACTED\\) @ 0x\\w+@\\S*grow1\\.hprof "
                + "\\| \\(String, REDACTED\\) @ 0x\\w+@\\S*grow2\\.hprof \\| changed \\|.*"), props);
        assertTrue(props.contains("| grow.added | — | (String, REDACTED) @ 0x"), props);
        assertFalse(props.contains("grow.same"), props);
        final String all = diff("heap_dump__get_system_properties", "includeUnchanged", true, "limit", 0);
        assertTrue(all.matches("(?s).*\\| grow\\.same \\| [^\\n]* \\| unchanged \\|.*"), all);
        final String env = diff("heap_dump__get_system_environment", "includeUnchanged", true, "limit", 0);
        assertTrue(env.contains("| PATH | (String, REDACTED) @ 0x") && env.contains("| unchanged |"), env);
        // The environment is the same in both dumps, so the default diff has no rows at all.
        assertTrue(diff("heap_dump__get_system_environment").contains("Showing 0 of 0 changed rows"));
        for (final String out : List.of(props, all, env)) {
            // None of the fixture values and none of this process's PATH may appear in any of the
            // three reports.
            assertFalse(out.contains("-value-") || out.contains(System.getenv("PATH")), out);
        }
    }

    @Test
    void jvmStateToolsDiffTheirSeries() {
        final String offHeap = diff("heap_dump__get_off_heap_memory");
        assertTrue(offHeap.contains("| DirectByteBuffer | 3.0 MB | 4.0 MB | +1.0 MB |"), offHeap);
        final String net = diff("heap_dump__get_network_connections");
        // Only the listening section is searched, since the second server socket is new there.
        assertTrue(net.substring(net.indexOf("### Listening TCP")).contains(" | — | 1 | +1 |"), net);
        final String jmx = diff("heap_dump__get_jmx_mbeans", "domain", "example");
        assertTrue(jmx.contains("| 1 | (ObjectName, REDACTED) @ 0x") && jmx.contains("HeapDiffTest$Gauge @ 0x"), jmx);
        // The Gauge is registered after the first dump, so its row is new; the domain filter keeps
        // every other MBean, and Grown, out of the report.
        assertTrue(jmx.contains(" | — | 1 | +1 |") && !jmx.contains("Grown"), jmx);
        final String jfr = diff("heap_dump__get_jfr_recordings");
        // The recording started through the DiagnosticCommand MBean after the go file is a new
        // running row, and its name must not appear.
        assertTrue(jfr.contains(", RUNNING | — | 1 | +1 |") && !jfr.contains("diff-recording"), jfr);
        final String agents = diff("heap_dump__get_java_agents");
        assertTrue(agents.contains("| 1 | agentlib: (String, REDACTED) @ 0x") && agents.contains(" | — | 1 | +1 |"), agents);
        assertFalse(agents.contains("jdwp"), agents);
    }

    @Test
    void summaryAndDuplicateStringsDiffTheirTotals() {
        final String summary = diff("heap_dump__get_summary");
        // Class counts grow between the dumps. The JVM version row must stay unchanged, and no
        // Warning may appear.
        assertTrue(summary.matches("(?s).*\\| Classes \\| [\\d,]+ \\| [\\d,]+ \\| \\+[\\d,]+ \\|.*"), summary);
        assertTrue(summary.contains("| Heap size | ") && summary.contains("| Garbage objects | "), summary);
        assertTrue(summary.matches("(?s).*\\| JVM version \\| [^\\n]* \\| unchanged \\|.*") && !summary.contains("Warning"), summary);
        final String strings = diff("heap_dump__get_duplicate_strings");
        assertTrue(strings.matches("(?s).*\\| Strings in groups \\| \\d+ \\| \\d+ \\| \\+\\d+ \\|.*"), strings);
        assertFalse(strings.contains("dup-content"), strings);
        // Diff mode refuses includeUnreachable for duplicate strings.
        error(call("heap_dump__get_duplicate_strings", args("includeUnreachable", true)), "not supported in diff mode");
    }

    @Test
    void classToolsDiffLiveClassesRootsAndThreads() {
        final String classes = diff("heap_dump__get_classes", "className", "HeapDiffTest");
        assertTrue(classes.contains("| 1 | io.ixdatra.mcp.HeapDiffTest$Grown @ 0x") && classes.contains(" | 100 | 1100 | +1000 |"), classes);
        assertTrue(classes.contains("| io.ixdatra.mcp.HeapDiffTest$Grower$$Lambda+0x* | 1 | 2 | +1 |"), classes);
        // With normalizeGenerated false, the lambda classes keep their own hex suffixes instead of
        // collapsing into 0x*.
        final String sites = diff("heap_dump__get_classes", "className", "HeapDiffTest", "normalizeGenerated", false);
        assertTrue(sites.contains("$$Lambda+0x") && !sites.contains("0x* |"), sites);
        assertTrue(diff("heap_dump__get_classes", "sortBy", "retained").contains("| # | Class (retained) |"));
        // Grouping by package and the garbage scope are both refused, because the diff compares
        // live classes only.
        error(call("heap_dump__get_classes", args("groupBy", "package")), "compares live classes only");
        error(call("heap_dump__get_classes", args("scope", "garbage")), "compares live classes only");
        final String roots = diff("heap_dump__get_gc_roots", "type", "thread_obj");
        // Filtering to thread_obj roots lists the parked worker as new and leaves out any
        // java_frame section.
        assertTrue(roots.contains("| io.ixdatra.mcp.HeapDiffTest$Grower$1 | — | 1 | +1 |") && !roots.contains("### java_frame"), roots);
        final String threads = diff("heap_dump__get_threads");
        // grown-worker exists only in the after dump, so its row has no before size and a positive
        // after size.
        assertTrue(threads.matches("(?s).*\\| grown-worker \\| — \\| \\d+ B \\| \\+\\d+ B \\|.*"), threads);
    }

    @Test
    void classLoaderToolsDiffLoadersModulesServicesAndDuplicates() {
        final String loaders = diff("heap_dump__get_class_loaders", "loaderName", "grown");
        assertTrue(loaders.contains("| 1 | java.net.URLClassLoader (grown-loader) | 1 | 2 | +1 |"), loaders);
        // A loader filter that matches nothing gives an empty table rather than an error.
        assertTrue(diff("heap_dump__get_class_loaders", "loaderName", "other").contains("Showing 0 of 0 changed rows (of 0;"));
        final String modules = diff("heap_dump__get_modules");
        // Each URLClassLoader brings its own unnamed module, so the module count goes from 1 to 2
        // like the loaders.
        assertTrue(modules.contains("| (unnamed module of java.net.URLClassLoader) | 1 | 2 | +1 |"), modules);
        final String services = diff("heap_dump__get_service_loaders");
        assertTrue(services.contains("| java.nio.charset.spi.CharsetProvider | — | 1 | +1 |"), services);
        final String duplicates = diff("heap_dump__get_duplicate_classes");
        assertTrue(duplicates.contains("| io.ixdatra.mcp.HeapDiffTest$Marker | 2 | 3 | +1 |"), duplicates);
    }
}
