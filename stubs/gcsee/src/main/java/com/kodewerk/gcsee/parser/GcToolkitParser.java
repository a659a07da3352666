/*
 * Part of the stand-in for the gcsee library (com.kodewerk.gcsee): the gcsee DataSourceParser that
 * hands the parsing on to Microsoft GCToolKit 3.5.0. Use it like any DataSourceParser:
 *
 *   GcToolkitParser parser = new GcToolkitParser();
 *   parser.diary(diary);                   // Diary.fromLines(first lines of the log)
 *   if (parser.accepts(diary)) {           // always true
 *       parser.publishTo(jvmEventChannel);
 *       lineChannel.registerListener(parser);
 *   }
 *   ... publish every line on DATA_SOURCE, then GcToolkitParser.END_OF_DATA_SENTINEL ...
 *
 * diary() makes fresh GCToolKit parsers (see internal.GcToolkit) and keeps those that accept the
 * diary. Every line goes to each of them, with two mends: the JDK 20+ "(Evacuation Failure: ...)"
 * suffix of G1 pause lines is cut, as GCToolKit does not read such pauses; and ZGC lines are split
 * between two ZGC parsers (see feedZgc). Their events come back through EventTranslator as gcsee
 * events. The line is also read by LineFacts for what GCToolKit does not parse: JDK 17+ safepoint
 * lines become ApplicationStoppedTime events (published on JVM_EVENT_PARSER_OUTBOX), G1 "Pause
 * Cleanup" lines G1GCPauseEvents (on G1GC_PARSER_OUTBOX, in log order among GCToolKit's pauses: see
 * EventTranslator.hold), and ZGC and G1 details are added to the translated events. At
 * END_OF_DATA_SENTINEL the GCToolKit parsers flush, then exactly one JVMTermination is published on
 * JVM_EVENT_PARSER_OUTBOX (the SAFEPOINT source's channel). One instance reads one log; it is not
 * thread-safe.
 *
 * GCToolKit's prints to System.out and its per-line warnings are held back (see GcToolkit.quiet).
 */
package com.kodewerk.gcsee.parser;

import com.kodewerk.gcsee.event.g1gc.G1GCPauseEvent;
import com.kodewerk.gcsee.event.jvm.JVMEvent;
import com.kodewerk.gcsee.event.jvm.JVMTermination;
import com.kodewerk.gcsee.internal.GcToolkit;
import com.kodewerk.gcsee.jvm.Diary;
import com.kodewerk.gcsee.message.ChannelName;
import com.kodewerk.gcsee.message.DataSourceParser;
import com.kodewerk.gcsee.message.JVMEventChannel;
import com.microsoft.gctoolkit.time.DateTimeStamp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class GcToolkitParser implements DataSourceParser {

    /** The line that ends the data; GCToolKit's parsers flush on it. */
    public static final String END_OF_DATA_SENTINEL = "END_OF_DATA_SENTINEL";

    /** JDK 20+ adds this to G1 pause lines; GCToolKit then misses the pause's duration and heap. */
    private static final Pattern EVACUATION_FAILURE = Pattern.compile(" \\(Evacuation Failure[^)]*\\)");
    private final List<com.microsoft.gctoolkit.message.DataSourceParser> parsers = new ArrayList<>();
    private final LineFacts facts = new LineFacts();
    private final EventTranslator translator = new EventTranslator(facts);
    /** GCToolKit's ZGC parser, and a second one for the Minor cycles (see feedZgc); null for other collectors. */
    private com.microsoft.gctoolkit.message.DataSourceParser zgcParser;
    private com.microsoft.gctoolkit.message.DataSourceParser minorZgcParser;
    /** The GC id of the latest Minor cycle. */
    private String minorZgcId;
    /** The last line that starts with a time stamp; its time stamps the JVMTermination. */
    private String lastLine;

    public GcToolkitParser() {
    }

    @Override
    public ChannelName channel() {
        return ChannelName.DATA_SOURCE;
    }

    @Override
    public void diary(final Diary diary) {
        parsers.clear();
        zgcParser = null;
        minorZgcParser = null;
        com.microsoft.gctoolkit.jvm.Diary d = diary.toGcToolkit();
        for (var provider : GcToolkit.parsers()) {
            var parser = provider.get();
            parser.diary(d);
            if (!parser.accepts(d)) continue;
            parser.publishTo(translator);
            if (parser.eventsProduced().contains(com.microsoft.gctoolkit.aggregator.EventSource.ZGC)) {
                zgcParser = parser;
                minorZgcParser = provider.get();
                minorZgcParser.diary(d);
                minorZgcParser.publishTo(translator);
            } else {
                parsers.add(parser);
            }
        }
    }

    /** Accepts every log: even when no GCToolKit parser does, it reads safepoints and ends the data. */
    @Override
    public boolean accepts(final Diary diary) {
        return true;
    }

    @Override
    public void publishTo(final JVMEventChannel channel) {
        translator.publishTo(channel);
    }

    @Override
    public void receive(final Object message) {
        String line = (String) message;
        if (line == null) return;
        boolean end = END_OF_DATA_SENTINEL.equals(line);
        if (!end) {
            if (!line.isEmpty() && (line.charAt(0) == '[' || Character.isDigit(line.charAt(0)))) lastLine = line;
            JVMEvent fact = facts.read(line);
            if (fact instanceof G1GCPauseEvent cleanup) translator.hold(cleanup);
            else translator.send(ChannelName.JVM_EVENT_PARSER_OUTBOX, fact);
        }
        GcToolkit.quiet(true);
        try {
            String fed = line.contains(" (Evacuation Failure") ? EVACUATION_FAILURE.matcher(line).replaceFirst("") : line;
            for (var parser : parsers) parser.receive(fed);
            if (zgcParser != null) feedZgc(fed);
        } finally {
            GcToolkit.quiet(false);
        }
        if (end) {
            translator.release(null);
            translator.send(ChannelName.JVM_EVENT_PARSER_OUTBOX, new JVMTermination(
                    lastLine == null ? null : EventTranslator.stamp(DateTimeStamp.fromGCLogLine(lastLine))));
        }
    }

    /**
     * GCToolKit's ZGC parser follows one cycle at a time, and loses a generational Major cycle when
     * Minor cycles run inside it. So the lines of the current Minor cycle go to a second ZGC
     * parser; lines of other cycles to the first; lines of no cycle to both.
     */
    private void feedZgc(final String line) {
        int at = line.indexOf("GC(");
        int close = at < 0 ? -1 : line.indexOf(')', at);
        if (close < 0) {
            zgcParser.receive(line);
            minorZgcParser.receive(line);
            return;
        }
        String id = line.substring(at + 3, close);
        if (line.startsWith(" Minor Collection (", close + 1)) minorZgcId = id;
        (id.equals(minorZgcId) ? minorZgcParser : zgcParser).receive(line);
    }
}
