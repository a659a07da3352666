/*
 * Diff mode of the heap-dump tools that take filePaths: two or more distinct loaded dumps give
 * one column per dump plus the first-to-last delta. A tool hands over its rows as a key, a label
 * and one value per dump (null where a dump lacks the row): a count, or a text such as a property
 * value. Unchanged rows are hidden unless includeUnchanged; counted rows are ranked by diffRank
 * (value: the latest dump's count, delta: signed first-to-last change, the default, churn: its
 * absolute value), text rows follow their labels; limit and offset page the ranked rows. Scalar
 * diffs (a summary's totals) render fixed rows in their order. spec() routes a tool's call to its
 * diff form when filePaths names two or more dumps.
 */
package io.ixdatra.mcp;

import io.ixdatra.reader.HeapGraph;
import io.ixdatra.reader.LoadedDumps;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongFunction;

/** The shared diff of one tool's rows across the dumps that filePaths names. */
final class HeapDiff {
    private HeapDiff() {}

    /**
     * A row as shown: its label and one value per dump (a Long count or a text, null where absent);
     * the row is unchanged when {@code same} (null: the values) is equal in every dump, an absent
     * count equal to 0.
     */
    record Row(String label, List<Object> values, List<Object> same) {
    }

    /**
     * A text cell shown as {@code shown} but compared by {@code same}, e.g. a redacted value
     * compared across dumps by its raw value's hash, which is never shown.
     */
    record Text(String shown, Object same) {
        @Override
        public boolean equals(final Object o) {
            return o instanceof Text t && Objects.equals(same, t.same);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(same);
        }

        @Override
        public String toString() {
            return shown;
        }
    }

    /** A tool whose call runs {@code diff} when filePaths names two or more dumps, else {@code handler} on one. */
    static McpServerFeatures.SyncToolSpecification spec(final ToolSupport.PathResolver paths,
            final McpSchema.Tool tool, final BiFunction<HeapGraph, Map<String, Object>, String> handler,
            final BiFunction<List<HeapGraph>, Map<String, Object>, String> diff) {
        return ToolSupport.spec(tool, args -> {
            final List<HeapGraph> dumps = dumps(paths, args);
            return dumps != null ? diff.apply(dumps, args) : handler.apply(HeapDumpTools.select(paths, args), args);
        });
    }

    /** The dumps of a diff-mode call: two or more distinct entries of filePaths, else null (single-dump mode). */
    static List<HeapGraph> dumps(final ToolSupport.PathResolver paths, final Map<String, Object> args) {
        if (!(args.get("filePaths") instanceof List<?> list) || list.size() < 2) return null;
        return LoadedDumps.selectAll(list, HeapDumpTools.keys(paths));
    }

    /**
     * Files each dump's items as rows by {@code key}: Long values of one key add up within a dump,
     * other values replace; {@code label} (null: the key) names the row, the latest dump's wins.
     */
    static <T> Map<String, Row> rows(final List<HeapGraph> dumps,
                                     final Function<HeapGraph, ? extends Collection<T>> items,
                                     final Function<T, String> key, final Function<T, String> label,
                                     final Function<T, Object> value) {
        final Map<String, Row> rows = new HashMap<>();
        for (int i = 0; i < dumps.size(); i++) {
            for (final T item : items.apply(dumps.get(i))) {
                final String k = key.apply(item);
                final Row old = rows.get(k);
                final List<Object> values = old == null ? Arrays.asList(new Object[dumps.size()]) : old.values();
                rows.put(k, new Row(label == null ? k : label.apply(item), values, null));
                final Object v = value.apply(item);
                values.set(i, v instanceof Long n && values.get(i) instanceof Long m ? (Object) (n + m) : v);
            }
        }
        return rows;
    }

    /** The heading of a diff report and the numbered list of its dumps. */
    static String header(final String title, final List<HeapGraph> dumps) {
        final StringBuilder out = new StringBuilder("## ").append(title).append(" — diff of ")
                .append(dumps.size()).append(" dumps\n\n");
        for (int i = 0; i < dumps.size(); i++) {
            out.append("- [").append(i + 1).append("] ").append(dumps.get(i).key()).append('\n');
        }
        return out.append('\n').toString();
    }

    /** The header and one diff table. */
    static String table(final String title, final String keyHeader, final List<HeapGraph> dumps,
                        final Map<String, Row> rows, final Map<String, Object> args,
                        final int defaultLimit, final LongFunction<String> format) {
        return header(title, dumps) + section(keyHeader, dumps.size(), rows, args, defaultLimit, format);
    }

    /**
     * One diff table: the rows ranked and paged, a column per dump and the first-to-last delta, the
     * column diffRank ranks by marked ▼ (churn adds its own); {@code format} renders a counted value.
     */
    static String section(final String keyHeader, final int dumpCount, final Map<String, Row> rows,
                          final Map<String, Object> args, final int defaultLimit, final LongFunction<String> format) {
        final boolean includeUnchanged = ToolSupport.bool(args, "includeUnchanged", false);
        final String rank = Objects.requireNonNullElse(ToolSupport.string(args, "diffRank"), "delta");
        if (!List.of("value", "delta", "churn").contains(rank)) {
            throw new ToolSupport.ToolException("diffRank must be value, delta or churn, got " + rank);
        }
        final List<Row> shown = new ArrayList<>();
        for (final Row row : rows.values()) {
            if (includeUnchanged || changed(Objects.requireNonNullElse(row.same(), row.values()))) shown.add(row);
        }
        shown.sort(Comparator.comparingLong((Row r) -> -score(r.values(), rank)).thenComparing(Row::label));
        final int limit = ToolSupport.integer(args, "limit", defaultLimit);
        final int offset = ToolSupport.integer(args, "offset", 0);
        final int end = limit == 0 ? shown.size() : (int) Math.min(shown.size(), (long) offset + limit);

        final StringBuilder out = new StringBuilder();
        final boolean counted = shown.stream().anyMatch(r -> r.values().stream().anyMatch(Long.class::isInstance));
        final String marked = counted ? rank : "";
        if (offset < end) head(out, "# | " + keyHeader, dumpCount, marked);
        for (int i = offset; i < end; i++) {
            line(out, (i + 1) + " | ", shown.get(i), format, marked);
        }
        out.append(offset < end ? "\n" : "").append("Showing ").append(Math.max(0, end - offset)).append(" of ")
                .append(shown.size()).append(includeUnchanged ? " rows"
                        : " changed rows (of " + rows.size() + "; includeUnchanged=true shows all)");
        if (end < shown.size()) out.append("; next page: offset=").append(end);
        return out.append(".\n").toString();
    }

    /**
     * A table of fixed rows in their order, every one shown, each counted row rendered by its own
     * format (null for text rows); for scalar diffs such as a summary's.
     */
    static String scalars(final String keyHeader, final int dumpCount, final List<Row> rows,
                          final List<LongFunction<String>> formats) {
        final StringBuilder out = new StringBuilder();
        head(out, keyHeader, dumpCount, "");
        for (int i = 0; i < rows.size(); i++) line(out, "", rows.get(i), formats.get(i), "");
        return out.toString();
    }

    /** The header lines: the key column(s), a column per dump, the delta, and the churn when ranked by it. */
    private static void head(final StringBuilder out, final String keyHeader, final int dumpCount, final String rank) {
        out.append("| ").append(keyHeader);
        for (int i = 0; i < dumpCount; i++) {
            out.append(" | [").append(i + 1).append(']').append(i == dumpCount - 1 && rank.equals("value") ? " ▼" : "");
        }
        out.append(" | Δ first→last").append(rank.equals("delta") ? " ▼" : "").append(rank.equals("churn") ? " | Churn ▼" : "")
                .append(" |\n|").append(keyHeader.replaceAll("[^|]+", "---")).append("|---:".repeat(dumpCount + 1))
                .append(rank.equals("churn") ? "|---:" : "").append("|\n");
    }

    /** One row after its rank cell(s). */
    private static void line(final StringBuilder out, final String rankCell, final Row row,
                             final LongFunction<String> format, final String rank) {
        out.append("| ").append(rankCell).append(ReportFormat.formatLabel(row.label()));
        for (final Object v : row.values()) {
            out.append(" | ").append(v == null ? "—" : v instanceof Long n ? format.apply(n)
                    : ReportFormat.formatLabel(v.toString()));
        }
        out.append(" | ").append(delta(row.values(), format));
        if (rank.equals("churn")) out.append(" | ").append(format.apply(score(row.values(), rank)));
        out.append(" |\n");
    }

    /** Whether a series has different values; a count absent from a dump counts as 0. */
    private static boolean changed(final List<Object> values) {
        final boolean counted = values.stream().anyMatch(Long.class::isInstance);
        return values.stream().map(v -> counted && v == null ? (Object) 0L : v).distinct().count() > 1;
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
