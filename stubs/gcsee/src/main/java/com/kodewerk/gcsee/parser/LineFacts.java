/*
 * Part of the stand-in for the gcsee library (com.kodewerk.gcsee): reads from the log lines the
 * facts GCToolKit 3.5.0 does not parse or does not expose, for GcToolkitParser to add to the events
 * it translates. Per ZGC collection (GC id and generation "y", "o" or "" for non-generational ZGC):
 * the NMethods counts, the large-page size and empty size (JDK 11-20 "Large Pages: 18 / 72M,
 * Empty: 0M, ..." and the JDK 21+ table row), the reference counts, the age table rows and the
 * generation's own duration ("y: Young Generation ... 0.012s"). For G1: the heap region size, and
 * the unified "Pause Cleanup" lines, which it turns into G1GCPauseEvents. And the JDK 17+ safepoint
 * lines, which it turns into ApplicationStoppedTime events.
 */
package com.kodewerk.gcsee.parser;

import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.event.MemoryPoolSummary;
import com.kodewerk.gcsee.event.g1gc.G1GCPauseEvent;
import com.kodewerk.gcsee.event.jvm.ApplicationStoppedTime;
import com.kodewerk.gcsee.event.jvm.JVMEvent;
import com.kodewerk.gcsee.event.zgc.ZGCNMethodSummary;
import com.kodewerk.gcsee.event.zgc.ZGCPageSummary;
import com.kodewerk.gcsee.event.zgc.ZGCReferenceSummary;
import com.microsoft.gctoolkit.time.DateTimeStamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LineFacts {

    /** What the lines told about one ZGC collection, or one generation of it. */
    static final class Collection {
        ZGCNMethodSummary nMethods;
        ZGCPageSummary largePages;
        /** Soft, weak, final, phantom. */
        final ZGCReferenceSummary[] references = new ZGCReferenceSummary[4];
        final List<String> ageTable = new ArrayList<>();
        /** The generation's own duration in seconds; NaN when not printed. */
        double durationSec = Double.NaN;
    }

    /** "GC(12) " then, for generational ZGC, "y: " / "Y: " / "o: " / "O: ", then the text. */
    private static final Pattern GC_LINE = Pattern.compile("GC\\((\\d+)\\) (?:([yYoO]): )?(.*)$");
    private static final Pattern NMETHODS = Pattern.compile("^NMethods: (\\d+) registered, (\\d+) unregistered");
    private static final Pattern LARGE_PAGES_OLD =
            Pattern.compile("^Large Pages: \\d+ / (\\d+)([KMG]), Empty: (\\d+)([KMG])");
    private static final Pattern LARGE_PAGES_TABLE =
            Pattern.compile("^Large Pages:\\s+\\d+\\s+\\d+\\s+\\d+\\s+(\\d+)([KMG])\\s+(\\d+)([KMG])");
    private static final Pattern REFERENCES =
            Pattern.compile("^(Soft|Weak|Final|Phantom): (\\d+) encountered, (\\d+) discovered, (\\d+) enqueued");
    private static final Pattern GENERATION_END = Pattern.compile("^(?:Young|Old) Generation .*?([\\d.]+)s\\s*$");
    private static final Pattern AGE_ROW = Pattern.compile("^(?:\\s|Eden|Survivor)");
    private static final Pattern REGION_SIZE = Pattern.compile("Heap [Rr]egion [Ss]ize: (\\d+)([KMG])");
    /** JDK 17+: Safepoint "Op", Time since last: .. ns, Reaching safepoint: R ns, ..., Total: T ns. */
    private static final Pattern SAFEPOINT =
            Pattern.compile("\\] Safepoint \"([^\"]+)\", Time since last: \\d+ ns, Reaching safepoint: (\\d+) ns, .*?Total: (\\d+) ns");
    /** G1's "GC(5) Pause Cleanup 1M->1M(64M) 0.300ms", of which GCToolKit 3.5.0 makes no event. */
    private static final Pattern CLEANUP =
            Pattern.compile("GC\\(\\d+\\) Pause Cleanup (\\d+)([KMG])->(\\d+)([KMG])\\((\\d+)([KMG])\\) ([\\d.]+)ms");
    private static final List<String> REFERENCE_KINDS = Arrays.asList("Soft", "Weak", "Final", "Phantom");

    private final Map<String, Collection> collections = new HashMap<>();
    /** The key whose age table rows are being read, or null. */
    private String ageTableKey;
    private long regionSizeKb;
    /** JDK 9-16 logs print "Total time for which ..." lines, which GCToolKit parses itself. */
    private boolean legacyStoppedTime;
    /** The time stamp of the "Pause Cleanup" start line whose end line is still to come, or null. */
    private DateTimeStamp cleanupStart;

    /** The facts of collection {@code gcId}, generation {@code generation} ("y", "o" or ""), removed from the store. */
    Collection take(final long gcId, final String generation) {
        Collection c = collections.remove(gcId + generation);
        return c != null ? c : new Collection();
    }

    long regionSizeKb() {
        return regionSizeKb;
    }

    /**
     * Reads one line; returns the ApplicationStoppedTime of a JDK 17+ safepoint line, the
     * G1GCPauseEvent of a G1 "Pause Cleanup" end line, else null.
     */
    JVMEvent read(final String line) {
        int gc = line.indexOf("GC(");
        if (gc >= 0) {
            readCollectionLine(line.substring(gc));
            return line.contains(" Pause Cleanup") ? cleanup(line) : null;
        }
        ageTableKey = null;
        if (regionSizeKb == 0 && line.contains("egion ")) {
            Matcher m = REGION_SIZE.matcher(line);
            if (m.find()) regionSizeKb = bytes(m.group(1), m.group(2)) >> 10;
        }
        if (line.contains("Total time for which application threads were stopped")) legacyStoppedTime = true;
        if (legacyStoppedTime || !line.contains("Safepoint \"")) return null;
        Matcher m = SAFEPOINT.matcher(line);
        if (!m.find()) return null;
        return new ApplicationStoppedTime(EventTranslator.stamp(DateTimeStamp.fromGCLogLine(line)),
                Long.parseLong(m.group(3)) / 1e9, Long.parseLong(m.group(2)) / 1e9, operation(m.group(1)));
    }

    /**
     * Keeps the stamp of a "Pause Cleanup" start line; for the end line returns the pause, stamped
     * at its start as GCToolKit stamps a Remark, with the cause GCToolKit gives a Cleanup.
     */
    private G1GCPauseEvent cleanup(final String line) {
        DateTimeStamp at = DateTimeStamp.fromGCLogLine(line);
        Matcher m = CLEANUP.matcher(line);
        if (!m.find()) {
            if (line.endsWith(" Pause Cleanup")) cleanupStart = at;
            return null;
        }
        DateTimeStamp start = cleanupStart != null ? cleanupStart : at;
        cleanupStart = null;
        MemoryPoolSummary heap = new MemoryPoolSummary(bytes(m.group(1), m.group(2)) >> 10,
                bytes(m.group(3), m.group(4)) >> 10, bytes(m.group(5), m.group(6)) >> 10);
        return new G1GCPauseEvent(EventTranslator.stamp(start), GarbageCollectionTypes.G1GCCleanup,
                GCCause.GCCAUSE_NOT_SET, Double.parseDouble(m.group(7)) / 1000, heap,
                null, null, null, null, null, null);
    }

    /** The VMOperations constant named {@code name}, or null when gcsee has none by that name. */
    private static ApplicationStoppedTime.VMOperations operation(final String name) {
        for (ApplicationStoppedTime.VMOperations op : ApplicationStoppedTime.VMOperations.values()) {
            if (op.name().equals(name)) return op;
        }
        return null;
    }

    private void readCollectionLine(final String text) {
        Matcher line = GC_LINE.matcher(text);
        if (!line.find()) return;
        String generation = line.group(2) == null ? "" : line.group(2).toLowerCase();
        String key = line.group(1) + generation;
        String body = line.group(3);
        if (key.equals(ageTableKey) && AGE_ROW.matcher(body).find()) {
            collections.computeIfAbsent(key, k -> new Collection()).ageTable.add(body.stripTrailing());
            return;
        }
        ageTableKey = null;
        Matcher m;
        if (body.startsWith("NMethods:") && (m = NMETHODS.matcher(body)).find()) {
            at(key).nMethods = new ZGCNMethodSummary(Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
        } else if (body.startsWith("Large Pages:")
                && ((m = LARGE_PAGES_OLD.matcher(body)).find() || (m = LARGE_PAGES_TABLE.matcher(body)).find())) {
            at(key).largePages = new ZGCPageSummary(bytes(m.group(1), m.group(2)), bytes(m.group(3), m.group(4)));
        } else if (body.startsWith("Age Table:")) {
            ageTableKey = key;
        } else if (body.contains(" encountered, ") && (m = REFERENCES.matcher(body)).find()) {
            at(key).references[REFERENCE_KINDS.indexOf(m.group(1))] = new ZGCReferenceSummary(
                    Long.parseLong(m.group(2)), Long.parseLong(m.group(3)), Long.parseLong(m.group(4)));
        } else if (body.contains(" Generation ") && (m = GENERATION_END.matcher(body)).find()) {
            at(key).durationSec = Double.parseDouble(m.group(1));
        }
    }

    private Collection at(final String key) {
        return collections.computeIfAbsent(key, k -> new Collection());
    }

    private static long bytes(final String number, final String unit) {
        long n = Long.parseLong(number);
        return switch (unit) {
            case "K" -> n << 10;
            case "M" -> n << 20;
            default -> n << 30;
        };
    }
}
