/*
 * Text helpers shared by the Markdown reports: byte sizes and durations in readable units, and
 * log-derived labels made safe for a Markdown table cell.
 */
package io.ixdatra.mcp;

import java.util.Locale;

/** Renders sizes, durations and labels for Markdown tables. */
final class ReportFormat {
    private ReportFormat() {}

    /** Bytes in B, KB, MB, GB or TB (binary units), e.g. 1536 gives "1.5 KB". */
    static String formatBytes(final long bytes) {
        if (bytes < 1024) return bytes + " B";
        final String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double v = bytes;
        int u = -1;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format(Locale.ROOT, "%.1f %s", v, units[u]);
    }

    /** Milliseconds as "850 ms", "12.3 s", "4m 05s" or "2h 03m". */
    static String formatMillis(final long ms) {
        if (ms < 1000) return ms + " ms";
        if (ms < 60_000) return String.format(Locale.ROOT, "%.1f s", ms / 1000.0);
        final long s = ms / 1000;
        if (s < 3600) return String.format(Locale.ROOT, "%dm %02ds", s / 60, s % 60);
        return String.format(Locale.ROOT, "%dh %02dm", s / 3600, s % 3600 / 60);
    }

    /** A label for a table cell: pipes and backticks escaped, line breaks collapsed, null as "—". */
    static String formatLabel(final String label) {
        if (label == null) return "—";
        return label.replaceAll("[\\r\\n]+", " ").replace("|", "\\|").replace("`", "\\`");
    }
}
