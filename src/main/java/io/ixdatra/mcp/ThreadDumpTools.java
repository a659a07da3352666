/*
 * The thread-dump toolset's handlers. thread_dump__read checks the file (regular, within the size
 * cap of -Dio.ixdatra.threadDump.maxFileBytes, plain text), parses it through ThreadDump, keeps it
 * as the process-wide current dump (shared by every session; a re-call re-parses) and renders its
 * summary. thread_dump__list_threads filters and pages the current dump's threads and renders
 * each with its frames and lock lines. Output is Markdown; a user's mistake is a ToolException,
 * which ToolSupport turns into an isError result.
 */
package io.ixdatra.mcp;

import io.ixdatra.reader.HotspotGroup;
import io.ixdatra.reader.StackFrame;
import io.ixdatra.reader.ThreadDump;
import io.ixdatra.reader.ThreadDumpSummary;
import io.ixdatra.reader.ThreadDumpThread;
import io.modelcontextprotocol.server.McpServerFeatures;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;

/** Handlers of thread_dump__read and thread_dump__list_threads. */
final class ThreadDumpTools {

    /**
     * Read through ToolSupport.maxBytes. A value of 0 turns the size check off, as the error
     * message tells the user.
     */
    static final String MAX_BYTES_PROPERTY = "io.ixdatra.threadDump.maxFileBytes";
    /**
     * 256 MiB.
     */
    private static final long DEFAULT_MAX_BYTES = 256L * 1024 * 1024;
    /** Rows of the container table before the rest is folded into one line. */
    private static final int TOP_CONTAINERS = 20;

    /** The dump last loaded by thread_dump__read, or null. */
    private static final AtomicReference<ThreadDump> CURRENT = new AtomicReference<>();

    private ThreadDumpTools() {}

    /**
     * thread_dump__read resolves filePath through PathResolver before read sees it. listThreads
     * reads its arguments itself.
     */
    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        return List.of(
                ToolSupport.spec(McpToolCatalog.threadDumpReadTool,
                        args -> read(paths.resolve(ToolSupport.required(args, "filePath")))),
                ToolSupport.spec(McpToolCatalog.threadDumpListThreadsTool, ThreadDumpTools::listThreads));
    }

    /**
     * Checks run cheapest first: existence, regular file, size cap, gzip magic, then NUL bytes in
     * the head. Only then is the file parsed, so a rejected file is never parsed.
     */
    private static String read(final Path path) {
        if (!Files.exists(path)) {
            throw new ToolSupport.ToolException("No such file: " + path);
        }
        if (!Files.isRegularFile(path)) {
            throw new ToolSupport.ToolException("Not a regular file: " + path);
        }
        try {
            final long size = Files.size(path);
            // A cap of 0 or below skips the check. With the default cap, a 300 MiB file is
            // rejected before any byte is read.
            final long cap = ToolSupport.maxBytes(MAX_BYTES_PROPERTY, DEFAULT_MAX_BYTES);
            if (cap > 0 && size > cap) {
                throw new ToolSupport.ToolException("File is " + size + " bytes, over the thread-dump cap of " + cap
                        + " bytes (-D" + MAX_BYTES_PROPERTY + "=<bytes> raises it, 0 disables): " + path);
            }
            final byte[] head;
            try (InputStream in = Files.newInputStream(path)) {
                // Reads at most the first 8192 bytes. A shorter file yields all of its bytes, and
                // an empty file yields none, so both tests below pass.
                head = in.readNBytes(8192);
            }
            // 0x1f 0x8b is the gzip magic number, checked only when at least two bytes were read.
            if (head.length >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
                throw new ToolSupport.ToolException("File is gzip-compressed; decompress it first: " + path);
            }
            // Any zero byte in the head marks the file as binary.
            for (final byte b : head) {
                if (b == 0) {
                    throw new ToolSupport.ToolException("Binary file, not a plain-text thread dump: " + path);
                }
            }
        } catch (IOException e) {
            // Other I/O failures are not user mistakes and leave as unchecked exceptions.
            throw new UncheckedIOException(e);
        }
        final ThreadDump dump;
        try {
            // Runnable::run as executor makes any task parseAsync hands to it run on the calling
            // thread, and join then returns the dump or throws CompletionException.
            dump = ThreadDump.parseAsync(path, Runnable::run).join();
        } catch (CompletionException e) {
            // ThreadDump wraps DumpParser's IOException (unreadable or not a thread dump) in a RuntimeException.
            if (e.getCause() != null && e.getCause().getCause() instanceof IOException io) {
                // Only an IOException two causes deep becomes a user-facing ToolException. Any
                // other failure is rethrown as is.
                throw new ToolSupport.ToolException("Cannot read thread dump " + path + ": " + io.getMessage());
            }
            throw e;
        }
        // Set only after a successful parse, so a failed read leaves the previously loaded dump
        // current for every session.
        CURRENT.set(dump);
        return summary(dump);
    }

    private static String summary(final ThreadDump dump) {
        final ThreadDumpSummary s = dump.summarize();
        // States count as absent only when "(no state)" is the sole state key. A mix of stated and
        // stateless threads keeps the Runnable count.
        final boolean hasStates = !(s.stateCounts().size() == 1 && s.stateCounts().containsKey("(no state)"));
        final StringBuilder sb = new StringBuilder("## Thread dump\n\n| Property | Value |\n|---|---|\n");
        sb.append("| File | ").append(ReportFormat.formatLabel(dump.path)).append(" |\n");
        sb.append("| Format | ").append(s.sourceFormat()).append(" |\n");
        sb.append("| JVM version | ").append(ReportFormat.formatLabel(s.jvmVersion())).append(" |\n");
        // A negative time prints a dash. Instant prints ISO-8601 in UTC.
        sb.append("| Dump time | ").append(s.dumpTimeMillis() < 0 ? "—" : Instant.ofEpochMilli(s.dumpTimeMillis()))
                .append(" |\n");
        sb.append("| Header | ").append(ReportFormat.formatLabel(s.dumpHeader())).append(" |\n");
        sb.append("| Threads | ").append(s.totalThreads()).append(" |\n");
        sb.append("| Runnable | ").append(hasStates ? String.valueOf(s.runnableThreads()) : "n/a (no states in dump)")
                .append(" |\n");
        sb.append(table("Thread states", "State", s.stateCounts()));

        // A TreeMap keeps names sorted, and the stable sort by descending count below then breaks
        // ties alphabetically.
        final Map<String, Integer> containers = new TreeMap<>();
        // The call with no filters and zero limit and offset is what this code walks as the thread
        // list.
        for (final ThreadDumpThread t : dump.findThreads(null, null, 0, 0)) {
            if (t.getContainer() != null) {
                containers.merge(t.getContainer(), 1, Integer::sum);
            }
        }
        if (!containers.isEmpty()) {
            final List<Map.Entry<String, Integer>> sorted = containers.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())).toList();
            final Map<String, Integer> top = new LinkedHashMap<>();
            sorted.stream().limit(TOP_CONTAINERS).forEach(e -> top.put(e.getKey(), e.getValue()));
            sb.append(table("Thread containers", "Container", top));
            // With 25 containers, 20 get rows and one line says "5 more containers hold N
            // threads", where N sums the other five counts.
            if (sorted.size() > TOP_CONTAINERS) {
                sb.append("\n").append(sorted.size() - TOP_CONTAINERS).append(" more containers hold ")
                        .append(sorted.stream().skip(TOP_CONTAINERS).mapToInt(Map.Entry::getValue).sum())
                        .append(" threads.\n");
            }
        }
        sb.append(table("Top frames", "Top frame", s.topFrames()));

        sb.append("\n## Stack clusters\n\n");
        if (s.hotspotGroups().isEmpty()) {
            sb.append("No two threads share their top frames.\n");
        }
        int n = 0;
        for (final HotspotGroup g : s.hotspotGroups()) {
            // Groups are numbered from 1, with a blank line before every group but the first, and
            // sample names are quoted.
            sb.append(n == 0 ? "" : "\n").append("### ").append(++n).append(". ").append(g.threadCount()).append(" threads, e.g. ")
                    .append(String.join(", ", g.sampleNames().stream().map(name -> "\"" + name + "\"").toList()))
                    .append("\n\n");
            sb.append(frames(g.frames(), false));
        }
        sb.append("\nDrill in with thread_dump__list_threads (nameFilter, stateFilter, limit, offset).\n");
        return sb.toString();
    }

    private static String listThreads(final Map<String, Object> args) {
        final ThreadDump dump = CURRENT.get();
        if (dump == null) {
            throw new ToolSupport.ToolException("No thread dump loaded; call thread_dump__read first");
        }
        final String nameFilter = ToolSupport.string(args, "nameFilter");
        String stateFilter = ToolSupport.string(args, "stateFilter");
        // Defaults to 50 threads per page, against 20 in the heap-dump tools.
        final int limit = ToolSupport.integer(args, "limit", 50);
        final int offset = ToolSupport.integer(args, "offset", 0);
        final StringBuilder sb = new StringBuilder("## Threads\n\n");
        // When every thread lacks a state, the filter is dropped with a note rather than applied.
        if (stateFilter != null && dump.findThreads(null, null, 0, 0).stream().allMatch(t -> t.getState() == null)) {
            sb.append("stateFilter ignored: this dump records no thread states.\n\n");
            stateFilter = null;
        }
        // The total is counted apart from the page, so the header can say e.g. "Showing 51–100 of
        // 230".
        final int total = dump.countMatching(nameFilter, stateFilter);
        final List<ThreadDumpThread> page = dump.findThreads(nameFilter, stateFilter, limit, offset);
        // An offset past the last match gives "Showing none" while the total still shows how many
        // match.
        sb.append(page.isEmpty() ? "Showing none" : "Showing " + (offset + 1) + "–" + (offset + page.size()))
                .append(" of ").append(total).append(" matching threads (").append(dump.path).append(").\n");
        for (final ThreadDumpThread t : page) {
            // A null name prints as empty quotes.
            sb.append("\n### \"").append(t.getName() == null ? "" : t.getName()).append("\"");
            if (t.getTid() != null) {
                sb.append(" tid ").append(t.getTid());
            }
            if (t.getState() != null) {
                sb.append(", ").append(t.getState());
            }
            if (t.isVirtual()) {
                sb.append(", virtual");
            }
            sb.append("\n\n");
            if (t.getContainer() != null) {
                sb.append("Container: `").append(t.getContainer()).append("`\n\n");
            }
            // Lock lines are shown here but not in the summary's stack clusters.
            sb.append(frames(t.getStackTrace(), true));
        }
        return sb.toString();
    }

    /** A two-column count table under a heading. */
    private static String table(final String heading, final String key, final Map<String, Integer> counts) {
        // The Threads column is right-aligned. Entries print in the map's iteration order, which
        // is the ranked order for the container table.
        final StringBuilder sb = new StringBuilder("\n## ").append(heading).append("\n\n| ").append(key)
                .append(" | Threads |\n|---|---:|\n");
        counts.forEach((k, v) -> sb.append("| ").append(ReportFormat.formatLabel(k)).append(" | ").append(v).append(" |\n"));
        return sb.toString();
    }

    /** Frames as a code block, one per line, with their lock lines when asked. */
    private static String frames(final List<StackFrame> frames, final boolean locks) {
        // An empty stack prints a note instead of an empty code block.
        if (frames.isEmpty()) {
            return "(no frames)\n";
        }
        final StringBuilder sb = new StringBuilder("```\n");
        for (final StackFrame f : frames) {
            // Each frame prints through its toString, prefixed with "at" like a Java stack trace.
            sb.append("at ").append(f).append('\n');
            if (locks) {
                f.getLocks().forEach(l -> sb.append("    - ").append(l).append('\n'));
            }
        }
        return sb.append("```\n").toString();
    }
}
