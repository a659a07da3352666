/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): "Application time: N seconds", the time
 * the application ran between two safepoints (JDK 8 to 16 logs).
 */
package com.kodewerk.gcsee.event.jvm;

import com.kodewerk.gcsee.time.DateTimeStamp;

public final class ApplicationConcurrentTime extends JVMEvent {

    public ApplicationConcurrentTime(final DateTimeStamp dateTimeStamp, final double duration) {
        super(dateTimeStamp, duration);
    }
}
