/*
 * Tests of the heap-dump JVM-state tools on dumps of a child JVM that holds properties, files,
 * buffers, sockets, an MBean, a JFR recording and agents.
 */
package io.ixdatra.mcp;

import io.ixdatra.ChildJvm;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.management.ObjectName;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.foreign.Arena;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static io.ixdatra.mcp.ToolCalls.call;
import static io.ixdatra.mcp.ToolCalls.error;
import static io.ixdatra.mcp.ToolCalls.ok;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The heap-dump JVM-state tools on two dumps jcmd takes of one child JVM, before and after it reads its JVM arguments. */
class HeapJvmStateToolsTest {

    @TempDir
    static Path dir;
    private static Process child;
    /**
     * before is dumped while the child does not yet hold its input arguments, and after once it
     * does.
     */
    private static String before, after;

    /** The child JVM: it holds what each tool looks for, then waits to be dumped twice. */
    public static final class Held {
        /**
         * Reassigned after the go file to wrap the first array, so everything held stays reachable
         * in both dumps.
         */
        static Object[] held;

        public static void main(final String[] args) throws Exception {
            final Path dir = Path.of(args[0]);
            // Reading the environment once makes the JVM build its environment map, so the dumps
            // hold the PATH entry the environment test looks for.
            System.getenv();
            // The 8192 bytes written here are the 8.0 KB that the mapped segment reports, since
            // the whole file is mapped.
            final Path data = Files.writeString(dir.resolve("open-data.txt"), "x".repeat(8192));
            // An open stream on the data file gives the regular-file row with mode READ and a
            // FileInputStream reference.
            final FileInputStream open = new FileInputStream(data.toFile());
            // A descriptor whose stream is gone: detached from its parent, then the stream dropped.
            final FileDescriptor leaked = new FileInputStream(Files.writeString(dir.resolve("leaked.txt"), "y").toFile()).getFD();
            // Clearing parent needs the java.io add-opens the child is started with. The
            // descriptor is then owned by no stream, so it lands under Possibly Leaked and in the
            // unknown-path count.
            final Field parent = FileDescriptor.class.getDeclaredField("parent");
            parent.setAccessible(true);
            parent.set(leaked, null);
            // 3 << 20 bytes is the 3.0 MB DirectByteBuffer row.
            final ByteBuffer direct = ByteBuffer.allocateDirect(3 << 20);
            final FileChannel channel = FileChannel.open(data);
            // Mapping with the global arena gives a MappedMemorySegmentImpl that is never
            // unmapped, which is the 8.0 KB MappedSegment row.
            final Object mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0, 8192, Arena.global());
            final InetAddress loopback = InetAddress.getLoopbackAddress();
            // One listening socket on loopback; the client and the accepted socket are the two
            // active TCP connections.
            final ServerSocket server = new ServerSocket(0, 5, loopback);
            final Socket client = new Socket(loopback, server.getLocalPort());
            final Socket accepted = server.accept();
            // The UDP socket is reported through its DatagramChannelImpl.
            final DatagramSocket udp = new DatagramSocket(0, loopback);
            final HttpClient http = HttpClient.newHttpClient();
            // A DNS naming context reads the resolver configuration (java.naming is not read by the test module).
            final Object dns = Class.forName("javax.naming.directory.InitialDirContext").getConstructor(Hashtable.class)
                    .newInstance(new Hashtable<>(Map.of("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory")));
            // The keys are written here as type then service; the objectName filter test shows
            // that only the canonical order, service then type, matches.
            ManagementFactory.getPlatformMBeanServer().registerMBean(new Counter(),
                    new ObjectName("example:type=METRIC,service=MyCounter"));
            // All the resources live in one static array so none is collected before the dumps.
            held = new Object[] {open, leaked, direct, channel, mapped, server, client, accepted, udp, http, dns};
            // Writing ready1 and then waiting for go lets the parent take the before dump at this
            // point.
            Files.writeString(dir.resolve("ready1"), "ready");
            ChildJvm.awaitFile(dir.resolve("go"), 1200);
            // The input arguments are reachable only from here on, so the before dump lacks them
            // and the agents tool falls back to the instrumentation object.
            held = new Object[] {held, ManagementFactory.getRuntimeMXBean().getInputArguments()};
            Files.writeString(dir.resolve("ready2"), "ready");
            // The sleep keeps the child and its resources alive until the parent kills it.
            Thread.sleep(600_000);
        }
    }

    /** The MBean interface of the child's counter. */
    public interface CounterMBean {
        long getCount();
    }

    /** A standard MBean whose fields are its attributes. */
    public static final class Counter implements CounterMBean {
        /**
         * The tool reads the attributes from fields rather than getters: count and hits show as
         * the numbers 42 and 7, label only redacted, and the map by its size.
         */
        final long count = 42;
        final String label = "counter-label-5531";
        final AtomicLong hits = new AtomicLong(7);
        final Map<String, Long> perAppTotals = new HashMap<>();

        Counter() {
            // With 2000 entries the map is cut to ten entries when shown inline, and passes the
            // inline cap when it is selected alone.
            for (long i = 0; i < 2000; i++) {
                perAppTotals.put("app-" + i, i);
            }
        }

        @Override
        public long getCount() {
            return count;
        }
    }

    /** The child's Java agent, which does nothing. */
    public static final class Agent {
        /**
         * The body is empty; the tests need only the -javaagent argument and the instrumentation
         * object it creates.
         */
        public static void premain(final String options) {
        }
    }

    @BeforeAll
    static void dumpChild() throws Exception {
        // The jar holds nothing but a manifest naming Agent as Premain-Class, so the Agent class
        // itself must load from the child's class path.
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(new Attributes.Name("Premain-Class"), Agent.class.getName());
        final Path agent = dir.resolve("fixture-agent.jar");
        // JarOutputStream writes the manifest when it is constructed, so closing it leaves a jar
        // with a manifest and no other entries.
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(agent), manifest)) {
            out.flush();
        }
        // fixture.port is numeric and is shown, while password and name are strings and are
        // redacted. The JFR option starts a named 5 MB recording, the add-opens permits Held's
        // reflective write, and the javaagent and jdwp flags give the two agent rows.
        child = ChildJvm.start(null, Held.class, List.of("-Xmx128m", "-Dfixture.port=8080", "-Dfixture.password=1234",
                "-Dfixture.name=fixture-value",
                "-XX:StartFlightRecording=name=fixture-recording,maxsize=5m", "--add-opens=java.base/java.io=ALL-UNNAMED",
                "-javaagent:" + agent + "=fixture-options",
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0"), dir.toString());
        before = dir.resolve("before.hprof").toString();
        after = dir.resolve("after.hprof").toString();
        // The two dumps are taken around the child's ready and go files and loaded once, so every
        // test reads the same pair.
        ChildJvm.dumpBeforeAndAfter(child, dir, before, after);
        ToolCalls.readHeapDump(before);
        ToolCalls.readHeapDump(after);
    }

    @AfterAll
    static void stop() {
        if (child != null) child.destroyForcibly();
        // Force-killing ends the sleeping child; closeAll then unloads the dumps the tests read.
        ToolCalls.closeAll();
    }

    /** Calls a tool on one of the dumps ("after" unless a filePaths pair says otherwise), expecting success. */
    private static String run(final String tool, final Object... pairs) {
        return ok(call(tool, args(pairs)));
    }

    /** The arguments of a call on the "after" dump, then the name-value pairs. */
    private static Map<String, Object> args(final Object... pairs) {
        return ToolCalls.args(Map.of("filePaths", List.of(after)), pairs);
    }

    /** The text of a report from one heading on. */
    private static String section(final String report, final String heading) {
        // If the heading is missing, indexOf returns -1 and substring throws, which fails the
        // test.
        return report.substring(report.indexOf(heading));
    }

    @Test
    void systemPropertiesShowNumbersAndSafeKeysOnly() {
        // limit 0 is passed so that the fixture rows cannot fall past the first page.
        final String out = run("heap_dump__get_system_properties", "limit", 0);
        assertTrue(out.contains("| fixture.port | 8080 |"), out);
        assertTrue(out.contains("| java.version | 25"), out);
        assertTrue(out.contains("| fixture.password | (String, REDACTED) @ 0x"), out);
        assertTrue(out.contains("| fixture.name | (String, REDACTED) @ 0x"), out);
        assertFalse(out.contains("fixture-value"), out);
    }

    @Test
    void environmentIsRedacted() {
        final String out = run("heap_dump__get_system_environment", "limit", 0);
        assertTrue(out.contains("| PATH | (String, REDACTED) @ 0x"), out);
        assertFalse(out.contains(System.getenv("PATH")), out);
    }

    @Test
    void openFilesSplitStdioRegularAndLeaked() {
        final String out = run("heap_dump__get_open_files");
        // Descriptor 0 is listed under Stdio with no path and mode READ.
        assertTrue(section(out, "### Stdio").contains("| 0 | — | READ | java.io.FileDescriptor @ 0x"), out);
        assertTrue(out.contains("open-data.txt | READ | java.io.FileDescriptor @ 0x"), out);
        assertTrue(out.contains("java.io.FileInputStream @ 0x"), out);
        // The detached descriptor has mode UNKNOWN and only the FileDescriptor object to show.
        assertTrue(section(out, "### Possibly Leaked").contains("| UNKNOWN | java.io.FileDescriptor @ 0x"), out);
    }

    @Test
    void offHeapRanksAllocationsByCapacity() {
        final String out = run("heap_dump__get_off_heap_memory", "limit", 0);
        assertTrue(out.contains("| 3.0 MB | DirectByteBuffer | java.nio.DirectByteBuffer @ 0x"), out);
        // The buffer's Deallocator has a capacity field too, but holds no memory of its own.
        assertFalse(out.contains("Deallocator"), out);
        assertTrue(out.contains("| 8.0 KB | MappedSegment | jdk.internal.foreign.MappedMemorySegmentImpl @ 0x"), out);
        // The totals table counts the one mapped segment and its 8.0 KB.
        assertTrue(section(out, "### Totals by category").contains("| MappedSegment | 1 | 8.0 KB |"), out);
    }

    @Test
    void networkListsSocketsDnsDebugPortAndHttpClients() {
        final String out = run("heap_dump__get_network_connections");
        // The single listening socket is rank 1 on the loopback address; the two connected sockets
        // make up the active section.
        assertTrue(section(out, "### Listening TCP").contains("| 1 | 127.0.0.1:"), out);
        assertTrue(section(out, "### Active TCP").contains("| 2 | *:"), out);
        assertTrue(section(out, "### UDP").contains("sun.nio.ch.DatagramChannelImpl @ 0x"), out);
        // The debug port comes from the jdwp agentlib argument with its dt_socket transport.
        assertTrue(section(out, "### Debug port (JDWP)").contains("dt_socket:"), out);
        assertTrue(out.contains("- jdk.internal.net.http.HttpClientImpl @ 0x"), out);
    }

    @Test
    void jmxMbeansShowReadableAttributesRedacted() {
        final String out = run("heap_dump__get_jmx_mbeans", "domain", "example");
        // Only the one example-domain MBean is selected.
        assertTrue(out.contains("1 of "), out);
        assertTrue(out.contains("### (ObjectName, REDACTED) @ 0x"), out);
        assertTrue(out.contains("Resource: io.ixdatra.mcp.HeapJvmStateToolsTest$Counter @ 0x"), out);
        assertTrue(out.contains("| count | 42 |") && out.contains("| hits | 7 |"), out);
        assertTrue(out.contains("| label | (String, REDACTED) @ 0x"), out);
        // The 2000-entry map is summarized with ten entries shown, and their String keys are
        // redacted.
        assertTrue(out.contains("| perAppTotals | map of 2000 entries, 10 shown"), out);
        assertTrue(out.contains("| perAppTotals[(String, REDACTED) @ 0x"), out);
        // MyCounter is part of the object name, which is shown only redacted.
        assertFalse(out.contains("counter-label-5531") || out.contains("MyCounter") || out.contains("app-1"), out);
    }

    @Test
    void jfrRecordingIsListedWithItsNameRedacted() {
        final String out = run("heap_dump__get_jfr_recordings");
        assertTrue(out.contains("- Object: jdk.jfr.internal.PlatformRecording @ 0x"), out);
        assertTrue(out.contains("- Name: (String, REDACTED) @ 0x"), out);
        // The 5.0 MB maximum size comes from maxsize=5m on the command line.
        assertTrue(out.contains("- State: RUNNING") && out.contains("- Max size: 5.0 MB"), out);
        assertTrue(out.contains("- Settings: java.util.LinkedHashMap @ 0x"), out);
        assertFalse(out.contains("fixture-recording"), out);
    }

    @Test
    void javaAgentsComeFromTheJvmArguments() {
        final String out = run("heap_dump__get_java_agents");
        // The javaagent argument ranks first and agentlib second, and the option string gets its
        // own redacted row.
        assertTrue(out.contains("| 1 | javaagent | (String, REDACTED) @ 0x"), out);
        assertTrue(out.contains("| (String, REDACTED) | java.lang.String @ 0x"), out);
        assertTrue(out.contains("| 2 | agentlib | (String, REDACTED) @ 0x"), out);
        assertFalse(out.contains("fixture-agent") || out.contains("fixture-options") || out.contains("jdwp"), out);
    }

    @Test
    void withoutJvmArgumentsAgentsFallBackToTheInstrumentation() {
        final String out = run("heap_dump__get_java_agents", "filePaths", List.of(before));
        // The before dump has no JVM arguments reachable, so the only agent row is the
        // InstrumentationImpl object.
        assertTrue(out.contains("| 1 | instrumentation (no JVM arguments in the dump) | — | — | sun.instrument.InstrumentationImpl @ 0x"), out);
    }

    @Test
    void pagingKeepsRanksAndFollowsEachToolsRule() {
        final String files = run("heap_dump__get_open_files", "limit", 1, "offset", 1);
        // With offset 1 and limit 1, regular files show only the second row, and it keeps its rank
        // of 2.
        assertTrue(section(files, "### Regular Files").contains("Showing 2–2 of "), files);
        assertTrue(section(files, "### Regular Files").contains("| 2 | "), files);
        // The leaked section ignores offset.
        assertTrue(section(files, "### Possibly Leaked").contains("| 1 | "), files);
        assertTrue(run("heap_dump__get_off_heap_memory", "limit", 1, "offset", 1).contains("| 2 | "));
        final String net = run("heap_dump__get_network_connections", "limit", 1, "offset", 1);
        // The listening section has one socket, so offset 1 leaves none; the active section has
        // two, so row 2 is shown.
        assertTrue(section(net, "### Listening TCP").startsWith("### Listening TCP\n\nShowing none of 1 sockets."), net);
        assertTrue(section(net, "### Active TCP").contains("Showing 2–2 of 2 sockets.\n\n| # | Local | Remote | Object |"), net);
        final String props = run("heap_dump__get_system_properties", "limit", 2, "offset", 1);
        // limit 2 from offset 1 shows ranks 2 and 3 and points on to offset 3.
        assertTrue(props.contains("Showing 2–3 of ") && props.contains("next page: offset=3"), props);
    }

    @Test
    void openFilesSummaryCountsByPathPrefix() {
        final String out = run("heap_dump__get_open_files", "summary", true);
        // Descriptors 0, 1 and 2 make the three stdio entries.
        assertTrue(out.contains("| (stdio) | 3 |"), out);
        // open-data.txt through a stream and a channel, and the agent jar.
        assertTrue(out.contains("| " + dir + "/ | 3 |"), out);
        // The detached descriptor is the one with no path.
        assertTrue(out.contains("| (unknown path) | 1 |"), out);
    }

    @Test
    void jmxFiltersSummaryAndInlineCap() {
        // An ObjectName filter matches in the canonical form, where keys are sorted, so service
        // before type finds the counter and the order used at registration does not.
        assertTrue(run("heap_dump__get_jmx_mbeans", "objectName", "example:service=MyCounter,type=METRIC").contains("| count | 42 |"));
        error(call("heap_dump__get_jmx_mbeans", args("objectName", "example:type=METRIC,service=MyCounter")),
                "No MBean named");
        final String hits = run("heap_dump__get_jmx_mbeans", "attribute", "hits");
        // The attribute filter keeps only hits and drops count.
        assertTrue(hits.contains("| hits | 7 |") && !hits.contains("| count |"), hits);
        // An attribute that no MBean has is an error rather than an empty report.
        error(call("heap_dump__get_jmx_mbeans", args("attribute", "noSuchAttribute")),
                "No selected MBean has a readable attribute");
        final String summary = run("heap_dump__get_jmx_mbeans", "domain", "example", "summary", true);
        assertTrue(summary.contains("| 1 | (ObjectName, REDACTED) @ 0x") && summary.contains("HeapJvmStateToolsTest$Counter @ 0x"), summary);
        // The summary lists the MBean with a cell of 4, matching the counter's four fields, and
        // shows no attribute rows.
        assertTrue(summary.contains(" | 4 |") && !summary.contains("| count |"), summary);
        // All 2000 map entries would pass the inline cap.
        final String all = run("heap_dump__get_jmx_mbeans", "attribute", "perAppTotals");
        assertTrue(all.contains("would exceed the inline cap; showing the summary"), all);
    }

    @Test
    void mistakesGiveErrors() {
        // A negative limit is rejected.
        error(call("heap_dump__get_system_properties", args("limit", -1)), "limit must be a non-negative integer");
        // A path that was never read is not loaded, so the tool errors instead of reading it.
        error(call("heap_dump__get_open_files", Map.of("filePaths", List.of(dir.resolve("missing.hprof").toString()))),
                "No loaded heap dump matches");
        // The same dump listed twice is refused, here in single-dump mode as well.
        error(call("heap_dump__get_java_agents", Map.of("filePaths", List.of(after, after))), "twice");
    }
}
