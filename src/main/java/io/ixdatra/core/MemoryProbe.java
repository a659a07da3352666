/*
 * Memory figures for the heap-dump loader's spill decision: the JVM heap's limit and use, and the
 * memory the system still has available (MemAvailable from /proc/meminfo where it exists). Also
 * zeroes memory segments in bulk.
 */
package io.ixdatra.core;

import java.io.IOException;
import java.lang.foreign.MemorySegment;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * JVM and system memory probe.
 */
public final class MemoryProbe {

    /**
     * Heap limit and use of this JVM, and the system memory available, all in bytes;
     * {@code available} is {@link Long#MAX_VALUE} when the system does not report it.
     */
    public record MemorySnapshot(long max, long used, long available) {}

    private MemoryProbe() {
    }

    /** Samples the current figures. */
    public static MemorySnapshot sample() {
        Runtime rt = Runtime.getRuntime();
        return new MemorySnapshot(rt.maxMemory(), rt.totalMemory() - rt.freeMemory(), systemAvailable());
    }

    /** Asks for a collection before a large off-heap phase, so the garbage of the first pass is gone. */
    public static void prepare() {
        System.gc();
    }

    /** Zeroes {@code length} bytes of {@code segment} from {@code offset}. */
    public static void zero(final MemorySegment segment, final long offset, final long length) {
        segment.asSlice(offset, length).fill((byte) 0);
    }

    private static long systemAvailable() {
        try {
            for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
                if (line.startsWith("MemAvailable:")) {
                    return Long.parseLong(line.replaceAll("\\D", "")) * 1024;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Not Linux, or not readable: no figure.
        }
        return Long.MAX_VALUE;
    }
}
