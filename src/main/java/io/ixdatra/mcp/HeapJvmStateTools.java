/*
 * Handlers of the heap-dump JVM-state tools: properties, environment, open files, off-heap memory, network, JMX, JFR recordings and agents.
 */
package io.ixdatra.mcp;

import io.ixdatra.reader.HeapGraph;
import io.ixdatra.reader.JvmStateReader;
import io.modelcontextprotocol.server.McpServerFeatures;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;

/** The heap-dump JVM-state tools: properties, environment, open files, off-heap memory, network, JMX, JFR recordings and agents. */
final class HeapJvmStateTools {
    /**
     * Holds only static handlers, so no instance is ever created.
     */
    private HeapJvmStateTools() {}

    /** Map-attribute entries shown per attribute unless that attribute is asked for by name. */
    private static final int MAP_ENTRIES = 10;

    /**
     * Builds the eight JVM-state tool specifications, each pairing a single-dump handler with a
     * diff handler through HeapDiff.spec. System properties and environment share keyValues and
     * keyValuesDiff, and differ only in title, source text, safe-keys note and reader. The JFR and
     * agent handlers ignore the arguments in single-dump mode, while their diff handlers still
     * pass them on.
     */
    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        return List.of(
                HeapDiff.spec(paths, McpToolCatalog.heapDumpSystemPropertiesTool, (g, args) -> keyValues(g, args,
                        "System properties", "java.lang.System.props", " (a few JDK keys are always shown)",
                        JvmStateReader.systemProperties(g)),
                        (dumps, args) -> keyValuesDiff(dumps, args, "System properties", JvmStateReader::systemProperties)),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpSystemEnvironmentTool, (g, args) -> keyValues(g, args,
                        "Environment", "java.lang.ProcessEnvironment", "", JvmStateReader.environment(g)),
                        (dumps, args) -> keyValuesDiff(dumps, args, "Environment", JvmStateReader::environment)),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpOpenFilesTool, HeapJvmStateTools::openFiles, HeapJvmStateTools::openFilesDiff),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpOffHeapMemoryTool, HeapJvmStateTools::offHeap, HeapJvmStateTools::offHeapDiff),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpNetworkConnectionsTool, HeapJvmStateTools::network,
                        HeapJvmStateTools::networkDiff),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpJmxMbeansTool, HeapJvmStateTools::mbeans, HeapJvmStateTools::mbeansDiff),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpJfrRecordingsTool, (g, args) -> jfr(g), HeapJvmStateTools::jfrDiff),
                HeapDiff.spec(paths, McpToolCatalog.heapDumpJavaAgentsTool, (g, args) -> agents(g), HeapJvmStateTools::agentsDiff));
    }

    /**
     * Renders one page of already-read key/value entries as a Markdown table. The header always
     * names the dump, and an empty list ends early with a note naming the source object.
     */
    private static String keyValues(final HeapGraph g, final Map<String, Object> args, final String title,
            final String source, final String safeKeys, final List<JvmStateReader.Entry> rows) {
        // Defaults to 100 rows from offset 0. A limit of 0 shows every row, because page and shown
        // both treat 0 as all.
        final int limit = ToolSupport.integer(args, "limit", 100), offset = ToolSupport.integer(args, "offset", 0);
        final StringBuilder sb = new StringBuilder("## ").append(title).append(" of ").append(g.key()).append("\n\n");
        if (rows.isEmpty()) {
            // Returns before the paging line, so an empty source never reports "Showing none".
            return sb.append("None found: ").append(source).append(" is absent or empty in this dump.\n").toString();
        }
        sb.append(shown(rows.size(), offset, limit, "entries"))
                .append(" Values that are not numbers are redacted, as are values under sensitive keys")
                .append(safeKeys).append(".\n");
        // The table header is written only when the offset falls inside the rows. For example,
        // offset 300 on 250 rows leaves just the "Showing none of 250 entries." line, with no
        // empty table.
        if (offset < rows.size()) {
            sb.append("\n| Key | Value |\n|---|---|\n");
        }
        // Each key and value passes through formatLabel; the rows come from page, so only
        // offset..offset+limit are written.
        for (final JvmStateReader.Entry e : page(rows, offset, limit)) {
            sb.append("| ").append(ReportFormat.formatLabel(e.key())).append(" | ")
                    .append(ReportFormat.formatLabel(e.value())).append(" |\n");
        }
        return sb.toString();
    }

    /** Diff of properties or environment by key; a redacted value is compared by its raw value's hash, never shown. */
    private static String keyValuesDiff(final List<HeapGraph> dumps, final Map<String, Object> args, final String title,
            final Function<HeapGraph, List<JvmStateReader.Entry>> read) {
        // Rows are keyed by entry key, and each value becomes a HeapDiff.Text of its displayed
        // value and rawHash. Two dumps with equal redacted text but different raw values can
        // therefore still compare as different. The default page size is 100.
        return HeapDiff.header(title, dumps) + "Values that are not numbers are redacted, as are values under sensitive "
                + "keys; a redacted value is compared across the dumps, never shown.\n\n"
                + HeapDiff.section("Key", dumps.size(), HeapDiff.rows(dumps, read, JvmStateReader.Entry::key, null,
                        e -> new HeapDiff.Text(e.value(), e.rawHash())), args, 100, Long::toString);
    }

    /**
     * Lists the open file descriptors in three groups: stdio, regular and possibly leaked. With
     * summary=true it instead counts descriptors per parent directory.
     */
    private static String openFiles(final HeapGraph g, final Map<String, Object> args) {
        // Defaults to 200 rows, a larger page than the other handlers.
        final int limit = ToolSupport.integer(args, "limit", 200), offset = ToolSupport.integer(args, "offset", 0);
        final List<JvmStateReader.OpenFile> files = JvmStateReader.openFiles(g);
        // Classification order matters: fds 0–2 count as stdio whatever their accessors. Any other
        // fd with no accessor is leaked, and the rest are regular. For example, fd 7 with no
        // accessor goes to leaked, and fd 1 with none goes to stdio.
        final List<JvmStateReader.OpenFile> stdio = new ArrayList<>(), regular = new ArrayList<>(), leaked = new ArrayList<>();
        for (final JvmStateReader.OpenFile f : files) {
            (f.fd() >= 0 && f.fd() <= 2 ? stdio : f.accessors().isEmpty() ? leaked : regular).add(f);
        }
        final StringBuilder sb = new StringBuilder("## Open files of ").append(g.key()).append("\n\n")
                .append(files.size()).append(" file descriptors: ")
                .append(stdio.size()).append(" stdio, ").append(regular.size()).append(" regular, ")
                .append(leaked.size()).append(" possibly leaked (no accessor).\n");
        // Summary mode returns early and skips all three tables.
        if (ToolSupport.bool(args, "summary", false)) {
            // The TreeMap puts prefixes in alphabetical order first. The later sort by descending
            // count is stable on this ordered stream, so ties stay alphabetical.
            final Map<String, Integer> byPrefix = new TreeMap<>();
            // Stdio descriptors all merge into the single "(stdio)" key, and paths without a
            // parent land in "(unknown path)".
            files.forEach(f -> byPrefix.merge(fileKey(f, true), 1, Integer::sum));
            sb.append("\n| Path prefix | Descriptors |\n|---|---:|\n");
            byPrefix.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .forEach(e -> sb.append("| ").append(ReportFormat.formatLabel(e.getKey())).append(" | ")
                            .append(e.getValue()).append(" |\n"));
            return sb.toString();
        }
        // Stdio is shown whole (offset 0, limit 0) and is never paged.
        fileTable(sb.append("\n### Stdio\n\n"), stdio, 0, 0);
        // Only the regular group follows offset and limit. Its "Showing" line is skipped when the
        // group is empty, so fileTable prints "None." alone.
        fileTable(sb.append("\n### Regular Files\n\n").append(regular.isEmpty() ? "" : shown(regular.size(), offset, limit, "files") + "\n\n"),
                regular, offset, limit);
        // The leaked group always starts at offset 0 but is capped by limit. For example, limit
        // 200 with 250 leaked descriptors adds "the first 200 of 250 (limit=0 for all)".
        fileTable(sb.append("\n### Possibly Leaked\n\n").append(leaked.isEmpty() ? "" : "Descriptors no stream, channel or "
                + "RandomAccessFile holds" + (limit == 0 || leaked.size() <= limit ? "" : "; the first " + limit + " of "
                + leaked.size() + " (limit=0 for all)") + ".\n\n"), leaked, 0, limit);
        return sb.toString();
    }

    /** Diff of the descriptor count per path (per path prefix with summary=true). */
    private static String openFilesDiff(final List<HeapGraph> dumps, final Map<String, Object> args) {
        // The same summary flag picks the row key here, so the diff rows match the single-dump
        // summary grouping.
        final boolean summary = ToolSupport.bool(args, "summary", false);
        // Each descriptor contributes 1, so each cell is the number of descriptors on that path or
        // prefix in that dump. The default page size is 200.
        return HeapDiff.table("Open files", (summary ? "Path prefix" : "Path") + " (descriptors)", dumps,
                HeapDiff.rows(dumps, JvmStateReader::openFiles, f -> fileKey(f, summary), null, f -> 1L),
                args, 200, Long::toString);
    }

    /** The row of a descriptor: (stdio) for fds 0–2, else its path or path prefix, or (unknown path). */
    private static String fileKey(final JvmStateReader.OpenFile f, final boolean prefix) {
        // With prefix the row uses the parent directory. Path.getParent returns null for a root or
        // a single-name relative path, and that null later becomes "(unknown path)". For example,
        // "/var/log/app.log" gives the prefix "/var/log/".
        final Path path = f.path() == null ? null : prefix ? Path.of(f.path()).getParent() : Path.of(f.path());
        // The stdio test comes first, so fd 2 is "(stdio)" even when it has a path. Non-prefix
        // rows use the raw path string rather than the normalised Path.
        return f.fd() >= 0 && f.fd() <= 2 ? "(stdio)" : path == null ? "(unknown path)" : prefix ? path + "/" : f.path();
    }

    /**
     * Writes one descriptor table into sb. Ranks continue from offset, so page two starts at
     * offset+1 and the numbers match the paging line.
     */
    private static void fileTable(final StringBuilder sb, final List<JvmStateReader.OpenFile> rows, final int offset,
            final int limit) {
        // An empty group prints "None."; an offset past the end prints nothing, since the caller's
        // paging line already says "Showing none".
        if (rows.isEmpty() || offset >= rows.size()) {
            sb.append(rows.isEmpty() ? "None.\n" : "");
            return;
        }
        sb.append("| # | fd | Path | Mode | FileDescriptor | Accessors |\n|---:|---:|---|---|---|---|\n");
        int rank = offset;
        for (final JvmStateReader.OpenFile f : page(rows, offset, limit)) {
            // Accessors are joined with commas, and an em dash marks a descriptor with none.
            sb.append("| ").append(++rank).append(" | ").append(f.fd()).append(" | ").append(ReportFormat.formatLabel(f.path()))
                    .append(" | ").append(f.mode()).append(" | ").append(f.descriptor()).append(" | ")
                    .append(f.accessors().isEmpty() ? "—" : String.join(", ", f.accessors())).append(" |\n");
        }
    }

    /**
     * Reports the native memory held by buffers and memory segments: totals per kind, then a paged
     * allocation table of 50 rows by default.
     */
    private static String offHeap(final HeapGraph g, final Map<String, Object> args) {
        final int limit = ToolSupport.integer(args, "limit", 50), offset = ToolSupport.integer(args, "offset", 0);
        final JvmStateReader.OffHeap report = JvmStateReader.offHeap(g);
        final List<JvmStateReader.OffHeapRow> rows = report.allocations();
        final StringBuilder sb = new StringBuilder("## Off-heap memory of ").append(g.key()).append("\n\n");
        if (rows.isEmpty()) {
            return sb.append("No DirectByteBuffer, NativeMemorySegmentImpl or MappedMemorySegmentImpl holds native memory in this dump.\n")
                    .toString();
        }
        // Gives both the deduplicated total and the plain sum the report computed, so their gap
        // shows how much capacity is shared or overlapped.
        sb.append(rows.size()).append(" allocations, ").append(ReportFormat.formatBytes(report.totalBytes()))
                .append(" counting shared buffers and overlapping segments once (plain sum ")
                .append(ReportFormat.formatBytes(report.cumulativeBytes())).append(").\n\n### Totals by category\n\n")
                .append("| Kind | Allocations | Capacity |\n|---|---:|---:|\n");
        // Copying into a TreeMap orders the kinds alphabetically. Each row's count is looked up in
        // countByKind under the same kind key.
        new TreeMap<>(report.bytesByKind()).forEach((kind, bytes) -> sb.append("| ").append(kind).append(" | ")
                .append(report.countByKind().get(kind)).append(" | ").append(ReportFormat.formatBytes(bytes)).append(" |\n"));
        // The allocation table header is written even when offset is past the end, so such a page
        // shows only the header row.
        sb.append("\n### Allocations\n\n").append(shown(rows.size(), offset, limit, "allocations"))
                .append("\n\n| # | Capacity | Kind | Object | Base address | Owner | Shared/overlapped | Mapped file |\n")
                .append("|---:|---:|---|---|---|---|---|---|\n");
        // Ranks start after offset so they stay global across pages.
        int rank = offset;
        for (final JvmStateReader.OffHeapRow r : page(rows, offset, limit)) {
            // The base address is printed as unsigned hex with a 0x prefix. Long.toHexString
            // renders a negative long as its two's-complement bits.
            sb.append("| ").append(++rank).append(" | ").append(ReportFormat.formatBytes(r.capacity())).append(" | ")
                    .append(r.kind()).append(" | ").append(r.holder()).append(" | 0x").append(Long.toHexString(r.baseAddress()))
                    .append(" | ").append(ReportFormat.formatLabel(r.owner())).append(" | ").append(r.overlapped() ? "yes" : "no")
                    .append(" | ").append(ReportFormat.formatLabel(r.mappedFile())).append(" |\n");
        }
        return sb.toString();
    }

    /**
     * Diff of the capacity per kind and owner class (and mapped file), counting shared buffers and
     * overlapping segments once.
     */
    private static String offHeapDiff(final List<HeapGraph> dumps, final Map<String, Object> args) {
        // Rows flagged overlapped are dropped before summing, so each cell is the capacity of
        // non-overlapped allocations. The key is the kind plus the owner text before " @ ", plus
        // the mapped file when present. Allocations of one owner class are therefore summed
        // together, and cells are formatted as bytes with a default page of 50.
        return HeapDiff.table("Off-heap memory", "Kind, owner class (capacity counted once)", dumps, HeapDiff.rows(dumps,
                g -> JvmStateReader.offHeap(g).allocations().stream().filter(r -> !r.overlapped()).toList(),
                r -> r.kind() + (r.owner() == null ? "" : ", " + r.owner().substring(0, r.owner().indexOf(" @ ")))
                        + (r.mappedFile() == null ? "" : ", " + r.mappedFile()), null, r -> r.capacity()),
                args, 50, ReportFormat::formatBytes);
    }

    /**
     * Writes three socket sections, then DNS name servers, the JDWP debug port and HTTP client
     * libraries. The same offset and limit apply separately to each socket section.
     */
    private static String network(final HeapGraph g, final Map<String, Object> args) {
        final int limit = ToolSupport.integer(args, "limit", 100), offset = ToolSupport.integer(args, "offset", 0);
        final JvmStateReader.Network net = JvmStateReader.network(g);
        final StringBuilder sb = new StringBuilder("## Network connections of ").append(g.key()).append("\n");
        // The kind strings SERVER_TCP, CLIENT_TCP and UDP pick each section's rows from the one
        // socket list. Only Active TCP passes true, so only that section gets a Remote column.
        sockets(sb, "Listening TCP", net.sockets(), "SERVER_TCP", false, offset, limit);
        sockets(sb, "Active TCP", net.sockets(), "CLIENT_TCP", true, offset, limit);
        sockets(sb, "UDP", net.sockets(), "UDP", false, offset, limit);
        // Missing name servers read "None found." and a null debug port reads "None.".
        sb.append("\n### DNS name servers\n\n").append(net.nameServers().isEmpty() ? "None found."
                : String.join(", ", net.nameServers())).append("\n\n### Debug port (JDWP)\n\n")
                .append(net.debugPort() == null ? "None." : net.debugPort()).append("\n\n### HTTP client libraries\n\n");
        // HTTP clients come last, so the empty case can return directly.
        if (net.httpClients().isEmpty()) {
            return sb.append("None loaded.\n").toString();
        }
        net.httpClients().forEach(c -> sb.append("- ").append(c).append('\n'));
        return sb.toString();
    }

    /**
     * Diff of the sockets per section (a count per local endpoint, or per local and remote pair),
     * then of the DNS name servers, debug port and HTTP client libraries (presence).
     */
    private static String networkDiff(final List<HeapGraph> dumps, final Map<String, Object> args) {
        // Each dump's network report is read once here and reused by the three socket sections and
        // the final presence section.
        final Map<HeapGraph, JvmStateReader.Network> nets = new HashMap<>();
        dumps.forEach(g -> nets.put(g, JvmStateReader.network(g)));
        final StringBuilder sb = new StringBuilder(HeapDiff.header("Network connections", dumps));
        // Each pair gives a section title and the socket kind it filters on.
        for (final String[] s : new String[][] {{"Listening TCP", "SERVER_TCP"}, {"Active TCP", "CLIENT_TCP"}, {"UDP", "UDP"}}) {
            // Only client TCP rows are keyed by the local and remote pair. Null endpoints become
            // an em dash, so such sockets still share one row across dumps.
            final boolean remote = s[1].equals("CLIENT_TCP");
            sb.append("### ").append(s[0]).append("\n\n").append(HeapDiff.section(
                    (remote ? "Local → Remote" : "Local") + " (sockets)", dumps.size(), HeapDiff.rows(dumps,
                            g -> nets.get(g).sockets().stream().filter(k -> k.kind().equals(s[1])).toList(),
                            k -> Objects.requireNonNullElse(k.local(), "—")
                                    + (remote ? " → " + Objects.requireNonNullElse(k.remote(), "—") : ""),
                            null, k -> 1L), args, 100, Long::toString)).append('\n');
        }
        // The remaining entries are diffed as presence: each entry counts 1, keyed by its key and
        // labelled by its label.
        return sb.append("### DNS name servers, debug port (JDWP) and HTTP client libraries\n\n").append(HeapDiff.section(
                "Entry (presence)", dumps.size(), HeapDiff.rows(dumps, g -> others(nets.get(g)), Map.Entry::getKey,
                        Map.Entry::getValue, e -> 1L), args, 100, Long::toString)).toString();
    }

    /** The non-socket network entries as key and label: name servers, the JDWP address, HTTP clients by class. */
    private static List<Map.Entry<String, String>> others(final JvmStateReader.Network net) {
        // HTTP client keys drop the text from " @ " on, so a client class matches across dumps
        // while the label keeps the full text. Name server and JDWP entries use the same string as
        // key and label.
        final List<Map.Entry<String, String>> out = new ArrayList<>();
        net.nameServers().forEach(n -> out.add(Map.entry("DNS name server " + n, "DNS name server " + n)));
        if (net.debugPort() != null) out.add(Map.entry("JDWP " + net.debugPort(), "JDWP " + net.debugPort()));
        net.httpClients().forEach(c -> out.add(Map.entry("HTTP client " + c.substring(0, c.indexOf(" @ ")), "HTTP client " + c)));
        return out;
    }

    /**
     * Writes one socket section filtered to a single kind.
     */
    private static void sockets(final StringBuilder sb, final String title, final List<JvmStateReader.SocketRow> all,
            final String kind, final boolean remote, final int offset, final int limit) {
        final List<JvmStateReader.SocketRow> rows = all.stream().filter(s -> s.kind().equals(kind)).toList();
        sb.append("\n### ").append(title).append("\n\n");
        // An empty kind prints "None." and skips the paging line.
        if (rows.isEmpty()) {
            sb.append("None.\n");
            return;
        }
        sb.append(shown(rows.size(), offset, limit, "sockets"));
        // When offset is past the end, only the paging line ("Showing none of …") is written.
        if (offset >= rows.size()) {
            sb.append('\n');
            return;
        }
        // The Remote column and its alignment cell are added together, so header and separator
        // keep the same column count.
        sb.append("\n\n| # | Local | ")
                .append(remote ? "Remote | " : "").append("Object |\n|---:|---|").append(remote ? "---|" : "").append("---|\n");
        int rank = offset;
        for (final JvmStateReader.SocketRow s : page(rows, offset, limit)) {
            sb.append("| ").append(++rank).append(" | ").append(ReportFormat.formatLabel(s.local())).append(" | ")
                    .append(remote ? ReportFormat.formatLabel(s.remote()) + " | " : "").append(s.object()).append(" |\n");
        }
    }

    /**
     * Shows the platform MBeans, filtered by domain prefix, exact objectName and attribute name.
     * It prints full attribute values when they fit the inline cap, otherwise a summary table.
     */
    private static String mbeans(final HeapGraph g, final Map<String, Object> args) {
        final String domain = ToolSupport.string(args, "domain"), objectName = ToolSupport.string(args, "objectName");
        final String attribute = ToolSupport.string(args, "attribute");
        final List<JvmStateReader.MBean> all = JvmStateReader.mbeans(g);
        // An empty list is read as no platform MBean server, before any filter runs.
        if (all.isEmpty()) {
            return "## JMX MBeans of " + g.key() + "\n\nNo platform MBean server in this dump "
                    + "(ManagementFactory.getPlatformMBeanServer() was never called).\n";
        }
        // The attribute filter is case-insensitive and keeps only beans that have that attribute.
        final List<JvmStateReader.MBean> beans = selected(all, args)
                .filter(b -> attribute == null || b.attributes().stream().anyMatch(a -> a.name().equalsIgnoreCase(attribute)))
                .toList();
        // Throws only when no MBean in the dump has that exact canonical name. A name that exists
        // but is filtered out by domain or attribute falls through to the checks below.
        if (objectName != null && beans.isEmpty() && all.stream().noneMatch(b -> b.objectName().equals(objectName))) {
            throw new ToolSupport.ToolException("No MBean named " + objectName + " in " + g.key()
                    + "; pass the exact canonical name (keys sorted, e.g. 'example:service=MyCounter,type=METRIC')");
        }
        // A missing attribute throws instead of returning an empty report.
        if (attribute != null && beans.isEmpty()) {
            throw new ToolSupport.ToolException("No selected MBean has a readable attribute " + attribute);
        }
        // The header counts the selected beans against all beans and mentions the domain prefix
        // when one is given.
        final String head = "## JMX MBeans of " + g.key() + "\n\n" + beans.size() + " of " + all.size()
                + " MBeans in the platform MBean server" + (domain == null ? "" : " under domain prefix " + domain)
                + ". Object names and non-numeric values are redacted.\n";
        // Without summary, the full detail text is built and returned only if its length is within
        // ToolSupport.INLINE_CAP. Otherwise the code drops it and falls through to the summary
        // table.
        if (!ToolSupport.bool(args, "summary", false)) {
            final String full = head + mbeanDetails(beans, attribute);
            if (full.length() <= ToolSupport.INLINE_CAP) {
                return full;
            }
        }
        final StringBuilder sb = new StringBuilder(head);
        // The fallback note appears only when detail was wanted, not when summary=true was passed.
        if (!ToolSupport.bool(args, "summary", false)) {
            sb.append("\nThe attribute values would exceed the inline cap; showing the summary. Narrow with domain, "
                    + "objectName or attribute.\n");
        }
        sb.append("\n| # | ObjectName | Resource class | Attributes |\n|---:|---|---|---:|\n");
        int rank = 0;
        for (final JvmStateReader.MBean b : beans) {
            // Each row shows the bean's name field, its resource through formatLabel and its
            // attribute count.
            sb.append("| ").append(++rank).append(" | ").append(b.name()).append(" | ")
                    .append(ReportFormat.formatLabel(b.resource())).append(" | ").append(b.attributes().size()).append(" |\n");
        }
        return sb.toString();
    }

    /** The MBeans the domain prefix and exact objectName filters select. */
    private static Stream<JvmStateReader.MBean> selected(final List<JvmStateReader.MBean> all, final Map<String, Object> args) {
        // The domain is matched as a prefix of the text up to and including the first ':'. For
        // example, "java" selects "java.lang:type=Memory" because "java.lang:" starts with "java".
        // A name without ':' yields an empty prefix, which only an empty domain matches.
        final String domain = ToolSupport.string(args, "domain"), objectName = ToolSupport.string(args, "objectName");
        return all.stream()
                .filter(b -> domain == null || b.objectName().substring(0, b.objectName().indexOf(':') + 1).startsWith(domain))
                .filter(b -> objectName == null || b.objectName().equals(objectName));
    }

    /** Diff of the readable attribute count per MBean, matched by canonical name, shown redacted. */
    private static String mbeansDiff(final List<HeapGraph> dumps, final Map<String, Object> args) {
        // Beans are keyed by canonical objectName but labelled by name and resource; each cell is
        // the attribute count. The same domain and objectName filters apply as in single-dump
        // mode.
        return HeapDiff.header("JMX MBeans", dumps) + "Object names are redacted; MBeans are matched across the dumps "
                + "by their canonical name, never shown.\n\n" + HeapDiff.section("MBean — resource (readable attributes)",
                dumps.size(), HeapDiff.rows(dumps, g -> selected(JvmStateReader.mbeans(g), args).toList(),
                        JvmStateReader.MBean::objectName, b -> b.name() + " — " + Objects.requireNonNullElse(b.resource(), "—"),
                        b -> (long) b.attributes().size()), args, 0, Long::toString);
    }

    /**
     * Writes one section per bean, with a table of its attributes. When attribute is given, only
     * that attribute's rows appear.
     */
    private static String mbeanDetails(final List<JvmStateReader.MBean> beans, final String attribute) {
        final StringBuilder sb = new StringBuilder();
        for (final JvmStateReader.MBean b : beans) {
            sb.append("\n### ").append(b.name()).append("\n\nResource: ").append(ReportFormat.formatLabel(b.resource())).append('\n');
            // A bean without attributes gets an explanatory line and no table.
            if (b.attributes().isEmpty()) {
                sb.append("\nNo attribute values (not a StandardMBeanSupport or MXBeanSupport wrapper, or no readable fields).\n");
                continue;
            }
            sb.append("\n| Attribute | Value |\n|---|---|\n");
            for (final JvmStateReader.Attribute a : b.attributes()) {
                // The name comparison is case-insensitive, matching the selection filter in
                // mbeans.
                if (attribute != null && !a.name().equalsIgnoreCase(attribute)) {
                    continue;
                }
                // A null entry list marks a plain attribute with a single value.
                if (a.entries() == null) {
                    sb.append("| ").append(a.name()).append(" | ").append(a.value()).append(" |\n");
                    continue;
                }
                // Map attributes are capped at MAP_ENTRIES unless requested by name. For example,
                // a 25-entry map shows 10 rows plus a hint, or all 25 with attribute set.
                final int shown = attribute == null ? Math.min(MAP_ENTRIES, a.entries().size()) : a.entries().size();
                sb.append("| ").append(a.name()).append(" | map of ").append(a.entries().size()).append(" entries")
                        .append(shown < a.entries().size() ? ", " + shown + " shown (pass attribute=" + a.name() + " for all)" : "")
                        .append(" |\n");
                // Map entries are written as name[key] rows under the map's summary row.
                a.entries().subList(0, shown).forEach(e -> sb.append("| ").append(a.name()).append('[').append(e.key())
                        .append("] | ").append(e.value()).append(" |\n"));
            }
        }
        return sb.toString();
    }

    /**
     * Lists every JFR recording with its settings, unpaged.
     */
    private static String jfr(final HeapGraph g) {
        final List<JvmStateReader.JfrRecording> recordings = JvmStateReader.jfrRecordings(g);
        final StringBuilder sb = new StringBuilder("## JFR recordings of ").append(g.key()).append("\n\n");
        if (recordings.isEmpty()) {
            return sb.append("No JFR recordings in this dump.\n").toString();
        }
        sb.append(recordings.size()).append(" recording(s). Names are redacted, event settings shown as a count.\n");
        // A negative span prints "none", while 0 goes to formatMillis. Max size instead treats 0
        // and below as "none".
        final Function<Long, String> span = ms -> ms < 0 ? "none" : ReportFormat.formatMillis(ms);
        for (final JvmStateReader.JfrRecording r : recordings) {
            sb.append("\n### Recording ").append(r.id()).append("\n\n- Object: ").append(r.object())
                    .append("\n- Name: ").append(r.name())
                    .append("\n- State: ").append(r.state() == null ? "(not a known RecordingState)" : r.state())
                    .append("\n- To disk: ").append(r.toDisk()).append("\n- Dump on exit: ").append(r.dumpOnExit())
                    .append("\n- Max size: ").append(r.maxSize() <= 0 ? "none" : ReportFormat.formatBytes(r.maxSize()))
                    .append("\n- Max age: ").append(span.apply(r.maxAgeMillis()))
                    .append("\n- Duration: ").append(span.apply(r.durationMillis()))
                    .append("\n- Settings: ").append(r.settings() == null ? "none"
                            : r.settings() + " (" + r.settingsCount() + " entries)").append('\n');
        }
        return sb.toString();
    }

    /** Diff of the recordings by id and state (names stay redacted). */
    private static String jfrDiff(final List<HeapGraph> dumps, final Map<String, Object> args) {
        // Recordings are keyed by id and state, so one recording whose state differs between dumps
        // appears as two rows. A null state becomes "state unknown".
        return HeapDiff.table("JFR recordings", "Recording (id, state)", dumps, HeapDiff.rows(dumps,
                JvmStateReader::jfrRecordings, r -> "Recording " + r.id() + ", "
                        + Objects.requireNonNullElse(r.state(), "state unknown"), null, r -> 1L), args, 0, Long::toString);
    }

    /**
     * Lists every agent unpaged, numbered from 1.
     */
    private static String agents(final HeapGraph g) {
        final List<JvmStateReader.Agent> agents = JvmStateReader.agents(g);
        final StringBuilder sb = new StringBuilder("## Java agents of ").append(g.key()).append("\n\n");
        if (agents.isEmpty()) {
            return sb.append("No -javaagent, -agentpath or -agentlib argument and no instrumentation instance in this dump.\n")
                    .toString();
        }
        sb.append("Agent name, path and options are redacted.\n\n| # | Type | Path | Options | Source |\n|---:|---|---|---|---|\n");
        int rank = 0;
        for (final JvmStateReader.Agent a : agents) {
            sb.append("| ").append(++rank).append(" | ").append(a.type()).append(" | ").append(ReportFormat.formatLabel(a.path()))
                    .append(" | ").append(ReportFormat.formatLabel(a.options())).append(" | ").append(a.source()).append(" |\n");
        }
        return sb.toString();
    }

    /** Diff of the agents per type and argument, matched by the raw argument, shown redacted. */
    private static String agentsDiff(final List<HeapGraph> dumps, final Map<String, Object> args) {
        // Agents are keyed by type plus the hash of the raw argument, so redacted agents still
        // match across dumps. Each is labelled by type and redacted path, and each agent counts 1.
        return HeapDiff.header("Java agents", dumps) + "Agent name, path and options are redacted; agents are matched "
                + "across the dumps by their JVM argument, never shown.\n\n" + HeapDiff.section("Agent (count)",
                dumps.size(), HeapDiff.rows(dumps, JvmStateReader::agents, a -> a.type() + '#' + a.rawHash(),
                        a -> a.type() + (a.path() == null ? "" : ": " + a.path()), a -> 1L), args, 0, Long::toString);
    }

    /** The rows of one page; limit 0 means all. */
    private static <T> List<T> page(final List<T> rows, final int offset, final int limit) {
        // The start is clamped to the list size, and the end is computed in long so a huge limit
        // cannot overflow int. For example, 250 rows at offset 100 and limit 100 yield rows
        // 100–199.
        final int from = Math.min(offset, rows.size());
        return rows.subList(from, limit == 0 ? rows.size() : (int) Math.min(rows.size(), (long) from + limit));
    }

    /** "Showing 1–100 of 250 entries; next page: offset=100." */
    private static String shown(final int total, final int offset, final int limit, final String what) {
        // n is the number of rows on this page, never negative. For example, total 250, offset 200
        // and limit 100 give n=50 and "Showing 201–250 of 250 entries.", while offset 300 gives
        // "Showing none of 250 entries.".
        final int n = Math.max(0, Math.min(total - offset, limit == 0 ? total : limit));
        // The next-page hint appears only when rows remain after this page. For example, offset 0
        // and limit 100 of 250 add "; next page: offset=100".
        final String next = offset + n < total ? "; next page: offset=" + (offset + n) : "";
        return (n == 0 ? "Showing none" : "Showing " + (offset + 1) + "–" + (offset + n)) + " of " + total + " " + what + next + ".";
    }
}
