/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the old-generation half of a generational
 * ZGC Major cycle; the ZGCYoungCollection with the same GC id comes just before it.
 */
package com.kodewerk.gcsee.event.zgc;

import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.time.DateTimeStamp;

public final class ZGCOldCollection extends ZGCCollection {

    public ZGCOldCollection(final DateTimeStamp dateTimeStamp, final GarbageCollectionTypes type,
            final GCCause cause, final double duration, final Values values) {
        super(dateTimeStamp, type, cause, duration, values);
    }
}
