/*
 * The registry of loaded heap dumps. Each dump is held under its key (the absolute path in stdio
 * mode, the path relative to the server root in HTTP mode); the most recently loaded or re-read
 * one is the default that tools target when no filePath is given. Only one parse (or re-analysis)
 * runs at a time, and a load is refused when its projected off-heap cost, a multiple of the file
 * size, would take the loaded dumps past the off-heap budget.
 * A tool's filePath, filePaths entry or the @label of an objectId selects a loaded dump by key,
 * by the path it resolves to, or by a unique basename.
 */
package io.ixdatra.reader;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;

/** The loaded heap dumps, by registry key; the last entry is the default. */
public final class LoadedDumps {
    /** Loaded dumps by key in load order; a re-read moves a dump to the end. */
    private static final LinkedHashMap<String, HeapGraph> LOADED = new LinkedHashMap<>();
    private static final AtomicBoolean LOADING = new AtomicBoolean();
    /** System property of the off-heap budget in bytes. */
    public static final String BUDGET_PROPERTY = "io.ixdatra.offHeapBudgetBytes";
    /** Rough off-heap bytes (graph tables and analysis) per byte of decompressed dump. */
    private static final int OFF_HEAP_PER_BYTE = 2;
    /** Assumed compression ratio of a gzip dump, to project its decompressed size. */
    private static final int GZIP_RATIO = 4;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
                Thread t = new Thread(r, "hprof-segment");
                t.setDaemon(true);
                return t;
            });

    private LoadedDumps() {}

    /** The dump held under {@code key}, or null. */
    public static synchronized HeapGraph get(final String key) {
        return LOADED.get(key);
    }

    /**
     * Loads the dump at {@code path} under {@code key}, or on a cache hit re-marks it as default;
     * {@code analyse} finishes the loaded graph before it is registered.
     */
    public static HeapGraph load(final String key, final Path path, final UnaryOperator<HeapGraph> analyse) {
        synchronized (LoadedDumps.class) {
            HeapGraph hit = LOADED.remove(key);
            if (hit != null) {
                LOADED.put(key, hit);
                return hit;
            }
        }
        if (!LOADING.compareAndSet(false, true)) {
            throw new IllegalArgumentException("Another heap dump is being loaded; retry when it has finished");
        }
        try {
            checkBudget(key, path);
            long start = System.nanoTime();
            HeapGraph graph = new HeapGraph(path.toString(), null);
            graph.key = key;
            try {
                new HprofLoader(graph, EXECUTOR).populate().join();
                graph = analyse.apply(graph);
            } catch (RuntimeException e) {
                graph.release();
                throw e;
            }
            graph.loadMillis = (System.nanoTime() - start) / 1_000_000;
            synchronized (LoadedDumps.class) {
                LOADED.put(key, graph);
                relabel();
            }
            return graph;
        } finally {
            LOADING.set(false);
        }
    }

    /**
     * Re-analyses a loaded dump (reconfigure_snapshot) under the one-at-a-time rule of loads, so
     * no parse runs meanwhile.
     */
    public static HeapGraph reanalyse(final HeapGraph graph, final UnaryOperator<HeapGraph> analyse) {
        if (!LOADING.compareAndSet(false, true)) {
            throw new IllegalArgumentException("A heap dump is being loaded or re-analysed; retry when it has finished");
        }
        try {
            return analyse.apply(graph);
        } finally {
            LOADING.set(false);
        }
    }

    /** Removes the dump selected by {@code filePath} and frees it; the last survivor becomes the default. */
    public static synchronized HeapGraph close(final String filePath, final UnaryOperator<String> resolve) {
        HeapGraph graph = find(filePath, resolve);
        LOADED.remove(graph.key);
        graph.release();
        relabel();
        return graph;
    }

    /** One row of heap_dump__list_snapshots; {@code fileBytes} is -1 when the file is gone. */
    public record Snapshot(String key, long fileBytes, long offHeapBytes, long loadMillis, String layout,
                           String referenceFilter, boolean isDefault) {}

    /** The loaded dumps, oldest first; the last is the default. */
    public static synchronized List<Snapshot> snapshots() {
        List<Snapshot> out = new ArrayList<>();
        for (HeapGraph g : LOADED.values()) {
            out.add(new Snapshot(g.key, fileBytes(Path.of(g.hprofPath)), offHeapBytes(g), g.loadMillis, g.format.label(),
                    ReferenceTypes.describeFlags(g.excludeRefs), g == LOADED.lastEntry().getValue()));
        }
        return out;
    }

    /**
     * The off-heap budget: -Dio.ixdatra.offHeapBudgetBytes, else min(32 GB, half the physical
     * RAM); 0 disables the gate.
     */
    static long budget() {
        String value = System.getProperty(BUDGET_PROPERTY);
        if (value != null && !value.isBlank()) return Long.parseLong(value.trim());
        long ram = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
        return Math.min(32L << 30, ram / 2);
    }

    /** Estimated off-heap cost of a loaded dump: a multiple of its decompressed size. */
    private static long offHeapBytes(final HeapGraph g) {
        return g.parsedLength * OFF_HEAP_PER_BYTE;
    }

    /** Refuses a load whose projected cost plus the loaded dumps' would exceed the budget. */
    private static synchronized void checkBudget(final String key, final Path path) {
        long budget = budget(), file = fileBytes(path);
        if (budget <= 0 || file < 0) return;
        long projected = file * OFF_HEAP_PER_BYTE * (gzip(path) ? GZIP_RATIO : 1);
        long held = 0;
        List<String> rows = new ArrayList<>();
        for (HeapGraph g : LOADED.values()) {
            held += offHeapBytes(g);
            rows.add(g.key + " (~" + (offHeapBytes(g) >> 20) + " MB)");
        }
        if (held + projected > budget) {
            throw new IllegalArgumentException("Loading " + key + " needs ~" + (projected >> 20) + " MB off-heap; with the "
                    + "loaded snapshots (~" + (held >> 20) + " MB) that exceeds the off-heap budget of " + (budget >> 20)
                    + " MB (-D" + BUDGET_PROPERTY + ", 0 disables). Loaded: "
                    + (rows.isEmpty() ? "none" : String.join(", ", rows)) + ". Free one with heap_dump__close.");
        }
    }

    /** Bytes of a file, -1 when it is gone. */
    static long fileBytes(final Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            return -1;
        }
    }

    private static boolean gzip(final Path path) {
        try {
            return HeapBytes.isGzip(path);
        } catch (IOException e) {
            return false;
        }
    }

    /** The loaded dumps, oldest first; the last is the default. */
    public static synchronized List<HeapGraph> all() {
        return new ArrayList<>(LOADED.values());
    }

    /**
     * The dump a single-dump tool targets: {@code filePath}, else the one entry of
     * {@code filePaths}, else the dump an objectId's {@code @label} names, else the default dump.
     */
    public static synchronized HeapGraph select(final Map<String, Object> args, final UnaryOperator<String> resolve) {
        Object filePath = args.get("filePath");
        if (filePath != null && !filePath.toString().isBlank()) return find(filePath.toString(), resolve);
        if (args.get("filePaths") instanceof List<?> list && !list.isEmpty()) {
            List<HeapGraph> graphs = selectAll(list, resolve);
            if (graphs.size() > 1) throw new IllegalArgumentException("this call takes one dump; got " + list.size());
            return graphs.getFirst();
        }
        Object objectId = args.get("objectId");
        int at = objectId == null ? -1 : objectId.toString().indexOf('@');
        if (at >= 0) {
            String label = objectId.toString().substring(at + 1).trim();
            for (HeapGraph g : LOADED.values()) if (label.equals(g.label)) return g;
            throw new IllegalArgumentException("No loaded heap dump is labelled @" + label + "; loaded: " + keys());
        }
        if (LOADED.isEmpty()) throw new IllegalArgumentException("No heap dump is loaded; call heap_dump__read first");
        return LOADED.lastEntry().getValue();
    }

    /** The dumps {@code filePaths} names, in order; a dump listed twice is refused. */
    public static synchronized List<HeapGraph> selectAll(final List<?> filePaths, final UnaryOperator<String> resolve) {
        List<HeapGraph> out = new ArrayList<>();
        for (Object p : filePaths) {
            HeapGraph g = find(String.valueOf(p), resolve);
            if (out.contains(g)) throw new IllegalArgumentException("filePaths lists " + g.key + " twice");
            out.add(g);
        }
        return out;
    }

    /** The loaded dump a path names: its key, the key it resolves to, or a unique basename. */
    private static HeapGraph find(final String filePath, final UnaryOperator<String> resolve) {
        HeapGraph g = LOADED.get(filePath);
        if (g != null) return g;
        try {
            g = LOADED.get(resolve.apply(filePath));
        } catch (RuntimeException e) {
            g = null;
        }
        if (g != null) return g;
        List<HeapGraph> byName = new ArrayList<>();
        for (HeapGraph h : LOADED.values()) {
            if (Path.of(h.key).getFileName().toString().equals(filePath)) byName.add(h);
        }
        if (byName.size() == 1) return byName.getFirst();
        throw new IllegalArgumentException((byName.isEmpty() ? "No loaded heap dump matches " : "Several loaded heap dumps match ")
                + filePath + "; loaded: " + keys() + " (load one with heap_dump__read)");
    }

    private static String keys() {
        return LOADED.isEmpty() ? "none" : String.join(", ", LOADED.keySet());
    }

    /** Labels every dump by its basename (its key where basenames repeat) while several are loaded. */
    private static void relabel() {
        Map<String, Integer> names = new LinkedHashMap<>();
        for (String k : LOADED.keySet()) names.merge(Path.of(k).getFileName().toString(), 1, Integer::sum);
        for (HeapGraph g : LOADED.values()) {
            String name = Path.of(g.key).getFileName().toString();
            g.label = LOADED.size() < 2 ? null : names.get(name) == 1 ? name : g.key;
        }
    }
}
