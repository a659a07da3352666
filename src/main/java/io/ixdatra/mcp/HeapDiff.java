/*
 * Diff mode of the heap-dump tools that take filePaths: two or more distinct loaded dumps give
 * one column per dump plus the first-to-last delta. A tool hands over its rows as a key and one
 * value per dump (null where a dump lacks the row): a count, or a text such as a property value.
 * Unchanged rows are hidden unless includeUnchanged; counted rows are ranked by diffRank (value:
 * the latest dump's count, delta: signed first-to-last change, the default, churn: its absolute
 * value), text rows follow their keys; limit and offset page the ranked rows.
 */
package io.ixdatra.mcp;

import io.ixdatra.reader.HeapGraph;
import io.ixdatra.reader.LoadedDumps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongFunction;

/** The shared diff of one tool's rows across the dumps that filePaths names. */
final class HeapDiff {
    private HeapDiff() {}

    /** The dumps of a diff-mode call: two or more distinct entries of filePaths, else null (single-dump mode). */
    static List<HeapGraph> dumps(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        if (!(args.get("filePaths") instanceof List<?> list) || list.size() < 2) return null;
        return LoadedDumps.selectAll(list, HeapDumpTools.keys(paths));
    }

    /**
     * Renders rows (key to one value per dump, a Long or a String, null where absent) as the diff
     * table; {@code format} renders a counted value.
     */
    static String table(final String title, final String keyHeader, final List<HeapGraph> dumps,
                        final Map<String, List<Object>> rows, final Map<String, Object> args,
                        final int defaultLimit, final LongFunction<String> format) {
        final boolean includeUnchanged = ToolSupport.bool(args, "includeUnchanged", false);
        final String rank = Objects.requireNonNullElse(ToolSupport.string(args, "diffRank"), "delta");
        if (!List.of("value", "delta", "churn").contains(rank)) {
            throw new ToolSupport.ToolException("diffRank must be value, delta or churn, got " + rank);
        }
        final List<Map.Entry<String, List<Object>>> shown = new ArrayList<>();
        for (final Map.Entry<String, List<Object>> row : rows.entrySet()) {
            if (includeUnchanged || row.getValue().stream().distinct().count() > 1) shown.add(row);
        }
        final Comparator<Map.Entry<String, List<Object>>> byKey = Map.Entry.comparingByKey();
        shown.sort(Comparator.comparingLong((Map.Entry<String, List<Object>> e) -> -score(e.getValue(), rank))
                .thenComparing(byKey));
        final int limit = ToolSupport.integer(args, "limit", defaultLimit);
        final int offset = ToolSupport.integer(args, "offset", 0);
        final int end = limit == 0 ? shown.size() : (int) Math.min(shown.size(), (long) offset + limit);

        final StringBuilder out = new StringBuilder("## ").append(title).append(" — diff of ")
                .append(dumps.size()).append(" dumps\n\n");
        for (int i = 0; i < dumps.size(); i++) {
            out.append("- [").append(i + 1).append("] ").append(dumps.get(i).key()).append('\n');
        }
        out.append("\n| # | ").append(keyHeader);
        for (int i = 0; i < dumps.size(); i++) out.append(" | [").append(i + 1).append(']');
        out.append(" | Δ first→last |\n|---|---").append("|---".repeat(dumps.size() + 1)).append("|\n");
        for (int i = offset; i < end; i++) {
            final List<Object> values = shown.get(i).getValue();
            out.append("| ").append(i + 1).append(" | ").append(ReportFormat.formatLabel(shown.get(i).getKey()));
            for (final Object v : values) {
                out.append(" | ").append(v == null ? "—" : v instanceof Long n ? format.apply(n)
                        : ReportFormat.formatLabel(v.toString()));
            }
            out.append(" | ").append(delta(values, format)).append(" |\n");
        }
        out.append("\nShowing ").append(Math.max(0, end - offset)).append(" of ").append(shown.size())
                .append(includeUnchanged ? " rows" : " changed rows (of " + rows.size() + "; includeUnchanged=true shows all)");
        if (end < shown.size()) out.append("; next page: offset=").append(end);
        return out.append('\n').toString();
    }

    /** The first-to-last change: a signed count, or added/removed/changed/unchanged for text. */
    private static String delta(final List<Object> values, final LongFunction<String> format) {
        final Object first = values.getFirst(), last = values.getLast();
        if (first instanceof Long || last instanceof Long || first == null && last == null) {
            final long d = count(last) - count(first);
            return (d > 0 ? "+" : d < 0 ? "-" : "±") + format.apply(Math.abs(d));
        }
        return first == null ? "added" : last == null ? "removed" : first.equals(last) ? "unchanged" : "changed";
    }

    private static long score(final List<Object> values, final String rank) {
        final long d = count(values.getLast()) - count(values.getFirst());
        return switch (rank) {
            case "value" -> count(values.getLast());
            case "churn" -> Math.abs(d);
            default -> d;
        };
    }

    private static long count(final Object value) {
        return value instanceof Long n ? n : 0;
    }
}
