/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the base of collection events: what kind
 * of collection or phase it was and its cause, either of which may be null.
 */
package com.kodewerk.gcsee.event;

import com.kodewerk.gcsee.event.jvm.JVMEvent;
import com.kodewerk.gcsee.time.DateTimeStamp;

public abstract class GCEvent extends JVMEvent {

    private final GarbageCollectionTypes type;
    private final GCCause cause;

    protected GCEvent(final DateTimeStamp dateTimeStamp, final GarbageCollectionTypes type,
                      final GCCause cause, final double duration) {
        super(dateTimeStamp, duration);
        this.type = type;
        this.cause = cause;
    }

    public GCCause getGCCause() {
        return cause;
    }

    public GarbageCollectionTypes getGarbageCollectionType() {
        return type;
    }
}
