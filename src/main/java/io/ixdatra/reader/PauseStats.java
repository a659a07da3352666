/*
 * Summary statistics of one series of samples: count, min, nearest-rank percentiles, max, mean
 * and total. The unit is the series' own (ms, seconds, MB/s, KB, regions, percent). An empty
 * series gives EMPTY, which answers available() with false.
 */
package io.ixdatra.reader;

import java.util.Collection;

/** Count, min, p50/p95/p99, max, mean and total of a series. */
public record PauseStats(long count, double min, double p50, double p95, double p99, double max,
                         double mean, double total) {

    public static final PauseStats EMPTY = new PauseStats(0, 0, 0, 0, 0, 0, 0, 0);

    public boolean available() {
        return count > 0;
    }

    /** The statistics of the samples; EMPTY when there are none. */
    public static PauseStats of(final Collection<? extends Number> samples) {
        if (samples.isEmpty()) return EMPTY;
        final double[] v = samples.stream().mapToDouble(Number::doubleValue).sorted().toArray();
        double total = 0;
        for (final double d : v) total += d;
        return new PauseStats(v.length, v[0], rank(v, 50), rank(v, 95), rank(v, 99), v[v.length - 1],
                total / v.length, total);
    }

    /** Nearest-rank percentile of sorted values. */
    private static double rank(final double[] sorted, final int pct) {
        final int i = (int) Math.ceil(pct / 100.0 * sorted.length) - 1;
        return sorted[Math.max(0, Math.min(sorted.length - 1, i))];
    }
}
