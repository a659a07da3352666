/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): one young-generation collection of
 * generational ZGC (a Minor cycle, or the young half of a Major cycle, which also publishes a
 * ZGCOldCollection with the same GC id).
 */
package com.kodewerk.gcsee.event.zgc;

import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.time.DateTimeStamp;

public final class ZGCYoungCollection extends ZGCCollection {

    public ZGCYoungCollection(final DateTimeStamp dateTimeStamp, final GarbageCollectionTypes type,
            final GCCause cause, final double duration, final Values values) {
        super(dateTimeStamp, type, cause, duration, values);
    }
}
