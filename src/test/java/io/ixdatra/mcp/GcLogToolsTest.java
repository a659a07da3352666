/*
 * Runs a small workload in child JVMs under G1, Parallel, Serial and ZGC, on the running JDK and
 * on an installed JDK 17 when one is found, and logs with -Xlog:gc*,safepoint. Each gc_log tool's
 * report is then checked against figures the test recomputes from the same log lines with its own
 * regular expressions. writeLogs builds every log once into the shared temp dir, along with a
 * rotated set, a gzip copy and a directory holding two separate runs. The drill-down tools need a
 * prior gc_log__read, so each test reads a log first, and the @Order(1) test runs before any read
 * has happened.
 */
package io.ixdatra.mcp;

import static io.ixdatra.mcp.ReportFormat.formatBytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.ixdatra.ChildJvm;
import io.ixdatra.reader.GcLogAnalyzer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gc_log tools on logs that child JVMs (JDK 25 and, when installed, JDK 17) write with
 * -Xlog:gc*,safepoint for G1, Parallel, Serial and ZGC, checked against what the log lines say.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GcLogToolsTest {
    /** The JDK 17 under /usr/lib/jvm, whatever the machine (java-17-openjdk-amd64, -arm64, ...), or null. */
    private static final String JDK17 = Stream.ofNullable(new File("/usr/lib/jvm").list()).flatMap(Arrays::stream)
            .filter(name -> name.startsWith("java-17-openjdk-")).map(name -> "/usr/lib/jvm/" + name)
            .findFirst().orElse(null);

    /** Short-lived garbage, a growing live set, a humongous array now and then, thread dumps and one System.gc(). */
    private static final String WORKLOAD = """
            import java.util.ArrayList;
            import java.util.List;
            public class Workload {
                public static void main(String[] args) throws Exception {
                    List<Object> live = new ArrayList<>();
                    long sink = 0;
                    for (int round = 0; round < 40; round++) {
                        for (int i = 0; i < 20_000; i++) {
                            sink += new byte[512].length;
                            if (i % 200 == 0) live.add(new byte[10 * 1024]);
                        }
                        if (round % 10 == 0) live.add(new byte[700 * 1024]);
                        if (round % 8 == 0) Thread.getAllStackTraces();
                        if (round == 20) System.gc();
                        Thread.sleep(20);
                    }
                    System.out.println(sink + live.size());
                }
            }
            """;

    /** "[0.522s][info][gc,start    ] GC(2) Pause Young (Normal) (G1 Evacuation Pause)" */
    private static final Pattern START = Pattern.compile("^\\[([\\d.]+)s\\]\\[info\\]\\[gc,start\\s*\\] GC\\((\\d+)\\) Pause");
    /** "[0.525s][info][gc          ] GC(2) Pause Young (Normal) (G1 Evacuation Pause) 11M->5M(64M) 3.515ms" */
    private static final Pattern PAUSE =
            Pattern.compile("\\]\\[gc\\s*\\] GC\\((\\d+)\\) Pause (\\w+)(.*) (\\d+)M->(\\d+)M\\(\\d+M\\) ([\\d.]+)ms$");
    /** "[1.2s][info][safepoint   ] Safepoint "Cleanup", ..., Total: 67451 ns" */
    private static final Pattern SAFEPOINT = Pattern.compile("Safepoint \"(\\w+)\",.* Total: (\\d+) ns");

    /** A pause as its log lines give it: start uptime, kind (Young, Mixed, Full, Remark, Cleanup), MB, ms. */
    record Pause(double start, String kind, long beforeMb, long afterMb, double ms) {
    }

    /**
     * Static, so the logs written once in writeLogs are shared by every test of the class.
     */
    @TempDir
    static Path dir;
    /** "25-G1" etc. to the log file. */
    static final Map<String, Path> LOGS = new TreeMap<>();

    @BeforeAll
    static void writeLogs() throws IOException {
        final Path source = Files.writeString(dir.resolve("Workload.java"), WORKLOAD);
        // Keyed "17" and "25" in a TreeMap; the running JDK is always entry "25".
        final Map<String, String> jdks = new TreeMap<>(Map.of("25", System.getProperty("java.home")));
        // Without an executable JDK 17, LOGS holds only the four "25-" logs and the JDK 17 checks
        // fall away.
        if (JDK17 != null && Files.isExecutable(Path.of(JDK17, "bin", "java"))) jdks.put("17", JDK17);
        final List<List<String>> runs = new ArrayList<>();
        for (final var jdk : jdks.entrySet()) {
            for (final String gc : List.of("G1", "Parallel", "Serial", "Z")) {
                final Path log = dir.resolve("gc-" + jdk.getKey() + "-" + gc + ".log");
                // Keys look like "25-G1"; the tests strip the first three characters to get the
                // collector.
                LOGS.put(jdk.getKey() + "-" + gc, log);
                runs.add(command(jdk.getValue(), gc, log + ":uptime,level,tags", source));
            }
        }
        Files.createDirectories(dir.resolve("rotated"));
        // Serial with filecount=3 and filesize=12k, so the log is split over several files in
        // rotated/.
        runs.add(command(null, "Serial", dir.resolve("rotated/gc.log") + ":uptime,level,tags:filecount=3,filesize=12k",
                source));
        // The runs are independent and go in parallel; each must exit with 0, and checked
        // exceptions are wrapped because the lambda cannot throw them.
        runs.parallelStream().forEach(command -> {
            try {
                assertEquals(0, ChildJvm.run(command, null), String.join(" ", command));
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        Files.createDirectories(dir.resolve("gz"));
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("gz/gc.log.gz")))) {
            Files.copy(LOGS.get("25-G1"), out);
        }
        Files.createDirectories(dir.resolve("runs"));
        // gc.log and gc.log.0 come from different runs (G1 and Serial), so the reader has to treat
        // the sibling as not belonging to gc.log.
        Files.copy(LOGS.get("25-G1"), dir.resolve("runs/gc.log"));
        Files.copy(LOGS.get("25-Serial"), dir.resolve("runs/gc.log.0"));
    }

    /** Runs the workload; GuaranteedSafepointInterval gives JDK 17 logs non-GC "Cleanup" safepoints. */
    private static List<String> command(final String javaHome, final String gc, final String file, final Path source) {
        // A 64 MB heap with an 8 MB young generation gives many young pauses in a short run.
        return List.of(ChildJvm.java(javaHome), "-Xmx64m", "-Xmn8m", "-XX:+Use" + gc + "GC",
                "-XX:+UnlockDiagnosticVMOptions", "-XX:GuaranteedSafepointInterval=5",
                "-Xlog:gc*,safepoint:file=" + file, source.toString());
    }

    private static List<String> lines(final Path log) {
        try {
            return Files.readAllLines(log);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<Pause> pauses(final Path log) {
        return pauses(lines(log));
    }

    /** The pauses with both their start and end line. */
    private static List<Pause> pauses(final List<String> lines) {
        // Start uptimes keyed by GC id, so that each end line is paired with the start of the same
        // id.
        final Map<String, Double> starts = new HashMap<>();
        final List<Pause> pauses = new ArrayList<>();
        for (final String line : lines) {
            Matcher m = START.matcher(line);
            if (m.find()) starts.put(m.group(2), Double.parseDouble(m.group(1)));
            m = PAUSE.matcher(line);
            if (m.find() && starts.containsKey(m.group(1))) {
                // G1 writes mixed pauses as "Pause Young (Mixed)", so they are told apart through
                // the text after the kind. For example, "GC(2) Pause Young (Normal) ...
                // 11M->5M(64M) 3.515ms" with a start at 0.522 s gives Pause(0.522, "Young", 11, 5,
                // 3.515). ZGC lines have no "Pause ... M->M(M) ms" form, so they give no pauses.
                pauses.add(new Pause(starts.get(m.group(1)), m.group(3).contains("(Mixed)") ? "Mixed" : m.group(2),
                        Long.parseLong(m.group(4)), Long.parseLong(m.group(5)), Double.parseDouble(m.group(6))));
            }
        }
        return pauses;
    }

    private static long count(final Path log, final String regex) {
        final Pattern p = Pattern.compile(regex);
        // Counts lines that match anywhere, because find is used rather than matches.
        return lines(log).stream().filter(l -> p.matcher(l).find()).count();
    }

    private static String call(final String tool, final Map<String, Object> args) {
        return ToolCalls.ok(ToolCalls.call(tool, args));
    }

    private static String read(final Path log) {
        return call("gc_log__read", Map.of("filePath", log.toString()));
    }

    private static void assertHas(final String text, final String expected) {
        assertTrue(text.contains(expected), () -> "missing <" + expected + "> in\n" + text);
    }

    @Test
    @Order(1)
    void drillDownsAskForALogFirst() {
        for (final String tool : List.of("gc_log__get_pause_outliers", "gc_log__get_safepoint_outliers",
                "gc_log__get_humongous_events", "gc_log__get_allocation_spikes")) {
            // No log has been read yet, because this test runs first; each drill-down must refuse
            // and point to gc_log__read.
            ToolCalls.error(ToolCalls.call(tool, Map.of()), "call gc_log__read first");
        }
    }

    @Test
    void readReportsCountsPausesAndHeapOfEachLog() throws IOException {
        for (final var entry : LOGS.entrySet()) {
            final Path log = entry.getValue();
            final String report = read(log);
            final String collector = entry.getKey().substring(3);
            // The report names ZGC as "ZGC" but the other collectors by their option name.
            assertHas(report, "| Collector | " + (collector.equals("Z") ? "ZGC" : collector) + " |");
            // Compared with the number of log lines that contain a Safepoint entry.
            assertHas(report, "| Safepoint count | " + count(log, "Safepoint \"") + " |");
            // ZGC's exit line gives used and capacity in MB (groups 1 and 2). G1's gives total,
            // possibly after a reserved size, and used in KB (groups 3 and 4).
            Matcher exit = Pattern.compile("exit\\s*\\]\\s+(?:ZHeap\\s+used (\\d+)M, capacity (\\d+)M"
                    + "|garbage-first heap\\s+total (?:reserved \\d+K, committed )?(\\d+)K, used (\\d+)K)")
                    .matcher(String.join("\n", lines(log)));
            if (collector.equals("Z")) {
                // ZGC STW events are counted from its per-collection summary lines ending in a
                // size in MB.
                assertHas(report, "| STW events | " + count(log, "\\[gc\\s*\\] GC\\(\\d+\\) \\w+ Collection \\(.*\\) \\d+M")
                        + " |");
                assertTrue(exit.find());
                // MB is shifted left by 20 to get bytes, so the figure is formatted the same way
                // as the report's.
                assertHas(report, "heap used " + formatBytes(Long.parseLong(exit.group(1)) << 20) + " of "
                        + formatBytes(Long.parseLong(exit.group(2)) << 20) + " capacity");
                // The log's [gc,ref] lines count references; JDK 17 writes only full ZGC cycles.
                assertHas(report, "## Reference Processing");
                continue;
            }
            final List<Pause> pauses = pauses(log);
            assertHas(report, "| STW events | " + count(log, "GC\\(\\d+\\) Pause .*ms$") + " |");
            for (final String kind : List.of("Young", "Full")) {
                assertHas(report, "| " + (kind.equals("Full") ? "Full GC" : kind) + " | "
                        + pauses.stream().filter(p -> p.kind().equals(kind)).count() + " |");
            }
            // Peak is the largest heap-after value over all paired pauses.
            assertHas(report, "| Peak | " + formatBytes(pauses.stream().mapToLong(Pause::afterMb).max().orElseThrow() << 20)
                    + " |");
            if (collector.equals("G1")) {
                // Remark and Cleanup pauses are reported together in a single row.
                assertHas(report, "| Remark / InitialMark | " + count(log, "GC\\(\\d+\\) Pause (Remark|Cleanup) .*ms$")
                        + " |");
                assertTrue(exit.find());
                // KB is shifted left by 10 to get bytes; group 4 is used and group 3 is capacity.
                assertHas(report, "heap used " + formatBytes(Long.parseLong(exit.group(4)) << 10) + " of "
                        + formatBytes(Long.parseLong(exit.group(3)) << 10) + " capacity");
            }
        }
        final Path log = LOGS.get("25-G1");
        // A second analyze with the same arguments must return the same instance, so the result is
        // cached.
        assertSame(GcLogAnalyzer.analyze(log, true, 0), GcLogAnalyzer.analyze(log, true, 0));
    }

    @Test
    void readFollowsRotationSeparateRunsAndGzip() {
        final Path rotated = dir.resolve("rotated/gc.log");
        final List<List<String>> members = new ArrayList<>();
        for (final String name : dir.resolve("rotated").toFile().list()) members.add(lines(dir.resolve("rotated", name)));
        // The files are ordered by the uptime in their first line (the text between "[" and "s").
        // Pairing then sees the lines in time order, even when a pause starts in one file and ends
        // in the next.
        members.sort(Comparator.comparingDouble(m -> Double.parseDouble(m.getFirst().substring(1, m.getFirst().indexOf('s')))));
        final String report = read(rotated);
        assertHas(report, "Rotated set (" + members.size() + " files)");
        assertHas(report, "| STW events | " + pauses(members.stream().flatMap(List::stream).toList()).size() + " |");
        // With findRotated false, only gc.log itself is parsed.
        final String single = call("gc_log__read", Map.of("filePath", rotated.toString(), "findRotated", false));
        assertHas(single, "| Files parsed | Single file |");
        assertHas(single, "| STW events | " + pauses(rotated).size() + " |");

        final String runs = read(dir.resolve("runs/gc.log"));
        // The Serial run's gc.log.0 is skipped, so the figures equal those of the G1 log alone.
        assertHas(runs, "1 sibling file(s) were skipped");
        assertHas(runs, "| STW events | " + pauses(LOGS.get("25-G1")).size() + " |");
        // The gzip copy must give the same pause count as the plain log.
        assertHas(read(dir.resolve("gz/gc.log.gz")), "| STW events | " + pauses(LOGS.get("25-G1")).size() + " |");
    }

    @Test
    void readRefusesWhatIsNoGcLog() {
        final Map<String, String> refusals = Map.of(
                dir.resolve("Workload.java").toString(), "Not a GC log",
                dir.resolve("missing.log").toString(), "Not a regular file",
                dir.toString(), "Not a regular file");
        refusals.forEach((path, message) -> {
            ToolCalls.error(ToolCalls.call("gc_log__read", Map.of("filePath", path)), message);
        });
        // The property lowers the size cap to 1000 bytes; it is cleared in finally so that later
        // tests read at the normal cap.
        System.setProperty(GcLogTools.MAX_FILE_BYTES, "1000");
        try {
            ToolCalls.error(ToolCalls.call("gc_log__read", Map.of("filePath", LOGS.get("25-G1").toString())),
                    "above the cap of 1000");
        } finally {
            System.clearProperty(GcLogTools.MAX_FILE_BYTES);
        }
        // A relative name is resolved against dir; with the default rotation search the read is
        // refused with a hint, and with findRotated false it succeeds.
        ToolCalls.error(ToolCalls.call(dir, "gc_log__read", Map.of("filePath", "gc-25-G1.log")), "pass findRotated=false");
        assertFalse(ToolCalls.call(dir, "gc_log__read", Map.of("filePath", "gc-25-G1.log", "findRotated", false)).isError());
    }

    @Test
    void pauseOutliersListThePausesAboveTheThreshold() {
        for (final var entry : LOGS.entrySet()) {
            if (entry.getKey().endsWith("-Z")) continue;
            final List<Pause> pauses = pauses(entry.getValue());
            read(entry.getValue());
            final double[] ms = pauses.stream().mapToDouble(Pause::ms).sorted().toArray();
            // The log prints ms with three decimals, so the median plus 0.0005 falls between two
            // printable values and no pause lies exactly on it. For example, pauses 1.2, 3.515 and
            // 4.0 give a threshold of 3.5155, with one pause above it.
            final double threshold = ms[ms.length / 2] + 0.0005;
            final long above = pauses.stream().filter(p -> p.ms() >= threshold).count();
            assertHas(call("gc_log__get_pause_outliers", Map.of("thresholdMs", threshold, "limit", 0)),
                    "showing " + above + " of " + above + ")");
            assertHas(call("gc_log__get_pause_outliers", Map.of()),
                    String.format("No STW events exceeded %.0f ms", Math.max(200, 2 * ms[ms.length - 1])));
        }
    }

    @Test
    void safepointOutliersListTheNonGcSafepointsAboveTheThreshold() {
        read(LOGS.get("25-Parallel"));
        // The Parallel log of the running JDK must yield no non-GC safepoints.
        assertHas(call("gc_log__get_safepoint_outliers", Map.of()), "No non-GC safepoints recorded");
        final Path log = LOGS.get("17-G1");
        // The rest of the test needs the JDK 17 log.
        if (log == null) return;
        final List<Double> cleanups = new ArrayList<>();
        for (final String line : lines(log)) {
            final Matcher m = SAFEPOINT.matcher(line);
            // Safepoint totals are logged in ns; dividing by 1e6 gives ms.
            if (m.find() && m.group(1).equals("Cleanup")) cleanups.add(Long.parseLong(m.group(2)) / 1e6);
        }
        read(log);
        // Median plus half a nanosecond, expressed in ms, which again falls between two logged
        // values.
        final double threshold = cleanups.stream().sorted().toList().get(cleanups.size() / 2) + 0.0000005;
        final long above = cleanups.stream().filter(ms -> ms >= threshold).count();
        final String table = call("gc_log__get_safepoint_outliers", Map.of("thresholdMs", threshold, "limit", 0));
        assertHas(table, "showing " + above + " of " + above + ")");
        assertHas(table, "| Cleanup |");
    }

    @Test
    void humongousEventsListG1PausesWithHumongousRegionsLive() {
        for (final var entry : LOGS.entrySet()) {
            read(entry.getValue());
            final String table = call("gc_log__get_humongous_events", Map.of("minRegions", 2, "limit", 0));
            // Non-G1 logs must give the refusal instead of a table.
            if (!entry.getKey().endsWith("-G1")) {
                assertHas(table, "only available for G1GC logs");
                continue;
            }
            // Counts lines whose humongous count after the pause is 2 or more (a single digit 2 to
            // 9, or two or more digits), matching minRegions 2.
            final long live = count(entry.getValue(), "Humongous regions: \\d+->([2-9]|\\d\\d+)$");
            assertHas(table, "showing " + live + " of " + live + ")");
        }
    }

    @Test
    void allocationSpikesListTheIntervalsAboveTheRate() {
        for (final var entry : LOGS.entrySet()) {
            read(entry.getValue());
            if (entry.getKey().endsWith("-Z")) {
                // ZGC logs have no paired pauses, so there are no intervals to rate.
                assertHas(call("gc_log__get_allocation_spikes", Map.of()), "Allocation rate intervals unavailable");
                continue;
            }
            long above = 0;
            Pause prev = null;
            for (final Pause p : pauses(entry.getValue())) {
                // The interval runs from the end of the previous pause (its start plus ms/1000) to
                // the start of this one, in seconds.
                final double seconds = prev == null ? 0 : p.start() - (prev.start() + prev.ms() / 1000);
                // Only young pauses count, after an interval of at least 1 ms (rounded to µs) in
                // which the heap did not shrink. For example, a previous pause ending at 1.000 s
                // with 5 MB, followed by 11 MB at 1.020 s, gives 6 MB / 0.02 s = 300 MB/s, which
                // is counted.
                if (p.kind().equals("Young") && Math.round(seconds * 1e6) >= 1000 && p.beforeMb() >= prev.afterMb()
                        && (p.beforeMb() - prev.afterMb()) / seconds >= 299.5) {
                    above++;
                }
                prev = p;
            }
            assertHas(call("gc_log__get_allocation_spikes", Map.of("minRateMbs", 299.5, "limit", 0)),
                    above == 0 ? "No allocation intervals exceeded 300 MB/s" : "showing " + above + " of " + above + ")");
        }
    }
}
