/*
 * Handlers of the heap-dump object tools: object detail and contents, GC root path, dominator tree
 * and inbound references. Each selects its dump (filePath, else the objectId's @label, else the
 * default), asks ObjectGraphQueries and renders the answer as Markdown: objects as
 * "<className> @ 0xHEX", sizes through ReportFormat, ranks that continue across pages, and a
 * footer naming the next offset while rows remain.
 */
package io.ixdatra.mcp;

import io.ixdatra.reader.ClassHistogram;
import io.ixdatra.reader.HeapGraph;
import io.ixdatra.reader.HeapSnapshot;
import io.ixdatra.reader.HeapSnapshot.FieldValue;
import io.ixdatra.reader.ObjectGraphQueries;
import io.ixdatra.reader.ObjectSummary;
import io.ixdatra.reader.TypeNameFormatter;
import io.modelcontextprotocol.server.McpServerFeatures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The heap-dump object tools: object detail and contents, GC root path, dominator tree and inbound references. */
final class HeapObjectTools {
    private HeapObjectTools() {}

    /**
     * Builds the five tool specifications. Each handler reads offset and limit once and passes the
     * same pair to the query and to the renderer, so that printed ranks and the footer's next
     * offset match the page the query returned.
     */
    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        return List.of(
                ToolSupport.spec(McpToolCatalog.heapDumpObjectDetailTool, args -> {
                    final int offset = offset(args), limit = limit(args);
                    // The query returns at most limit outbound references from offset. detail then
                    // ranks them from offset + 1 and compares the page size with limit to decide
                    // on a footer.
                    return detail(ObjectGraphQueries.detail(HeapDumpTools.select(paths, args),
                            ToolSupport.required(args, "objectId"), offset, limit), offset, limit);
                }),
                ToolSupport.spec(McpToolCatalog.heapDumpObjectContentsTool, args -> {
                    final int offset = offset(args), limit = limit(args);
                    return contents(ObjectGraphQueries.contents(HeapDumpTools.select(paths, args),
                            ToolSupport.required(args, "objectId"), offset, limit), offset, limit);
                }),
                ToolSupport.spec(McpToolCatalog.heapDumpGcRootPathTool, args -> rootPath(ObjectGraphQueries.gcRootPath(
                        HeapDumpTools.select(paths, args), ToolSupport.required(args, "objectId"), excludeRefs(args)))),
                ToolSupport.spec(McpToolCatalog.heapDumpDominatorTreeNodeTool, args -> {
                    final int offset = offset(args), limit = limit(args);
                    final HeapGraph g = HeapDumpTools.select(paths, args);
                    // objectId is read with string rather than required, so a call without it
                    // still reaches dominatorNode. g stays in a local because the renderer needs
                    // the same dump to work out the % Live cells.
                    return dominator(g, ObjectGraphQueries.dominatorNode(g, ToolSupport.string(args, "objectId"),
                            offset, limit), offset, limit);
                }),
                ToolSupport.spec(McpToolCatalog.heapDumpInboundReferencesTool, args -> {
                    final int offset = offset(args), limit = limit(args);
                    return inbound(ObjectGraphQueries.inboundReferences(HeapDumpTools.select(paths, args),
                            ToolSupport.required(args, "objectId"), offset, limit), offset, limit);
                }));
    }

    // ---- arguments (the server checks them against the schema: maximums, enum, unique items) ----

    private static int offset(final Map<String, Object> args) {
        // Defaults to 0, the first row. The rank printed for each row is offset + 1 + its index on
        // the page.
        return ToolSupport.integer(args, "offset", 0);
    }

    private static int limit(final Map<String, Object> args) {
        // Defaults to 20 rows. footer compares the page size with this same value, so a page
        // shorter than the limit never prints a next-offset line.
        return ToolSupport.integer(args, "limit", 20);
    }

    /** exclude_refs as given, or null when omitted (the query then skips every non-strong kind). */
    private static List<String> excludeRefs(final Map<String, Object> args) {
        // Each element is turned into text with String.valueOf, so a null element becomes the text
        // "null". A missing or non-list value gives null. An empty list stays empty, which is how
        // exclude_refs=[] differs from leaving the argument out.
        return args.get("exclude_refs") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : null;
    }

    // ---- rendering ----

    private static String detail(final ObjectGraphQueries.Detail d, final int offset, final int limit) {
        // s holds the object's raw data (sizes, fields, references, root), while d holds labels,
        // kind and the context queried for it. The header table draws on both.
        final HeapSnapshot s = d.snapshot();
        final StringBuilder sb = new StringBuilder("## ").append(ReportFormat.formatLabel(d.label()))
                .append("\n\n| | |\n|---|---|\n| Class | ").append(ReportFormat.formatLabel(d.classLabel())).append(" |\n");
        sb.append("| Kind | ").append(d.kind()).append(" |\n");
        // A negative arrayLength leaves the Length row out, while a zero-length array still shows
        // Length 0.
        if (s.arrayLength() >= 0) sb.append("| Length | ").append(s.arrayLength()).append(" |\n");
        if (s.superclassName() != null) sb.append("| Superclass | ").append(s.superclassName()).append(" |\n");
        sb.append("| Shallow | ").append(ReportFormat.formatBytes(s.shallowSize())).append(" |\n");
        sb.append("| Retained | ").append(ReportFormat.formatBytes(s.retainedSize())).append(" |\n");
        if (s.gcRoot() != null) sb.append("| GC root | ").append(s.gcRoot()).append(" |\n");
        // A non-null value prints as one line here, and below it turns an empty field list into
        // the withheld note instead of "(none)".
        if (d.value() != null) sb.append("\nValue: ").append(d.value()).append('\n');
        if (d.flattened()) {
            sb.append("\nValhalla: a flattened value record (an unaligned HPROF id in a dump with the value-flattening")
                    .append(" pattern)\n");
        }

        // Arrays get no field section. Class objects list their fields under a Static fields
        // heading, and every other kind lists them under Fields.
        if (!d.kind().equals("array")) {
            sb.append(d.kind().equals("class_object") ? "\n### Static fields\n\n" : "\n### Fields\n\n");
            if (s.fields().isEmpty()) {
                sb.append(d.value() != null ? "(withheld: only the shape above is shown)\n" : "(none)\n");
            } else {
                // fieldTypes is read by the same index as the fields, so it needs an entry for
                // each field, in order.
                fieldTable(sb, s.fields(), d.fieldTypes());
            }
        }

        // The heading shows referenceCount, the total, while s.references() holds only the current
        // page of at most limit rows.
        sb.append("\n### Outbound references (").append(d.referenceCount()).append(")\n\n");
        // A null dump selects the Field and Edge column layout in rows. Ranks continue across
        // pages, e.g. offset 20 numbers the first row 21.
        rows(sb, s.references(), offset + 1, null);
        footer(sb, d.referenceCount(), s.references().size(), offset, limit, "refs");

        sb.append("\nContext:\n");
        // An empty path gives the strong-references message. Otherwise the second step is named as
        // the root, with the first step's value in parentheses, and hops count as size minus 2. So
        // a 3-step path prints "1 hop" and a 5-step path "3 hops". A non-empty path needs at least
        // two steps for get(1).
        final List<FieldValue> path = d.rootPath().steps();
        sb.append("- Terminal GC root: ").append(path.isEmpty()
                ? "none over strong references (heap_dump__get_gc_root_path with exclude_refs=[] follows the others)"
                : ReportFormat.formatLabel(path.get(1).value()) + " (" + path.getFirst().value() + "), "
                + (path.size() - 2) + " hop" + (path.size() == 3 ? "" : "s")).append('\n');
        final FieldValue dom = d.dominator();
        if (dom != null) {
            sb.append("- Immediate dominator: ").append(ReportFormat.formatLabel(dom.value()));
            // A negative retained size is left out instead of being formatted, so the line then
            // ends after the dominator's label.
            if (dom.targetRetainedSize() >= 0) {
                sb.append(", retained ").append(ReportFormat.formatBytes(dom.targetRetainedSize()));
            }
            sb.append('\n');
        }
        final List<String> counts = new ArrayList<>();
        // Counts follow the inbound map's iteration order, each as number then type, e.g. entries
        // field=3 and array=1 print "3 field, 1 array".
        d.inbound().forEach((type, n) -> counts.add(n + " " + type));
        sb.append("- Inbound references: ").append(counts.isEmpty() ? "none" : String.join(", ", counts)).append('\n');
        return sb.toString();
    }

    private static String contents(final ObjectGraphQueries.Contents c, final int offset, final int limit) {
        final ObjectSummary s = c.summary();
        // A null summary means no renderer reads this object, so the answer points to the detail
        // tool instead of printing an empty table.
        if (s == null) {
            return "No built-in renderer reads " + c.label() + "; use heap_dump__get_object_detail to inspect its fields.";
        }
        // A negative count prints "size unknown". Otherwise the noun follows kind and number, e.g.
        // a map of 1 gives "1 entry" and a non-map of 3 gives "3 elements".
        final StringBuilder sb = new StringBuilder("## ").append(ReportFormat.formatLabel(c.label())).append("\n\n")
                .append(TypeNameFormatter.typeName(s.typeName())).append(", ")
                .append(s.count() < 0 ? "size unknown" : s.count() + (s.isMap() ? " entr" + (s.count() == 1 ? "y" : "ies")
                        : " element" + (s.count() == 1 ? "" : "s"))).append("\n\n");
        final List<ObjectSummary.SummaryEntry> entries = s.entries();
        // The Key column appears for maps and for any page where some key is not its own position.
        // At offset 10, keys "10", "11" and "12" stay unkeyed, while a key "a", or "0" at offset
        // 10, switches the whole table to three columns. Null keys never switch it.
        boolean keyed = s.isMap();
        for (int i = 0; i < entries.size(); i++) {
            final String key = entries.get(i).key();
            keyed |= key != null && !key.equals(String.valueOf(offset + i));
        }
        sb.append(keyed ? "| # | Key | Value |\n|---|---|---|\n" : "| # | Value |\n|---|---|\n");
        for (int i = 0; i < entries.size(); i++) {
            final ObjectSummary.SummaryEntry e = entries.get(i);
            sb.append("| ").append(offset + i + 1);
            if (keyed) sb.append(" | ").append(ReportFormat.formatLabel(e.key()));
            sb.append(" | ").append(ReportFormat.formatLabel(e.value())).append(" |\n");
        }
        // With a negative count, more is negative and no footer prints even on a full page.
        footer(sb, s.count(), entries.size(), offset, limit, "entries");
        return sb.toString();
    }

    /**
     * Rows are numbered from 0 because the path is shown whole, not paged. excluded is text, and
     * the value "none" drops the retry hint from the unreachable message.
     */
    private static String rootPath(final ObjectGraphQueries.RootPath p) {
        final StringBuilder sb = new StringBuilder("## GC root path to ").append(ReportFormat.formatLabel(p.label()))
                .append("\n\nEdges skipped: ").append(p.excluded()).append("\n\n");
        if (p.steps().isEmpty()) {
            return sb.append("No GC root reaches this object over the edges followed: it is unreachable")
                    .append(p.excluded().equals("none") ? ""
                            : ", or held only through skipped references (retry with exclude_refs=[])")
                    .append(".\n").toString();
        }
        sb.append("| # | Object | Retained | Holds next via | Edge |\n|---|---|---|---|---|\n");
        for (int i = 0; i < p.steps().size(); i++) {
            final FieldValue f = p.steps().get(i);
            // A negative retained size prints a dash. name is the field through which this step
            // holds the next one, and type is the edge kind.
            sb.append("| ").append(i).append(" | ").append(ReportFormat.formatLabel(f.value())).append(" | ")
                    .append(f.targetRetainedSize() < 0 ? "—" : ReportFormat.formatBytes(f.targetRetainedSize()))
                    .append(" | ").append(ReportFormat.formatLabel(f.name()))
                    .append(" | ").append(ReportFormat.formatLabel(f.type())).append(" |\n");
        }
        return sb.toString();
    }

    /**
     * g is both passed to rows and used for the node's own % Live, so the node and every child
     * share one dump as their measure.
     */
    private static String dominator(final HeapGraph g, final ObjectGraphQueries.Node n, final int offset,
            final int limit) {
        final FieldValue node = n.node();
        final StringBuilder sb = new StringBuilder("## Dominator tree: ").append(ReportFormat.formatLabel(node.value()))
                .append("\n\n| Shallow | Retained | % Live | Immediate dominator |\n|---|---|---|---|\n| ")
                .append(ReportFormat.formatBytes(node.targetShallowSize())).append(" | ")
                .append(ReportFormat.formatBytes(node.targetRetainedSize())).append(" | ")
                .append(ClassHistogram.percentLive(g, node.targetRetainedSize())).append(" | ")
                .append(n.dominator() == null ? "—" : ReportFormat.formatLabel(n.dominator().value())).append(" |\n\n");
        // childCount is the total number of children, while n.children() is only the page from
        // offset, and the footer compares the two.
        sb.append("Children: ").append(n.childCount()).append(", by retained size\n\n");
        rows(sb, n.children(), offset + 1, g);
        footer(sb, n.childCount(), n.children().size(), offset, limit, "children");
        return sb.toString();
    }

    private static String inbound(final ObjectGraphQueries.Referrers r, final int offset, final int limit) {
        final StringBuilder sb = new StringBuilder("## Inbound references to ").append(ReportFormat.formatLabel(r.label()))
                .append("\n\nReferrers: ").append(r.total()).append(", by retained size (GC root nodes left out)\n\n");
        // With no referrers the table and footer are skipped. Because GC root nodes are not
        // counted, the answer points to the root-path tool for that link.
        if (r.total() == 0) {
            return sb.append("An object held only by a GC root has none; heap_dump__get_gc_root_path shows that link.\n")
                    .toString();
        }
        rows(sb, r.rows(), offset + 1, null);
        footer(sb, r.total(), r.rows().size(), offset, limit, "referrers");
        return sb.toString();
    }

    /** Rows about other objects from rank {@code first}: with % Live of dump g, or with field and edge columns (g null). */
    private static void rows(final StringBuilder sb, final List<FieldValue> rows, final long first, final HeapGraph g) {
        // An empty page adds nothing, not even a table header, so a heading with a zero count
        // stands alone.
        if (rows.isEmpty()) return;
        // Outbound references and referrers pass null and get Field and Edge columns. Dominator
        // children pass their dump and get a % Live column computed against it.
        final boolean edges = g == null;
        sb.append(edges ? "| # | Object | Field | Edge | Shallow | Retained |\n|---|---|---|---|---|---|\n"
                : "| # | Object | Shallow | Retained | % Live |\n|---|---|---|---|---|\n");
        for (int i = 0; i < rows.size(); i++) {
            final FieldValue f = rows.get(i);
            sb.append("| ").append(first + i).append(" | ").append(ReportFormat.formatLabel(f.value())).append(" | ");
            if (edges) sb.append(ReportFormat.formatLabel(f.name())).append(" | ").append(f.type()).append(" | ");
            sb.append(ReportFormat.formatBytes(f.targetShallowSize())).append(" | ")
                    .append(ReportFormat.formatBytes(f.targetRetainedSize()));
            if (!edges) sb.append(" | ").append(ClassHistogram.percentLive(g, f.targetRetainedSize()));
            sb.append(" |\n");
        }
    }

    /** The Field | Type | Value table of an object's fields, types giving each field's Type column. */
    static void fieldTable(final StringBuilder sb, final List<FieldValue> fields, final List<String> types) {
        sb.append("| Field | Type | Value |\n|---|---|---|\n");
        // types.get(i) is read for each field, so a types list shorter than fields throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < fields.size(); i++) {
            final FieldValue f = fields.get(i);
            sb.append("| ").append(ReportFormat.formatLabel(f.name())).append(" | ")
                    .append(ReportFormat.formatLabel(types.get(i))).append(" | ")
                    .append(ReportFormat.formatLabel(f.value())).append(" |\n");
        }
    }

    /** "… N more <what> (offset=K)" when a full page leaves rows after it. */
    private static void footer(final StringBuilder sb, final long total, final int shown, final int offset,
            final int limit, final String what) {
        // more counts the rows after this page. With total 57, offset 20, shown 20 and limit 20 it
        // is 17, and the footer says offset=40. With offset 40 and shown 17 it is 0, so no footer
        // prints.
        final long more = total - offset - shown;
        // shown == limit keeps a short last page silent. shown > 0 stops a zero limit with an
        // empty page from printing a footer.
        if (shown > 0 && shown == limit && more > 0) {
            sb.append("\n… ").append(more).append(" more ").append(what).append(" (offset=").append(offset + shown)
                    .append(")\n");
        }
    }
}
