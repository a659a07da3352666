/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): one G1 concurrent string deduplication
 * report: the string volume before and after and the reduction in percent.
 */
package com.kodewerk.gcsee.event.g1gc;

import com.kodewerk.gcsee.event.GCCause;
import com.kodewerk.gcsee.event.GarbageCollectionTypes;
import com.kodewerk.gcsee.time.DateTimeStamp;

public final class G1ConcurrentStringDeduplication extends G1GCConcurrentEvent {

    private final double startingStringVolume;
    private final double endingStringVolume;
    private final double percentReduction;

    public G1ConcurrentStringDeduplication(final DateTimeStamp dateTimeStamp, final GCCause cause,
                                           final double duration, final double startingStringVolume,
                                           final double endingStringVolume, final double percentReduction) {
        super(dateTimeStamp, GarbageCollectionTypes.ConcurrentStringDeduplication, cause, duration);
        this.startingStringVolume = startingStringVolume;
        this.endingStringVolume = endingStringVolume;
        this.percentReduction = percentReduction;
    }

    public double getStartingStringVolume() {
        return startingStringVolume;
    }

    public double getEndingStringVolume() {
        return endingStringVolume;
    }

    public double getPercentReduction() {
        return percentReduction;
    }
}
