/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the names of the channels. DATA_SOURCE
 * carries log lines to parsers; each *_OUTBOX carries the events of one family of parsers to the
 * aggregators (see EventSource.toChannel). The names match GCToolKit's ChannelName.
 */
package com.kodewerk.gcsee.message;

public enum ChannelName {
    DATA_SOURCE,
    JVM_EVENT_PARSER_OUTBOX,
    SURVIVOR_MEMORY_POOL_PARSER_OUTBOX,
    GENERATIONAL_HEAP_PARSER_OUTBOX,
    CMS_TENURED_POOL_PARSER_OUTBOX,
    G1GC_PARSER_OUTBOX,
    ZGC_PARSER_OUTBOX,
    SHENANDOAH_PARSER_OUTBOX
}
