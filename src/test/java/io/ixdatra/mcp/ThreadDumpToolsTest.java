/*
 * Takes two thread dumps of a child JVM whose threads are known, one as jstack-style text and one
 * as JSON, and drives thread_dump__read and thread_dump__list_threads on them. list_threads works
 * on the dump that was read last and fails before any read. So @Order fixes the sequence, and the
 * error checks run first while nothing is loaded.
 */
package io.ixdatra.mcp;

import io.ixdatra.ChildJvm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static io.ixdatra.mcp.ToolCalls.call;
import static io.ixdatra.mcp.ToolCalls.error;
import static io.ixdatra.mcp.ToolCalls.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** thread_dump__read and thread_dump__list_threads on dumps that jcmd takes of a child JVM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThreadDumpToolsTest {

    @TempDir
    static Path dir;

    /** The child: one worker holds a lock while two block on it, three virtual threads sleep. */
    public static final class Busy {
        /**
         * Three platform workers contend for one lock: one sleeps while holding it and two block
         * on it, and three virtual threads sleep.
         */
        public static void main(final String[] args) throws Exception {
            final Object lock = new Object();
            final Thread[] workers = new Thread[3];
            for (int i = 0; i < workers.length; i++) {
                workers[i] = new Thread(() -> {
                    synchronized (lock) {
                        sleep();
                    }
                }, "fixture-worker-" + i);
                workers[i].start();
            }
            final var executor = Executors.newVirtualThreadPerTaskExecutor();
            for (int i = 0; i < 3; i++) {
                executor.submit(Busy::sleep);
            }
            // Polls until two workers show BLOCKED, the count that the jstack summary is expected
            // to report.
            while (List.of(workers).stream().filter(t -> t.getState() == Thread.State.BLOCKED).count() < 2) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
            // args[0] is the ready path passed in by dumpChild.
            Files.writeString(Path.of(args[0]), "ready");
            // The main thread sleeps too, which keeps the process alive until dumpChild destroys
            // it.
            sleep();
        }

        private static void sleep() {
            try {
                Thread.sleep(600_000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the thread returns.
                Thread.currentThread().interrupt();
            }
        }
    }

    @BeforeAll
    static void dumpChild() throws Exception {
        final Path ready = dir.resolve("ready");
        final Process child = ChildJvm.start(null, Busy.class, List.of(), ready.toString());
        try {
            ChildJvm.awaitFile(ready, 600);
            final String jcmd = ChildJvm.jcmd();
            final String pid = String.valueOf(child.pid());
            // Both jcmd commands must exit with 0; the Thread.print output lands in print.txt.
            assertEquals(0, ChildJvm.run(List.of(jcmd, pid, "Thread.print"), dir.resolve("print.txt")));
            assertEquals(0, ChildJvm.run(List.of(jcmd, pid, "Thread.dump_to_file", "-format=json",
                    dir.resolve("dump.json").toString()), null));
        } finally {
            // Runs in finally, so the child is ended and waited for even when a dump fails.
            child.destroyForcibly().waitFor();
        }
    }

    @Test
    @Order(1)
    void userMistakesAreErrorResults() throws Exception {
        // No dump has been read yet, which is why this test has to run first.
        error(call("thread_dump__list_threads", Map.of()), "call thread_dump__read first");
        error(call("thread_dump__read", Map.of("filePath", dir.resolve("none.txt").toString())), "No such file");
        error(call("thread_dump__read", Map.of("filePath", dir.toString())), "Not a regular file");
        // A zero byte among text bytes is expected to be refused as binary.
        final Path binary = Files.write(dir.resolve("binary.txt"), new byte[] {'J', 'A', 'V', 'A', 0, 1});
        error(call("thread_dump__read", Map.of("filePath", binary.toString())), "Binary file");
        // 0x1f 0x8b is the gzip magic number.
        final Path gzip = Files.write(dir.resolve("dump.gz"), new byte[] {0x1f, (byte) 0x8b, 8, 0});
        error(call("thread_dump__read", Map.of("filePath", gzip.toString())), "gzip");
        final Path text = Files.writeString(dir.resolve("notes.txt"), "no threads here\n");
        error(call("thread_dump__read", Map.of("filePath", text.toString())), "No thread dump found");
        final Path json = Files.writeString(dir.resolve("other.json"), "{\"a\": [1, 2]}");
        error(call("thread_dump__read", Map.of("filePath", json.toString())), "no \"threadDump\" object");
        // Lowers the size limit to 100 bytes so the real dump is refused; it is cleared in finally
        // so that later reads are not.
        System.setProperty(ThreadDumpTools.MAX_BYTES_PROPERTY, "100");
        try {
            error(call("thread_dump__read", Map.of("filePath", dir.resolve("print.txt").toString())), "over the");
        } finally {
            System.clearProperty(ThreadDumpTools.MAX_BYTES_PROPERTY);
        }
        // This read succeeds and loads a dump, so the next call gets past the read-first check to
        // the offset check.
        ok(call("thread_dump__read", Map.of("filePath", dir.resolve("print.txt").toString())));
        error(call("thread_dump__list_threads", Map.of("offset", -1)), "offset must be a non-negative integer");
    }

    @Test
    @Order(2)
    void readsJstackDumpAndPagesFilteredThreads() {
        // With the temp directory as root, the relative "print.txt" resolves inside it.
        final String summary = ok(call(dir, "thread_dump__read", Map.of("filePath", "print.txt")));
        assertTrue(summary.contains("| Format | jstack |"), summary);
        assertTrue(summary.contains("| BLOCKED | 2 |"), summary);
        assertTrue(summary.contains("## Top frames") && summary.contains("## Stack clusters"), summary);
        // Both filters match regardless of case; of the 2 blocked workers, offset 1 with limit 1
        // shows only the second.
        final String page = ok(call("thread_dump__list_threads",
                Map.of("nameFilter", "FIXTURE-worker", "stateFilter", "blocked", "limit", 1, "offset", 1)));
        assertTrue(page.contains("Showing 2–2 of 2 matching threads"), page);
        assertTrue(page.contains(", BLOCKED") && page.contains("- waiting to lock <0x"), page);
    }

    @Test
    @Order(3)
    void readsJsonDumpWithContainersAndVirtualThreads() {
        final String summary = ok(call("thread_dump__read", Map.of("filePath", dir.resolve("dump.json").toString())));
        assertTrue(summary.contains("| Format | json |"), summary);
        assertTrue(summary.contains("## Thread containers") && summary.contains("ThreadPerTaskExecutor@"), summary);
        // "timed" selects TIMED_WAITING threads, and the expected line is a virtual thread
        // followed by its executor container.
        final String page = ok(call("thread_dump__list_threads", Map.of("stateFilter", "timed", "limit", 0)));
        assertTrue(page.contains(", TIMED_WAITING, virtual\n\nContainer: `java.util.concurrent.ThreadPerTaskExecutor@"),
                page);
    }

    /** A JSON dump written before JDK 25 has no states; stateFilter then has no effect. */
    @Test
    @Order(4)
    void stateFilterHasNoEffectWithoutStates() throws Exception {
        final Path stateless = dir.resolve("stateless.json");
        // Drops every line that has a "state" key, giving a JSON dump without states.
        Files.write(stateless, Files.readAllLines(dir.resolve("dump.json")).stream()
                .filter(line -> !line.contains("\"state\":")).toList());
        final String summary = ok(call("thread_dump__read", Map.of("filePath", stateless.toString())));
        assertTrue(summary.contains("| Runnable | n/a"), summary);
        final String page = ok(call("thread_dump__list_threads",
                Map.of("nameFilter", "fixture-worker", "stateFilter", "BLOCKED")));
        // All 3 workers match by name because the state filter is ignored, not only the 2 blocked
        // ones.
        assertTrue(page.contains("stateFilter ignored") && page.contains("of 3 matching threads"), page);
    }
}
