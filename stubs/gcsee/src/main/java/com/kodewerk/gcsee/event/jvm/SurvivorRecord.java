/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a tenuring-distribution record ("Desired
 * survivor size ... new threshold ..."). The project only keeps it, so it carries its time alone.
 */
package com.kodewerk.gcsee.event.jvm;

import com.kodewerk.gcsee.time.DateTimeStamp;

public final class SurvivorRecord extends JVMEvent {

    public SurvivorRecord(final DateTimeStamp dateTimeStamp) {
        super(dateTimeStamp, 0.0);
    }
}
