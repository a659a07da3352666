/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): one cycle of non-generational ZGC (JDK 11
 * to 22).
 */
package com.kodewerk.gcsee.event.zgc;

import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.time.DateTimeStamp;

public final class ZGCFullCollection extends ZGCCollection {

    public ZGCFullCollection(final DateTimeStamp dateTimeStamp, final GarbageCollectionTypes type,
            final GCCause cause, final double duration, final Values values) {
        super(dateTimeStamp, type, cause, duration, values);
    }
}
