/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): when an event happened, as the log's
 * decorators give it: seconds of JVM uptime and/or a wall-clock date. Either may be missing.
 */
package com.kodewerk.gcsee.time;

import java.time.ZonedDateTime;

public final class DateTimeStamp {

    private final ZonedDateTime dateTime;
    private final double seconds;

    /**
     * @param dateTime the wall-clock date, or null when the log has none
     * @param seconds  the uptime in seconds, or a negative value / NaN when the log has none
     */
    public DateTimeStamp(final ZonedDateTime dateTime, final double seconds) {
        this.dateTime = dateTime;
        this.seconds = seconds;
    }

    public boolean hasTimeStamp() {
        return seconds >= 0;
    }

    /** Uptime in seconds; only meaningful when {@link #hasTimeStamp()}. */
    public double toSeconds() {
        return seconds;
    }

    public boolean hasDateStamp() {
        return dateTime != null;
    }

    /** The wall-clock date, or null. */
    public ZonedDateTime getDateTime() {
        return dateTime;
    }
}
