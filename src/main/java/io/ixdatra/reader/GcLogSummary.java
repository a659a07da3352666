/*
 * Which files one gc_log__read parsed: the path asked for, the members parsed in chronological
 * order, the sibling files left out because each starts a JVM run of its own, and whether more
 * than one member made up the timeline.
 */
package io.ixdatra.reader;

import java.nio.file.Path;
import java.util.List;

/** The files behind one GC-log analysis. */
public final class GcLogSummary {
    public final String location;
    public final List<Path> files;
    public final List<Path> skipped;
    public final boolean rotated;

    public GcLogSummary(final String location, final List<Path> files, final List<Path> skipped) {
        this.location = location;
        this.files = List.copyOf(files);
        this.skipped = List.copyOf(skipped);
        this.rotated = files.size() > 1;
    }
}
