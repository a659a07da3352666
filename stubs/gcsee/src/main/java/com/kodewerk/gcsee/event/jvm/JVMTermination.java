/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the end of the data. GcToolkitParser
 * publishes exactly one, after the last line, on JVM_EVENT_PARSER_OUTBOX.
 */
package com.kodewerk.gcsee.event.jvm;

import com.kodewerk.gcsee.time.DateTimeStamp;

public final class JVMTermination extends JVMEvent {

    public JVMTermination(final DateTimeStamp dateTimeStamp) {
        super(dateTimeStamp, 0.0);
    }
}
