/*
 * Part of the stand-in for the gcsee library (com.kodewerk.gcsee): the GCToolKit event channel the
 * GCToolKit parsers publish to. It turns each GCToolKit event into its gcsee counterpart and
 * publishes that on the gcsee channel of the same name:
 *   G1 pauses and concurrent phases, generational (Parallel/Serial/CMS) pauses and CMS phases,
 *   application stopped/concurrent time, safepoint statistics and survivor records one to one;
 *   ZGC Minor cycle -> ZGCYoungCollection; Major cycle -> ZGCYoungCollection then ZGCOldCollection
 *   with the same GC id; Full (non-generational) cycle -> ZGCFullCollection;
 *   GCToolKit's JVMTerminations (several per log) are dropped: GcToolkitParser sends exactly one.
 * The G1 Cleanup pauses LineFacts reads are held until they come in log order (see hold).
 * Units: durations of events in seconds, ZGC pauses in ms, ZGC sizes converted from GCToolKit's KB
 * to bytes, other pools in KB as GCToolKit gives them. Unified G1 logs give no eden or old pool in
 * KB; they are then worked out from the region counts and the heap region size. Enums map by name.
 */
package com.kodewerk.gcsee.parser;

import com.kodewerk.gcsee.event.CPUSummary;
import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.event.MemoryPoolSummary;
import com.kodewerk.gcsee.event.RegionSummary;
import com.kodewerk.gcsee.event.g1gc.G1ConcurrentStringDeduplication;
import com.kodewerk.gcsee.event.g1gc.G1GCConcurrentEvent;
import com.kodewerk.gcsee.event.g1gc.G1GCPauseEvent;
import com.kodewerk.gcsee.event.generational.CMSConcurrentEvent;
import com.kodewerk.gcsee.event.generational.GenerationalGCPauseEvent;
import com.kodewerk.gcsee.event.jvm.ApplicationConcurrentTime;
import com.kodewerk.gcsee.event.jvm.ApplicationStoppedTime;
import com.kodewerk.gcsee.event.jvm.JVMEvent;
import com.kodewerk.gcsee.event.jvm.Safepoint;
import com.kodewerk.gcsee.event.jvm.SurvivorRecord;
import com.kodewerk.gcsee.event.zgc.ZGCCollection;
import com.kodewerk.gcsee.event.zgc.ZGCFullCollection;
import com.kodewerk.gcsee.event.zgc.ZGCMemoryPoolSummary;
import com.kodewerk.gcsee.event.zgc.ZGCMemorySummary;
import com.kodewerk.gcsee.event.zgc.ZGCOldCollection;
import com.kodewerk.gcsee.event.zgc.ZGCPromotedSummary;
import com.kodewerk.gcsee.event.zgc.ZGCReferenceSummary;
import com.kodewerk.gcsee.event.zgc.ZGCYoungCollection;
import com.kodewerk.gcsee.message.ChannelName;
import com.kodewerk.gcsee.message.JVMEventChannel;
import com.kodewerk.gcsee.time.DateTimeStamp;
import com.microsoft.gctoolkit.event.zgc.FullZGCCycle;
import com.microsoft.gctoolkit.event.zgc.MajorZGCCycle;
import com.microsoft.gctoolkit.event.zgc.MinorZGCCycle;
import com.microsoft.gctoolkit.event.zgc.ZGCCycle;
import com.microsoft.gctoolkit.message.JVMEventChannelListener;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

final class EventTranslator implements com.microsoft.gctoolkit.message.JVMEventChannel {

    private static final int[] MMU_WINDOWS = { 2, 5, 10, 20, 50, 100 };
    private static final int[] LOAD_WINDOWS = { 1, 5, 15 };

    private final LineFacts facts;
    private JVMEventChannel out;
    /** The Cleanup pauses read from the lines, waiting for their turn (see hold). */
    private final Deque<G1GCPauseEvent> cleanups = new ArrayDeque<>();

    EventTranslator(final LineFacts facts) {
        this.facts = facts;
    }

    void publishTo(final JVMEventChannel channel) {
        this.out = channel;
    }

    /** Publishes a gcsee event, if a channel was given. */
    void send(final ChannelName channel, final JVMEvent event) {
        if (out != null && event != null) out.publish(channel, event);
    }

    /**
     * Holds a Cleanup pause read from the lines until GCToolKit publishes a later G1 pause: GCToolKit
     * holds back the pauses that fall in a concurrent phase, and the pauses must come in log order.
     */
    void hold(final G1GCPauseEvent cleanup) {
        cleanups.add(cleanup);
    }

    /** Publishes the held Cleanup pauses that started before {@code at}; all of them when it is null. */
    void release(final DateTimeStamp at) {
        while (!cleanups.isEmpty() && (at == null || before(cleanups.peek().getDateTimeStamp(), at))) {
            send(ChannelName.G1GC_PARSER_OUTBOX, cleanups.poll());
        }
    }

    /** True when {@code a} is before {@code b}, or when they cannot be compared. */
    private static boolean before(final DateTimeStamp a, final DateTimeStamp b) {
        if (a == null || b == null) return true;
        if (a.hasTimeStamp() && b.hasTimeStamp()) return a.toSeconds() < b.toSeconds();
        return !a.hasDateStamp() || !b.hasDateStamp() || a.getDateTime().isBefore(b.getDateTime());
    }

    @Override
    public void registerListener(final JVMEventChannelListener listener) {
    }

    @Override
    public void close() {
    }

    @Override
    public void publish(final com.microsoft.gctoolkit.message.ChannelName channel,
                        final com.microsoft.gctoolkit.event.jvm.JVMEvent event) {
        ChannelName name = ChannelName.valueOf(channel.name());
        if (event instanceof com.microsoft.gctoolkit.event.g1gc.G1GCPauseEvent) {
            release(stamp(event.getDateTimeStamp()));
        }
        if (event instanceof MajorZGCCycle major) {
            LineFacts.Collection young = facts.take(major.getGcId(), "y");
            LineFacts.Collection old = facts.take(major.getGcId(), "o");
            ZGCMemorySummary memory = memory(major.getMemorySummary());
            double youngSec = Double.isNaN(young.durationSec) ? major.getDuration() : young.durationSec;
            double oldSec = Double.isNaN(old.durationSec) ? 0.0 : old.durationSec;
            send(name, new ZGCYoungCollection(stamp(major.getDateTimeStamp()), type(major), cause(major), youngSec,
                    values(major.getGcId(), major.getYoungCycle(), memory, young)));
            send(name, new ZGCOldCollection(stamp(major.getDateTimeStamp()), type(major), cause(major), oldSec,
                    values(major.getGcId(), major.getOldCycle(), memory, old)));
        } else {
            send(name, translate(event));
        }
    }

    /** The gcsee counterpart of a GCToolKit event, or null for events gcsee has none for. */
    private JVMEvent translate(final com.microsoft.gctoolkit.event.jvm.JVMEvent event) {
        DateTimeStamp at = stamp(event.getDateTimeStamp());
        double sec = event.getDuration();
        if (event instanceof com.microsoft.gctoolkit.event.g1gc.G1ConcurrentStringDeduplication e) {
            return new G1ConcurrentStringDeduplication(at, cause(e), sec,
                    e.getStartingStringVolume(), e.getEndingStringVolume(), e.getPercentReduction());
        } else if (event instanceof com.microsoft.gctoolkit.event.g1gc.G1GCPauseEvent e) {
            return new G1GCPauseEvent(at, type(e), cause(e), sec, pool(e.getHeap()),
                    regionPool(pool(e.getEden()), e.getEdenRegionSummary()),
                    regionPool(pool(e.getTenured()), e.getOldRegionSummary()), pool(e.getPermOrMetaspace()),
                    cpu(e.getCpuSummary()), regions(e.getHumongousRegionSummary()), regions(e.getOldRegionSummary()));
        } else if (event instanceof com.microsoft.gctoolkit.event.g1gc.G1GCConcurrentEvent e) {
            return new G1GCConcurrentEvent(at, type(e), cause(e), sec);
        } else if (event instanceof com.microsoft.gctoolkit.event.generational.GenerationalGCPauseEvent e) {
            return new GenerationalGCPauseEvent(at, type(e), cause(e), sec, pool(e.getHeap()), pool(e.getYoung()),
                    pool(e.getTenured()), pool(e.getPermOrMetaspace()), cpu(e.getCpuSummary()));
        } else if (event instanceof com.microsoft.gctoolkit.event.generational.CMSConcurrentEvent e) {
            return new CMSConcurrentEvent(at, type(e), cause(e), sec);
        } else if (event instanceof MinorZGCCycle minor) {
            LineFacts.Collection young = facts.take(minor.getGcId(), "y");
            return new ZGCYoungCollection(at, type(minor), cause(minor), sec,
                    values(minor.getGcId(), minor.getYoungCycle(), memory(minor.getMemorySummary()), young));
        } else if (event instanceof FullZGCCycle full) {
            return new ZGCFullCollection(at, type(full), cause(full), sec, values(full, facts.take(full.getGcId(), "")));
        } else if (event instanceof com.microsoft.gctoolkit.event.jvm.ApplicationStoppedTime e) {
            return new ApplicationStoppedTime(at, sec, e.hasTTSP() ? e.getTimeToStopThreads() : -1.0,
                    e.getSafePointReason() == null ? null
                            : ApplicationStoppedTime.VMOperations.valueOf(e.getSafePointReason().name()));
        } else if (event instanceof com.microsoft.gctoolkit.event.jvm.ApplicationConcurrentTime) {
            return new ApplicationConcurrentTime(at, sec);
        } else if (event instanceof com.microsoft.gctoolkit.event.jvm.Safepoint e) {
            return new Safepoint(at, sec, e.getVmOperation());
        } else if (event instanceof com.microsoft.gctoolkit.event.jvm.SurvivorRecord) {
            return new SurvivorRecord(at);
        }
        return null;
    }

    /** A young or old generation's figures; the lines add what GCToolKit does not give. */
    private static ZGCCollection.Values values(final long gcId, final ZGCCycle c, final ZGCMemorySummary memory,
                                               final LineFacts.Collection lines) {
        double[] mmu = new double[MMU_WINDOWS.length];
        for (int i = 0; i < mmu.length; i++) mmu[i] = c == null ? 0 : c.getMMU(MMU_WINDOWS[i]);
        double[] load = new double[LOAD_WINDOWS.length];
        for (int i = 0; i < load.length; i++) load[i] = c == null ? 0 : c.getLoadAverageAt(LOAD_WINDOWS[i]);
        if (c == null) {
            return new ZGCCollection.Values(gcId, 0, 0, 0, mmu, load, null, null, memory, null,
                    lines.references[0], lines.references[1], lines.references[2], lines.references[3], 0,
                    lines.nMethods, lines.largePages, List.copyOf(lines.ageTable));
        }
        return new ZGCCollection.Values(gcId, c.getPauseMarkStartDuration(), c.getPauseMarkEndDuration(),
                c.getPauseRelocateStartDuration(), mmu, load, pool(c.getMarkStart()), pool(c.getRelocateEnd()),
                memory, promoted(c.getPromotedSummary()),
                either(lines.references[0], c.getSoftRefSummary()), either(lines.references[1], c.getWeakRefSummary()),
                either(lines.references[2], c.getFinalRefSummary()),
                either(lines.references[3], c.getPhantomRefSummary()), c.getConcurrentRemapRootsDuration(),
                lines.nMethods, lines.largePages, List.copyOf(lines.ageTable));
    }

    /** A non-generational cycle's figures; FullZGCCycle has no common type with ZGCCycle. */
    private static ZGCCollection.Values values(final FullZGCCycle c, final LineFacts.Collection lines) {
        double[] mmu = new double[MMU_WINDOWS.length];
        for (int i = 0; i < mmu.length; i++) mmu[i] = c.getMMU(MMU_WINDOWS[i]);
        double[] load = new double[LOAD_WINDOWS.length];
        for (int i = 0; i < load.length; i++) load[i] = c.getLoadAverageAt(LOAD_WINDOWS[i]);
        return new ZGCCollection.Values(c.getGcId(), c.getPauseMarkStartDuration(), c.getPauseMarkEndDuration(),
                c.getPauseRelocateStartDuration(), mmu, load, pool(c.getMarkStart()), pool(c.getRelocateEnd()),
                memory(c.getMemorySummary()), promoted(c.getPromotedSummary()),
                lines.references[0], lines.references[1], lines.references[2], lines.references[3],
                c.getRemapRootsDuration(), lines.nMethods, lines.largePages, List.copyOf(lines.ageTable));
    }

    static DateTimeStamp stamp(final com.microsoft.gctoolkit.time.DateTimeStamp s) {
        if (s == null) return null;
        return new DateTimeStamp(s.hasDateStamp() ? s.getDateTime() : null, s.hasTimeStamp() ? s.toSeconds() : -1.0);
    }

    private static GarbageCollectionTypes type(final com.microsoft.gctoolkit.event.GCEvent e) {
        return e.getGarbageCollectionType() == null ? null
                : GarbageCollectionTypes.valueOf(e.getGarbageCollectionType().name());
    }

    private static GCCause cause(final com.microsoft.gctoolkit.event.GCEvent e) {
        return e.getGCCause() == null ? null : GCCause.valueOf(e.getGCCause().name());
    }

    private static MemoryPoolSummary pool(final com.microsoft.gctoolkit.event.MemoryPoolSummary p) {
        return p == null ? null : new MemoryPoolSummary(p.getOccupancyBeforeCollection(),
                p.getOccupancyAfterCollection(), p.getSizeAfterCollection());
    }

    /** The pool as given, or, when that is missing or invalid, the region counts times the region size. */
    private MemoryPoolSummary regionPool(final MemoryPoolSummary given,
                                         final com.microsoft.gctoolkit.event.RegionSummary r) {
        long kb = facts.regionSizeKb();
        if ((given != null && given.isValid()) || r == null || kb <= 0 || r.getBefore() < 0 || r.getAfter() < 0) {
            return given;
        }
        return new MemoryPoolSummary(r.getBefore() * kb, r.getAfter() * kb, Math.max(r.getAfter(), r.getAssigned()) * kb);
    }

    private static RegionSummary regions(final com.microsoft.gctoolkit.event.RegionSummary r) {
        return r == null ? null : new RegionSummary(r.getBefore(), r.getAfter(), r.getAssigned());
    }

    private static CPUSummary cpu(final com.microsoft.gctoolkit.event.CPUSummary c) {
        return c == null ? null : new CPUSummary(c.getUser(), c.getKernel());
    }

    private static ZGCMemoryPoolSummary pool(final com.microsoft.gctoolkit.event.zgc.ZGCMemoryPoolSummary p) {
        return p == null ? null : new ZGCMemoryPoolSummary(p.getUsed() << 10, p.getCapacity() << 10);
    }

    private static ZGCMemorySummary memory(final com.microsoft.gctoolkit.event.zgc.ZGCMemorySummary m) {
        return m == null ? null : new ZGCMemorySummary(m.getEnd() << 10);
    }

    private static ZGCPromotedSummary promoted(final com.microsoft.gctoolkit.event.zgc.ZGCPromotedSummary p) {
        return p == null ? null : new ZGCPromotedSummary(p.getRelocateEnd() << 10);
    }

    private static ZGCReferenceSummary either(final ZGCReferenceSummary fromLines,
                                              final com.microsoft.gctoolkit.event.zgc.ZGCReferenceSummary r) {
        if (r == null) return fromLines;
        return new ZGCReferenceSummary(r.getEncountered(), r.getDiscovered(), r.getEnqueued());
    }
}
