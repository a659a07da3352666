/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the base of every event a parser
 * publishes: when it happened and how long it took, in seconds.
 */
package com.kodewerk.gcsee.event.jvm;

import com.kodewerk.gcsee.time.DateTimeStamp;

public abstract class JVMEvent {

    private final DateTimeStamp dateTimeStamp;
    private final double duration;

    protected JVMEvent(final DateTimeStamp dateTimeStamp, final double duration) {
        this.dateTimeStamp = dateTimeStamp;
        this.duration = duration;
    }

    public DateTimeStamp getDateTimeStamp() {
        return dateTimeStamp;
    }

    /** Duration in seconds. */
    public double getDuration() {
        return duration;
    }
}
