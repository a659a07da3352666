/*
 * Loads a parsed thread dump and answers queries over its threads: filtered, paged listing, match
 * counting, and a summary. parseAsync runs DumpParser on an executor and wraps the result in an
 * immutable instance. summarize counts thread states and top frames, then calls groupHotspots.
 * groupHotspots buckets threads by their first stack frames and reports the largest buckets that
 * hold more than one thread. All queries only read the thread list set at construction, so they
 * need no particular call order.
 */
package io.ixdatra.reader;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadDump implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(ThreadDump.class);

    /**
     * MAX_FRAMES has two jobs: it caps how many top-frame entries summarize keeps, and how far a
     * hotspot's displayed frames may be extended.
     */
    private static final int SIGNATURE_DEPTH = 5;
    private static final int SAMPLE_NAME_COUNT = 3;
    private static final int TOP_GROUP_COUNT = 10;
    private static final int APP_FRAME_LIMIT = 2;
    private static final int MAX_FRAMES = 20;

    private final List<ThreadDumpThread> threads;
    /**
     * Holds the absolute form of the parsed file's path, as set by parseAsync.
     */
    public final String path;
    private final String dumpHeader;
    private final long dumpTimeMillis;
    private final String jvmVersion;
    private final String sourceFormat;

    private ThreadDump(String path, List<ThreadDumpThread> threads,
                       String dumpHeader, long dumpTimeMillis,
                       String jvmVersion, String sourceFormat) {
        this.path = path;
        this.threads = threads;
        this.dumpHeader = dumpHeader;
        this.dumpTimeMillis = dumpTimeMillis;
        this.jvmVersion = jvmVersion;
        this.sourceFormat = sourceFormat;
    }

    /// Parses a thread dump file asynchronously on the common fork-join pool.
    private static CompletableFuture<ThreadDump> parse(Path path) {
        return parseAsync(path, ForkJoinPool.commonPool());
    }

    /**
     * The returned future completes exceptionally if parsing fails. The logged duration uses
     * wall-clock time and covers only DumpParser.parse.
     */
    public static CompletableFuture<ThreadDump> parseAsync(Path path, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final long startTime = System.currentTimeMillis();
                DumpParseResult result = DumpParser.parse(path);
                final long durationMs = System.currentTimeMillis() - startTime;
                log.info("Parsed {} threads from {} in {}ms ({})",
                        result.getThreads().size(), path.getFileName(), durationMs, result.getSourceFormat());
                return new ThreadDump(
                        path.toAbsolutePath().toString(),
                        result.getThreads(),
                        result.getDumpHeader(),
                        result.getDumpTimeMillis(),
                        result.getJvmVersion(),
                        result.getSourceFormat()
                );
            } catch (IOException e) {
                // Wraps the checked IOException because the supplier lambda cannot throw it.
                // Callers see it as the cause of the future's failure.
                throw new RuntimeException("Failed to parse thread dump: " + path, e);
            }
        }, executor);
    }

    /**
     * Name and state filters are case-insensitive substring matches, and a null or blank filter is
     * skipped. Once a filter applies, threads with a null name or state are excluded. The offset
     * must not be negative, or subList throws.
     */
    public List<ThreadDumpThread> findThreads(String nameFilter, String stateFilter, int maxResults, int offset) {
        Stream<ThreadDumpThread> stream = threads.stream();
        if (nameFilter != null && !nameFilter.isBlank()) {
            final String lower = nameFilter.toLowerCase(Locale.ROOT);
            stream = stream.filter(t -> t.getName() != null
                                        && t.getName().toLowerCase(Locale.ROOT).contains(lower));
        }
        if (stateFilter != null && !stateFilter.isBlank()) {
            String s = stateFilter.toLowerCase(Locale.ROOT);
            stream = stream.filter(t -> t.getState() != null
                                        && t.getState().toLowerCase(Locale.ROOT).contains(s));
        }
        List<ThreadDumpThread> matched = stream.toList();
        // For example, with 10 matches, offset 8 and maxResults 5, start is 8 and end is min(13,
        // 10) = 10, so two threads are returned. A maxResults of zero or less returns everything
        // from the offset on.
        int start = Math.min(offset, matched.size());
        int end = maxResults <= 0 ? matched.size() : Math.min(start + maxResults, matched.size());
        return matched.subList(start, end);
    }

    /**
     * Uses the same matching rules as findThreads, through matchesFilter, but ignores paging.
     */
    public int countMatching(String nameFilter, String stateFilter) {
        return (int) threads.stream()
                .filter(t -> matchesFilter(t, nameFilter, stateFilter))
                .count();
    }

    /**
     * stateCounts is keyed by state name in sorted order; topFrames counts threads per top stack
     * frame.
     */
    public ThreadDumpSummary summarize() {
        int totalThreads = threads.size();

        int runnable = (int) threads.stream()
                .filter(ThreadDumpThread::isRunnable)
                .count();

        Map<String, Integer> stateCounts = new TreeMap<>();
        for (ThreadDumpThread t : threads) {
            // Threads without a state are counted under a shared placeholder key instead of being
            // dropped.
            stateCounts.merge(t.getState() != null ? t.getState() : "(no state)", 1, Integer::sum);
        }

        Map<String, Integer> topFrames = new LinkedHashMap<>();
        Map<String, Integer> frameCounts = new TreeMap<>();
        for (ThreadDumpThread t : threads) {
            String topFrame = t.getTopFrame() != null ? t.getTopFrame() : "<none>";
            frameCounts.merge(topFrame, 1, Integer::sum);
        }
        // The stable sort keeps the TreeMap's alphabetical order among frames with equal counts.
        // Only the 20 most frequent frames are kept.
        frameCounts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(MAX_FRAMES)
                .forEach(e -> topFrames.put(e.getKey(), e.getValue()));

        List<HotspotGroup> hotspotGroups = groupHotspots();

        return new ThreadDumpSummary(totalThreads, runnable, stateCounts, topFrames,
                dumpHeader, dumpTimeMillis, jvmVersion, sourceFormat, hotspotGroups);
    }

    private String getSourceFormat() {
        return sourceFormat;
    }

    private String getDumpHeader() {
        return dumpHeader;
    }

    /**
     * Applies the same rules as the two stream filters in findThreads, but for a single thread.
     */
    private static boolean matchesFilter(ThreadDumpThread t, String nameFilter, String stateFilter) {
        if (nameFilter != null && !nameFilter.isBlank()) {
            final String lower = nameFilter.toLowerCase(Locale.ROOT);
            if (t.getName() == null || !t.getName().toLowerCase(Locale.ROOT).contains(lower)) {
                return false;
            }
        }
        if (stateFilter != null && !stateFilter.isBlank()) {
            final String lower = stateFilter.toLowerCase(Locale.ROOT);
            if (t.getState() == null || !t.getState().toLowerCase(Locale.ROOT).contains(lower)) {
                return false;
            }
        }
        return true;
    }

    /// Groups threads by stack signature (top 5 frames) and returns hotspot groups with 2+ threads.
    private List<HotspotGroup> groupHotspots() {
        // Insertion order keeps groups in the order their first thread appears in the dump.
        Map<String, List<ThreadDumpThread>> groups = new LinkedHashMap<>();
        for (ThreadDumpThread t : threads) {
            String sig = stackSignature(t.getStackTrace());
            groups.computeIfAbsent(sig, k -> new ArrayList<>()).add(t);
        }

        // Single-thread groups are dropped. The stable sort by descending size leaves equal-sized
        // groups in dump order, and at most ten groups are returned.
        return groups.entrySet().stream()
                .filter(e -> e.getValue().size() > 1)
                .sorted(Comparator.<Map.Entry<String, List<ThreadDumpThread>>>comparingInt(e -> e.getValue().size())
                        .reversed())
                .limit(TOP_GROUP_COUNT)
                .map(e -> {
                    List<ThreadDumpThread> members = e.getValue();
                    // The first member stands in for the whole group. Members share only their
                    // first five class and method names, so deeper frames and line numbers may
                    // differ between them.
                    List<StackFrame> frames = members.get(0).getStackTrace();
                    // Signature = top SIGNATURE_DEPTH frames, but auto-extend until APP_FRAME_LIMIT app-code frames included
                    int end = Math.min(SIGNATURE_DEPTH, frames.size());
                    int appFrameCount = 0;
                    for (int i = 0; i < end; i++) {
                        if (!isJdkFrame(frames.get(i))) {
                            appFrameCount++;
                        }
                    }
                    // Extend beyond SIGNATURE_DEPTH (up to MAX_FRAMES) until we have APP_FRAME_LIMIT app frames
                    while (end < frames.size() && end < MAX_FRAMES && appFrameCount < APP_FRAME_LIMIT) {
                        if (!isJdkFrame(frames.get(end))) {
                            appFrameCount++;
                        }
                        end++;
                    }
                    List<StackFrame> sigFrames = frames.subList(0, end);
                    List<String> names = members.stream()
                            .limit(SAMPLE_NAME_COUNT)
                            .map(t -> t.getName() != null ? t.getName() : "")
                            .toList();
                    return new HotspotGroup(members.size(), sigFrames, names);
                })
                .collect(Collectors.toList());
    }

    /**
     * A frame with a null or empty class name counts as application code.
     */
    private static boolean isJdkFrame(StackFrame frame) {
        String cls = frame.getClassName();
        if (cls == null || cls.isEmpty()) return false;
        return cls.startsWith("java.") || cls.startsWith("javax.") || cls.startsWith("jdk.")
                || cls.startsWith("sun.") || cls.startsWith("com.sun.");
    }

    /**
     * Only class and method names form the key, so frames that differ only in line number fall
     * into the same group. All threads with empty stacks share one key and can form a group with
     * no frames.
     */
    private static String stackSignature(List<StackFrame> frames) {
        if (frames.isEmpty()) return "<empty>";
        return frames.stream()
                .limit(SIGNATURE_DEPTH)
                .map(f -> f.getClassName() + "." + f.getMethodName())
                .collect(Collectors.joining("|"));
    }

    /**
     * Nothing is released, because the instance holds only the parsed data in memory.
     */
    @Override
    public void close() {
    }
}
