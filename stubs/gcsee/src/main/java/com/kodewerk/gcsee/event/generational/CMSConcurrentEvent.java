/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a CMS concurrent phase (mark, preclean,
 * sweep, reset), its type telling which; its duration is wall time.
 */
package com.kodewerk.gcsee.event.generational;

import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GCEvent;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.time.DateTimeStamp;

public class CMSConcurrentEvent extends GCEvent {

    public CMSConcurrentEvent(final DateTimeStamp dateTimeStamp, final GarbageCollectionTypes type,
                              final GCCause cause, final double duration) {
        super(dateTimeStamp, type, cause, duration);
    }
}
