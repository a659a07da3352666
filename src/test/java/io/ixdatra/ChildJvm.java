package io.ixdatra;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Runs a class of the test class path in a child JVM, the way the tests make their fixtures. */
public final class ChildJvm {
    private ChildJvm() {}

    /** The java launcher of a JDK: the running one, or the one under the given home. */
    public static String java(final String javaHome) {
        return Path.of(javaHome == null ? System.getProperty("java.home") : javaHome, "bin", "java").toString();
    }

    /** The jcmd launcher of the running JDK. */
    public static String jcmd() {
        return Path.of(java(null)).resolveSibling("jcmd").toString();
    }

    /** Waits up to {@code tries} times 100 ms for a child's marker file to appear. */
    public static void awaitFile(final Path file, final int tries) throws InterruptedException {
        for (int i = 0; i < tries && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
    }

    /** Starts {@code main} with the JVM options and program arguments; stdout and stderr are inherited by a log. */
    public static Process start(final String javaHome, final Class<?> main, final List<String> jvmOptions,
                                final String... args) throws IOException {
        final List<String> command = new ArrayList<>(List.of(java(javaHome), "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add(main.getName());
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** Starts {@code main} (-Xmx64m) with the marker file dir/ready and {@code args}; waits up to 30 s for the marker. */
    public static Process startReady(final Class<?> main, final Path dir, final String... args)
            throws IOException, InterruptedException {
        final Path marker = dir.resolve("ready");
        final Process child = start(null, main, List.of("-Xmx64m"),
                Stream.concat(Stream.of(marker.toString()), Stream.of(args)).toArray(String[]::new));
        awaitFile(marker, 300);
        return child;
    }

    /**
     * Dumps a child that changes its state once: at its marker dir/ready1 to {@code first}; then the
     * file dir/go lets it change, and at its marker dir/ready2 it is dumped to {@code second}.
     */
    public static void dumpBeforeAndAfter(final Process child, final Path dir, final String first, final String second)
            throws IOException, InterruptedException {
        awaitFile(dir.resolve("ready1"), 600);
        heapDump(child, first);
        Files.writeString(dir.resolve("go"), "go");
        awaitFile(dir.resolve("ready2"), 600);
        heapDump(child, second);
    }

    /** Runs a command (such as jcmd) to its end and returns its exit code. */
    public static int run(final List<String> command, final Path output) throws IOException, InterruptedException {
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.redirectOutput(output == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(output.toFile()));
        final Process process = builder.start();
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IOException("timed out: " + command);
        }
        return process.exitValue();
    }

    /** Writes a heap dump of the child with jcmd GC.heap_dump and its options (-all, -gz=1). */
    public static void heapDump(final Process child, final String file, final String... options)
            throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>(List.of(jcmd(), Long.toString(child.pid()), "GC.heap_dump"));
        command.addAll(List.of(options));
        command.add(file);
        if (run(command, null) != 0) throw new IOException("failed: " + command);
    }
}
