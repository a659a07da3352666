/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a G1 region count before and after a
 * pause ("Humongous regions: 8->8"), and the regions assigned, which equals the after count when
 * the log gives no separate figure.
 */
package com.kodewerk.gcsee.event;

public final class RegionSummary {

    private final int before;
    private final int after;
    private final int assigned;

    public RegionSummary(final int before, final int after, final int assigned) {
        this.before = before;
        this.after = after;
        this.assigned = assigned;
    }

    public int getBefore() {
        return before;
    }

    public int getAfter() {
        return after;
    }

    public int getAssigned() {
        return assigned;
    }
}
