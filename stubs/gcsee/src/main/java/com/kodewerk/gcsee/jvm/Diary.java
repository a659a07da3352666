/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): what a GC log's first lines tell about the
 * JVM that wrote it: the collector, unified (JDK 9+) or legacy format, which details are logged.
 * Parsers look at it to decide whether they accept the log. Built by fromLines, which hands the
 * lines to GCToolKit's diarizer for that format (see internal.GcToolkit); the GCToolKit diary
 * it wraps is what the stand-in's parser gives GCToolKit's parsers.
 */
package com.kodewerk.gcsee.jvm;

import com.kodewerk.gcsee.internal.GcToolkit;
import com.microsoft.gctoolkit.jvm.Diarizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Diary {

    /** GCToolKit's test for the unified format: a decorator such as "[0.012s]" starts one of the first lines. */
    private static final Pattern UNIFIED = Pattern.compile("^\\[\\d.+?\\]");
    private static final int FORMAT_LINES = 25;

    private final com.microsoft.gctoolkit.jvm.Diary diary;

    private Diary(final com.microsoft.gctoolkit.jvm.Diary diary) {
        this.diary = diary;
    }

    /**
     * Reads lines from the start of a log until the diary is complete (at most 10,000 non-empty
     * lines are examined) and leaves the rest of the stream unread.
     */
    public static Diary fromLines(final Stream<String> lines) {
        Iterator<String> it = lines.iterator();
        List<String> head = new ArrayList<>();
        while (head.size() < FORMAT_LINES && it.hasNext()) head.add(it.next());
        boolean unified = head.stream().anyMatch(l -> UNIFIED.matcher(l).find());
        Diarizer diarizer = GcToolkit.diarizers().stream().map(Supplier::get)
                .filter(d -> d.isUnified() == unified)
                .findFirst().orElseThrow(() -> new IllegalStateException("no GCToolKit diarizer found"));
        Iterator<String> buffered = head.iterator();
        int examined = 0;
        GcToolkit.quiet(true);
        try {
            while (examined < Diarizer.MAXIMUM_LINES_TO_EXAMINE) {
                String line = buffered.hasNext() ? buffered.next() : it.hasNext() ? it.next() : null;
                if (line == null) break;
                line = line.trim();
                if (line.isEmpty()) continue;
                examined++;
                if (diarizer.diarize(line)) break;
            }
        } finally {
            GcToolkit.quiet(false);
        }
        return new Diary(diarizer.getDiary());
    }

    /** The collector: G1, Parallel, Serial, CMS, ParNew, ZGC, Shenandoah, or Unknown. */
    public String getCollector() {
        if (diary.isZGC()) return "ZGC";
        if (diary.isShenandoah()) return "Shenandoah";
        if (diary.isG1GC()) return "G1";
        if (diary.isCMS()) return "CMS";
        if (diary.isPSYoung() || diary.isPSOldGen()) return "Parallel";
        if (diary.isParNew()) return "ParNew";
        if (diary.isDefNew() || diary.isSerialFull()) return "Serial";
        return "Unknown";
    }

    /** True for the unified logging format of JDK 9 and later. */
    public boolean isUnifiedLogging() {
        return diary.isUnifiedLogging();
    }

    /** The GCToolKit diary this one wraps; the stand-in's parser hands it to GCToolKit's parsers. */
    public com.microsoft.gctoolkit.jvm.Diary toGcToolkit() {
        return diary;
    }
}
