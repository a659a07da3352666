/*
 * One row of the statistics ZGC prints at exit ([gc,stats]): its type (the part before the colon,
 * e.g. "Critical" or "Memory") and source, the unit, and avg/max over the last 10 seconds, 10
 * minutes, 10 hours and the whole run.
 */
package io.ixdatra.reader;

/** A ZGC exit-statistics row: avg/max per window. */
public record ZgcStallStats(String type, String source, String unit, double w10sAvg, double w10sMax,
                            double w10mAvg, double w10mMax, double w10hAvg, double w10hMax,
                            double totalAvg, double totalMax) {

    /** True when some window has a value above 0; JDK 25 prints all-zero rows on every run. */
    public boolean available() {
        return w10sMax > 0 || w10mMax > 0 || w10hMax > 0 || totalMax > 0
                || w10sAvg > 0 || w10mAvg > 0 || w10hAvg > 0 || totalAvg > 0;
    }
}
