/*
 * Analyses a GC log end to end. It checks the file (regular, within the size cap, with a GC-log
 * header), finds its rotated siblings (same stem, ordered by the first time stamp in each), and
 * streams every line of the members, plain or gzipped, onto a line channel. There gcsee's parser
 * turns the lines into JVM events for GcEventAggregator, and GcLogParser collects the facts the
 * events do not carry. One end-of-data line ends the stream, the aggregation finishes once, and
 * GcLogData and GcLogSummary are assembled. Results are cached by file, so asking again for an
 * unchanged log returns the earlier analysis without parsing it again.
 */
package io.ixdatra.reader;

import com.kodewerk.gcsee.aggregator.Aggregates;
import com.kodewerk.gcsee.aggregator.EventSource;
import com.kodewerk.gcsee.jvm.Diary;
import com.kodewerk.gcsee.message.ChannelName;
import com.kodewerk.gcsee.message.DataSourceParser;
import com.kodewerk.gcsee.message.JVMEventChannelAggregator;
import com.kodewerk.gcsee.parser.GcToolkitParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/** Runs the GC-log analysis of one file and its rotated siblings. */
public final class GcLogAnalyzer {

    /** The files read and the analysis of them. */
    public record Analysis(GcLogSummary summary, GcLogData data) {
    }

    /** Lines looked at for the header and the first time stamp. */
    private static final int HEAD_LINES = 50;

    /** Unified logging decorators ending in a level and a gc or safepoint tag, or a JDK 8 log's start. */
    private static final Pattern HEADER = Pattern.compile(
            "\\[(?:info|debug|trace|warning|error)\\s*\\]\\[(?:gc|safepoint)"
                    + "|^(?:Java HotSpot|OpenJDK).*VM|^CommandLine flags:|^(?:\\S+: )?\\d+[.,]\\d+: \\[(?:GC|Full GC)");

    /** A JVM's start: the first lines a run prints. */
    private static final Pattern BANNER = Pattern.compile(
            "\\[gc,init\\s*\\] Version:|\\[gc\\s*\\] Using |^(?:Java HotSpot|OpenJDK).*VM|^CommandLine flags:");

    /** The uptime decorator "[12.345s]" or a JDK 8 "12.345: " stamp. */
    private static final Pattern UPTIME = Pattern.compile("\\[(\\d+[.,]\\d+)s\\]|^(?:\\S+: )?(\\d+[.,]\\d+): ");

    /** Rotation suffixes after the stem: gc.log.3, gc.log.3.current, gc.log.gz. */
    private static final String ROTATION_SUFFIX = "(?:\\.\\d+)?(?:\\.current)?(?:\\.gz)?";

    private static final Map<String, Analysis> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Analysis> eldest) {
            return size() > 8;
        }
    };

    private GcLogAnalyzer() {}

    /**
     * Analyses {@code file}, with its rotated siblings when {@code findRotated}. Files above
     * {@code maxFileBytes} (0 = no cap, the size on disk) and files without a GC-log header are
     * refused with an IllegalArgumentException.
     */
    public static Analysis analyze(final Path file, final boolean findRotated, final long maxFileBytes)
            throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("Not a regular file: " + file);
        }
        final Path real = file.toRealPath();
        final List<Path> members = findRotated ? siblings(real) : List.of(real);
        final List<Path> parsed = new ArrayList<>();
        final List<Path> skipped = new ArrayList<>();
        final StringBuilder key = new StringBuilder(real + "|" + findRotated);
        for (final Path member : members) {
            final long size = Files.size(member);
            if (maxFileBytes > 0 && size > maxFileBytes) {
                throw new IllegalArgumentException(member + " is " + size + " bytes, above the cap of " + maxFileBytes
                        + " (-Dio.ixdatra.gcLog.maxFileBytes, 0 disables)");
            }
            key.append('|').append(member).append(':').append(size).append(':').append(Files.getLastModifiedTime(member));
        }
        synchronized (CACHE) {
            final Analysis cached = CACHE.get(key.toString());
            if (cached != null) return cached;
        }
        final List<Head> heads = new ArrayList<>();
        for (final Path member : members) {
            final Head head = head(member);
            if (head == null) {
                if (member.equals(real)) throw new IllegalArgumentException("Not a GC log (no GC-log header): " + file);
                continue;
            }
            heads.add(head);
        }
        // More than one JVM start means separate runs, not a rotation: only the file asked for is read.
        if (heads.stream().filter(Head::banner).count() > 1) {
            for (final Head head : heads) (head.path().equals(real) ? parsed : skipped).add(head.path());
        } else {
            heads.stream().sorted(Comparator.comparingDouble(Head::firstUptime)).forEach(h -> parsed.add(h.path()));
        }
        final Analysis analysis = new Analysis(new GcLogSummary(real.toString(), parsed, skipped), run(parsed));
        synchronized (CACHE) {
            CACHE.put(key.toString(), analysis);
        }
        return analysis;
    }

    /** The file and the files beside it with the same stem. */
    private static List<Path> siblings(final Path file) throws IOException {
        final String name = file.getFileName().toString();
        final String stem = name.replaceFirst(ROTATION_SUFFIX + "$", "");
        final Pattern member = Pattern.compile(Pattern.quote(stem) + ROTATION_SUFFIX);
        try (Stream<Path> dir = Files.list(file.getParent())) {
            return dir.filter(p -> member.matcher(p.getFileName().toString()).matches() && Files.isRegularFile(p))
                    .sorted().toList();
        }
    }

    /** What the first lines of a member say: its first uptime and whether a JVM starts there. */
    private record Head(Path path, double firstUptime, boolean banner) {
    }

    /** The head of a member, or null when it is not a GC log. */
    private static Head head(final Path member) throws IOException {
        boolean header = false;
        boolean banner = false;
        double uptime = Double.NaN;
        try (BufferedReader in = open(member)) {
            String line;
            for (int n = 0; n < HEAD_LINES && (line = in.readLine()) != null; n++) {
                header |= HEADER.matcher(line).find();
                banner |= BANNER.matcher(line).find();
                final Matcher m = UPTIME.matcher(line);
                if (Double.isNaN(uptime) && m.find()) {
                    uptime = Double.parseDouble((m.group(1) != null ? m.group(1) : m.group(2)).replace(',', '.'));
                }
            }
        }
        return header ? new Head(member, Double.isNaN(uptime) ? Double.MAX_VALUE : uptime, banner) : null;
    }

    /** Reads a member as text, gunzipping it when it starts with the gzip magic. */
    private static BufferedReader open(final Path member) throws IOException {
        InputStream in = new BufferedInputStream(Files.newInputStream(member));
        in.mark(2);
        final boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
        in.reset();
        if (gzip) in = new GZIPInputStream(in);
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)));
    }

    /** Streams the members' lines through the parsers and assembles the result. */
    private static GcLogData run(final List<Path> members) throws IOException {
        final LineDataSourceChannel lines = new LineDataSourceChannel();
        final JvmEventDataSourceChannel events = new JvmEventDataSourceChannel();
        final GcStats stats = new GcStats();
        final GcEventAggregator aggregator = new GcEventAggregator(stats);
        final Set<ChannelName> channels = EnumSet.noneOf(ChannelName.class);
        for (final EventSource source : GcEventAggregator.class.getAnnotation(Aggregates.class).value()) {
            channels.add(source.toChannel());
        }
        for (final ChannelName channel : channels) events.registerListener(new JVMEventChannelAggregator(channel, aggregator));

        final Diary diary;
        try (BufferedReader in = open(members.getFirst())) {
            diary = Diary.fromLines(in.lines());
        }
        final GcLogParser facts = new GcLogParser();
        for (final DataSourceParser parser : List.of(new GcToolkitParser(), facts)) {
            parser.diary(diary);
            if (parser.accepts(diary)) {
                parser.publishTo(events);
                lines.registerListener(parser);
            }
        }
        for (final Path member : members) {
            try (BufferedReader in = open(member)) {
                String line;
                while ((line = in.readLine()) != null) lines.publish(ChannelName.DATA_SOURCE, line);
            }
        }
        // gcsee's parser flushes and sends the aggregator the one JVMTermination that finishes it.
        lines.publish(ChannelName.DATA_SOURCE, GcToolkitParser.END_OF_DATA_SENTINEL);
        lines.close();
        events.close();
        return new GcLogData(diary.getCollector(), diary.isUnifiedLogging(), false, stats, facts);
    }
}
