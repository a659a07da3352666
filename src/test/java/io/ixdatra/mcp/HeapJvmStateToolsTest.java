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
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The heap-dump JVM-state tools on two dumps jcmd takes of one child JVM, before and after it reads its JVM arguments. */
class HeapJvmStateToolsTest {

    @TempDir
    static Path dir;
    private static Process child;

    /** The child JVM: it holds what each tool looks for, then waits to be dumped twice. */
    public static final class Held {
        static Object[] held;

        public static void main(final String[] args) throws Exception {
            final Path dir = Path.of(args[0]);
            System.getenv();
            final Path data = Files.writeString(dir.resolve("open-data.txt"), "x".repeat(8192));
            final FileInputStream open = new FileInputStream(data.toFile());
            // A descriptor whose stream is gone: detached from its parent, then the stream dropped.
            final FileDescriptor leaked = new FileInputStream(Files.writeString(dir.resolve("leaked.txt"), "y").toFile()).getFD();
            final Field parent = FileDescriptor.class.getDeclaredField("parent");
            parent.setAccessible(true);
            parent.set(leaked, null);
            final ByteBuffer direct = ByteBuffer.allocateDirect(3 << 20);
            final FileChannel channel = FileChannel.open(data);
            final Object mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0, 8192, Arena.global());
            final InetAddress loopback = InetAddress.getLoopbackAddress();
            final ServerSocket server = new ServerSocket(0, 5, loopback);
            final Socket client = new Socket(loopback, server.getLocalPort());
            final Socket accepted = server.accept();
            final DatagramSocket udp = new DatagramSocket(0, loopback);
            final HttpClient http = HttpClient.newHttpClient();
            // A DNS naming context reads the resolver configuration (java.naming is not read by the test module).
            final Object dns = Class.forName("javax.naming.directory.InitialDirContext").getConstructor(Hashtable.class)
                    .newInstance(new Hashtable<>(Map.of("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory")));
            ManagementFactory.getPlatformMBeanServer().registerMBean(new Counter(),
                    new ObjectName("example:type=METRIC,service=MyCounter"));
            held = new Object[] {open, leaked, direct, channel, mapped, server, client, accepted, udp, http, dns};
            Files.writeString(dir.resolve("ready1"), "ready");
            ChildJvm.awaitFile(dir.resolve("go"), 1200);
            held = new Object[] {held, ManagementFactory.getRuntimeMXBean().getInputArguments()};
            Files.writeString(dir.resolve("ready2"), "ready");
            Thread.sleep(600_000);
        }
    }

    /** The MBean interface of the child's counter. */
    public interface CounterMBean {
        long getCount();
    }

    /** A standard MBean whose fields are its attributes. */
    public static final class Counter implements CounterMBean {
        final long count = 42;
        final String label = "counter-label-5531";
        final AtomicLong hits = new AtomicLong(7);
        final Map<String, Long> perAppTotals = new HashMap<>();

        Counter() {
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
        public static void premain(final String options) {
        }
    }

    @BeforeAll
    static void dumpChild() throws Exception {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(new Attributes.Name("Premain-Class"), Agent.class.getName());
        final Path agent = dir.resolve("fixture-agent.jar");
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(agent), manifest)) {
            out.flush();
        }
        child = ChildJvm.start(null, Held.class, List.of("-Xmx128m", "-Dfixture.port=8080", "-Dfixture.password=1234",
                "-Dfixture.name=fixture-value",
                "-XX:StartFlightRecording=name=fixture-recording,maxsize=5m", "--add-opens=java.base/java.io=ALL-UNNAMED",
                "-javaagent:" + agent + "=fixture-options",
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0"), dir.toString());
        ChildJvm.awaitFile(dir.resolve("ready1"), 600);
        final String pid = Long.toString(child.pid());
        assertEquals(0, ChildJvm.run(List.of(ChildJvm.jcmd(), pid, "GC.heap_dump", dir.resolve("before.hprof").toString()), null));
        Files.writeString(dir.resolve("go"), "go");
        ChildJvm.awaitFile(dir.resolve("ready2"), 600);
        assertEquals(0, ChildJvm.run(List.of(ChildJvm.jcmd(), pid, "GC.heap_dump", dir.resolve("after.hprof").toString()), null));
        ok(call("heap_dump__read", Map.of("filePath", dir.resolve("before.hprof").toString())));
        ok(call("heap_dump__read", Map.of("filePath", dir.resolve("after.hprof").toString())));
    }

    @AfterAll
    static void stop() {
        if (child != null) child.destroyForcibly();
    }
}
