/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a G1 concurrent phase (mark, scan root
 * regions, rebuild remembered sets, ...), its type telling which; its duration is wall time.
 */
package com.kodewerk.gcsee.event.g1gc;

import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GCEvent;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.time.DateTimeStamp;

public class G1GCConcurrentEvent extends GCEvent {

    public G1GCConcurrentEvent(final DateTimeStamp dateTimeStamp, final GarbageCollectionTypes type,
                               final GCCause cause, final double duration) {
        super(dateTimeStamp, type, cause, duration);
    }
}
