/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the families of events a parser produces,
 * each published on one channel. GENERATIONAL and CMS_UNIFIED share a channel, as in GCToolKit.
 */
package com.kodewerk.gcsee.aggregator;

import com.kodewerk.gcsee.message.ChannelName;

public enum EventSource {
    GENERATIONAL(ChannelName.GENERATIONAL_HEAP_PARSER_OUTBOX),
    CMS_UNIFIED(ChannelName.GENERATIONAL_HEAP_PARSER_OUTBOX),
    CMS_PREUNIFIED(ChannelName.CMS_TENURED_POOL_PARSER_OUTBOX),
    G1GC(ChannelName.G1GC_PARSER_OUTBOX),
    SHENANDOAH(ChannelName.SHENANDOAH_PARSER_OUTBOX),
    ZGC(ChannelName.ZGC_PARSER_OUTBOX),
    SAFEPOINT(ChannelName.JVM_EVENT_PARSER_OUTBOX),
    SURVIVOR(ChannelName.SURVIVOR_MEMORY_POOL_PARSER_OUTBOX);

    private final ChannelName channel;

    EventSource(final ChannelName channel) {
        this.channel = channel;
    }

    /** The channel this family's events are published on. */
    public ChannelName toChannel() {
        return channel;
    }
}
