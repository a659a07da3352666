/*
 * Holds every MCP tool registration the server advertises, built once as static final
 * McpSchema.Tool constants when the class is first initialized. Two private helpers give all tools
 * the same shape: objectSchema wraps a property map into a closed JSON object schema, and
 * toolAnnotations fixes every hint except read-only. Shared property fragments are declared above
 * the tools, because static initializers run in textual order and the fragments must already be
 * set when each tool's builder reads them. Only schemas, titles and descriptions live here. The
 * code that serves each call is not in this class, and the descriptions are the only link between
 * the two.
 */
package io.ixdatra.mcp;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Central catalog of every MCP tool's {@link McpSchema.Tool} registration: input schema, title,
 * annotations and description. Every tool definition lives exactly once, here.
 */
final class McpToolCatalog {

    /**
     * The private constructor blocks instantiation, and every member is static, so the class is
     * only a namespace of constants and helpers. All Tool constants are built by static
     * initializers. A single malformed fragment anywhere below therefore fails the whole class: a
     * null value or a duplicate key passed to Map.of throws during class initialization. That
     * failure surfaces as ExceptionInInitializerError on first access, and every tool in the
     * catalog becomes unavailable, not just the broken one. A copy-paste that repeats a property
     * name inside one Map.of call is enough to trigger this.
     */
    private McpToolCatalog() {}

    /**
     * Standard {@link McpSchema.ToolAnnotations} for every tool on this server: never destructive,
     * idempotent, and closed-world; only the read-only hint varies per tool.
     */
    private static McpSchema.ToolAnnotations toolAnnotations(boolean readOnly) {
        // Builds a fresh annotations record on each call, and each tool calls it inside its own
        // builder chain, so no instance is shared between tools. Only the second constructor
        // argument varies. It is false for the three heap-dump tools that change server state
        // (read, reconfigure_snapshot and close) and true for every other tool, including the
        // thread-dump and GC-log loaders. The first and last arguments stay null, so those
        // optional hints are left unset. The fixed FALSE, TRUE, FALSE trio carries the
        // non-destructive, idempotent, closed-world stance described above. Editing the trio here
        // changes it for every tool at once.
        return new McpSchema.ToolAnnotations(
                null,
                readOnly,
                Boolean.FALSE,
                Boolean.TRUE,
                Boolean.FALSE,
                null);
    }

    /** Standard object-schema helper: {@code type:object} + props + required + additionalProperties:false. */
    private static Map<String, Object> objectSchema(Map<String, Object> properties, List<String> required) {
        // A LinkedHashMap keeps the four top-level keys in insertion order: type, properties,
        // required, additionalProperties. The Map.of maps passed in as properties have an
        // iteration order the platform leaves unspecified, and it can vary from one JVM run to the
        // next, so argument order inside properties is never stable. Nothing in this class relies
        // on that order. The map is created fresh on every call and no other reference to it
        // exists before it is wrapped below. As a result, each tool gets its own outer schema map,
        // even when tools share the inner property fragments.
        var m = new LinkedHashMap<String, Object>();
        // Every tool's input is declared as a JSON object, the form MCP uses for tool arguments.
        // Tools with no arguments still get this shape. heap_dump__list_snapshots, for instance,
        // passes an empty properties map and an empty required list, so it advertises an object
        // that accepts no named arguments at all. The literal "object" is the only type value used
        // at this level; the nested fragments carry their own string, integer, number, boolean and
        // array types.
        m.put("type", "object");
        // The properties map is stored as passed, without copying. Every caller below passes a
        // Map.of or Map.ofEntries result, which cannot be modified, so the stored value cannot
        // change later. Each value is itself a schema fragment keyed by argument name. The shared
        // fragments (heapDumpPathSchema, heapDumpPathsSchema, includeUnchangedSchema and
        // diffRankSchema) are therefore the very same map instance under many tools. Changing one
        // of those fragments changes the wording and rules of every tool that includes it.
        m.put("properties", properties);
        // Lists the argument names a caller must supply. Most tools pass List.of(), so all their
        // arguments are optional and the defaults are described only in prose. Only the heap-dump
        // and thread-dump loaders, close, and the GC-log loader require filePath. Only the object
        // detail, object contents, GC root path and inbound-references tools require objectId. An
        // empty list is still written under the key rather than left out, so every schema carries
        // a required entry. Nothing here checks that each required name is also a key in
        // properties, so a renamed property must be renamed in both places.
        m.put("required", required);
        // Marks every schema as closed, so argument names outside the declared properties fall
        // outside the contract. A misspelled sortby on get_classes, for example, would not match
        // the declared sortBy. Whether such a call is rejected or silently ignored depends on
        // whoever validates arguments against the schema. This method only declares the rule.
        // Because the flag is set here for every tool, a new parameter is part of the contract
        // only once it is added to that tool's properties map.
        m.put("additionalProperties", Boolean.FALSE);
        // The unmodifiable view means the schema cannot change through the returned reference, and
        // any put on it throws UnsupportedOperationException. The backing LinkedHashMap never
        // escapes this method, so each schema is fixed once its Tool constant is built. The
        // schemas are shared static values read by whatever serializes the tool list, so they must
        // not be altered at runtime. The inner property maps were already immutable Map.of
        // results, which keeps the whole structure read-only all the way down.
        return Collections.unmodifiableMap(m);
    }

    /**
     * Standard {@code dominator_exclude_refs} schema fragment: a nullable, de-duplicated array of
     * {@code weak|soft|phantom|finalizer}. The {@code ["array","null"]} union is what lets a caller
     * pass {@code null} to {@code reconfigure_snapshot} as "keep the snapshot's current filter"
     * rather than "include all types" — {@code []} still means include-all on every tool.
     */
    private static Map<String, Object> referenceTypeFilterSchema(String description) {
        // Builds a new fragment on every call, so each caller can supply its own description while
        // the type rules stay identical. The type key holds the two-element list array and null,
        // which is JSON Schema's union form, so both null and an array validate. items limits each
        // element to the four reference kinds. uniqueItems makes ["weak","weak"] invalid while
        // ["weak","soft"] passes. Map.of rejects null values, so a null description would throw
        // during class initialization. Both heap_dump__read and heap_dump__reconfigure_snapshot
        // use this fragment, whereas heap_dump__get_gc_root_path spells out its own exclude_refs,
        // which is not nullable.
        return Map.of(
                "type", List.of("array", "null"),
                "items", Map.of("type", "string",
                        "enum", List.of("weak", "soft", "phantom", "finalizer")),
                "uniqueItems", Boolean.TRUE,
                "description", description);
    }

    // Shared schema fragments.
    private static final Map<String, Object> heapDumpPathSchema = Map.of(
                    "type", "string",
                    "description", "Which loaded heap dump this call targets, given as the path passed to "
                            + "heap_dump__read (see heap_dump__list_snapshots). Required when more than one dump is "
                            + "loaded; defaults to the only loaded dump otherwise.");
    /**
     * Plural snapshot selector shared by every tool that can run in diff mode. Passing none or one
     * entry queries a single dump. Two or more distinct entries switch to diff mode, so [a.hprof,
     * b.hprof] compares a with b. The array declares no uniqueItems and no minItems, so [a.hprof,
     * a.hprof] and [] both pass the schema itself. The duplicate rejection the text promises is
     * left to whatever handles the call. Like the other shared fragments, this field must stay
     * above the Tool constants, since static initializers read fields in textual order.
     */
    private static final Map<String, Object> heapDumpPathsSchema = Map.of(
                    "type", "array",
                    "items", Map.of("type", "string"),
                    "description", "Which loaded heap dump(s) this call targets, each a path passed to "
                            + "heap_dump__read (see heap_dump__list_snapshots). Omit to use the default "
                            + "(most-recently-loaded) snapshot, or pass one entry to query a specific dump. "
                            + "Passing two or more distinct entries selects diff mode (delta columns across "
                            + "the named dumps); the same dump listed twice is rejected (diffing a dump "
                            + "against itself is meaningless).");
    /**
     * Shared boolean flag for the diff-capable tools. It matters only when filePaths selects diff
     * mode, and it defaults to false, so a diff lists only rows that changed between snapshots.
     * heap_dump__get_classes declares its own includeUnchanged, worded in terms of instance
     * counts, instead of reusing this fragment. The system property, environment and module tools
     * take this flag without diffRank. Their diffs can show or hide unchanged rows but offer no
     * choice of ranking statistic. Reusing one immutable instance keeps the wording identical
     * wherever the fragment appears.
     */
    private static final Map<String, Object> includeUnchangedSchema = Map.of(
                    "type", "boolean",
                    "description", "Diff mode only. Include rows that are unchanged across the snapshots. "
                            + "Default false (unchanged rows are hidden).");
    /**
     * The shared {@code diffRank} knob for diff mode: which statistic of the per-snapshot count
     * series to rank by.
     */
    private static final Map<String, Object> diffRankSchema = Map.of(
                    "type", "string",
                    "enum", List.of("value", "delta", "churn"),
                    "description", "Diff mode only (ignored for a single dump). Which statistic of the "
                            + "per-snapshot count series to rank by: 'value' = the latest dump's count "
                            + "(largest now), 'delta' = signed first-to-last change (biggest growth; the "
                            + "default), 'churn' = absolute first-to-last change (biggest movers, growth "
                            + "or shrinkage).");

    // Full Tool definitions.
    static final McpSchema.Tool heapDumpReadTool = McpSchema.Tool.builder("heap_dump__read",
                    objectSchema(
                            Map.of(
                                    "filePath", Map.of("type", "string",
                                            "description", "Absolute path to the .hprof file (stdio mode), or path relative to the server root (HTTP mode)"),
                                    "jdk_version", Map.of("type", "integer",
                                            "description", "JDK major version (e.g. 11, 17, 21). Only the < 15 vs >= 15 boundary affects the field-layout algorithm (per-level alignment vs JDK-8237767 packing). Default: auto-detected from java.version in the heap; falls back to 15."),
                                    "compressed_oops", Map.of("type", "boolean",
                                            "description", "UseCompressedOops: ref fields = 4 bytes (true) or objIdSize (false). Default: true for 64-bit dumps"),
                                    "compressed_class_pointers", Map.of("type", "boolean",
                                            "description", "UseCompressedClassPointers: class pointer = 4 bytes (true) or objIdSize (false). Default: true for 64-bit dumps"),
                                    "compact_object_headers", Map.of("type", "boolean",
                                            "description", "UseCompactObjectHeaders (JDK 24+): class pointer embedded in mark word, header shrinks by 4 bytes. Default: false"),
                                    // Mirrors heap_dump__reconfigure_snapshot's dominator_exclude_refs.
                                    "dominator_exclude_refs", referenceTypeFilterSchema(
                                            "Reference types to exclude from the dominator tree and retained-size "
                                            + "computation. Omit or pass [] to include all types (default, "
                                            + "matches MAT)."),
                                    "mapping_path", Map.of("type", "string",
                                            "description", "Optional path to a ProGuard/R8 mapping.txt file. When provided, class and field names are permanently deobfuscated in a single pass before any query. Can only be applied once per loaded snapshot. If the mapping file cannot be read or parsed, the dump still loads without deobfuscation and the response says how to retry via heap_dump__reconfigure_snapshot.")),
                            List.of("filePath")))
                    .title("Load heap dump")
                    .annotations(toolAnnotations(false))
                    .description("Load a Java heap dump file (.hprof) for analysis. This must be called before any other "
                            + "heap_dump tool. Multi-member gzip dumps (.hprof.gz as written by "
                            + "'jcmd GC.heap_dump -gz=N' on JDK 15+, or jmap on JDK 16+) are accepted with no "
                            + "decompression to disk; the first parse includes one streaming decompression pass to "
                            + "map the block layout, which is cached for reopens. Single-member gzip (command-line "
                            + "'gzip', or jhsdb's gz output) is not read directly; the error says to decompress it "
                            + "first (the decompressed .hprof always works) or re-dump via jcmd as multi-block "
                            + "gzip. Parses the heap dump, builds the object graph, and computes "
                            + "dominator tree and retained sizes. May take a few minutes for large dumps (10+ GB). "
                            + "Optional layout parameters override the auto-detected JVM settings used for shallow-size computation. "
                            + "The response is the baseline summary: a \"## Layout\" table (keys match the reconfigure_snapshot params), "
                            + "heap size, object/class/GC-root counts, detected JVM languages, GC algorithm and notable flags, container "
                            + "info, and JDK build. For G1/Shenandoah it also reports the region size and the humongous threshold "
                            + "(region/2). A cache-hit re-call with the same file returns the same summary without re-parsing. "
                            + "Only one dump is parsed at a time: a read issued while another load is in progress is rejected "
                            + "with a retry message (parsing is CPU- and memory-intensive). Multiple dumps can be held at once "
                            + "for diffing, but a load is refused when its projected off-heap cost plus the already-loaded "
                            + "dumps would exceed the off-heap budget (default min(32 GB, 50% of physical RAM)); the error "
                            + "lists the loaded snapshots so you can heap_dump__close one. Override or disable the budget "
                            + "with -Dio.ixdatra.offHeapBudgetBytes=<bytes> (0 disables the gate).")
                    .build();

    /**
     * State-changing tool that recomputes sizes and dominators for a dump that is already loaded,
     * so it is annotated as not read-only, like read and close. Unlike read, nothing is required:
     * every layout field is optional, and omitting one keeps the current value. filePath follows
     * the single-dump selector. It adds two settings read does not expose, legacy_field_layout and
     * array_base_offset. The latter is described as header plus 4, so a 12-byte header gives 16.
     * dominator_exclude_refs shares the nullable fragment with read, but here null keeps the
     * current filter while [] includes every reference type.
     */
    static final McpSchema.Tool heapDumpReconfigureTool = McpSchema.Tool.builder("heap_dump__reconfigure_snapshot",
                    objectSchema(
                            Map.of(
                                    "jdk_version", Map.of(
                                            "type", "integer",
                                            "description", "JDK major version (e.g. 11, 17, 21). Only the < 15 vs >= 15 boundary affects the field-layout algorithm (per-level alignment vs JDK-8237767 packing)."),
                                    "compressed_oops", Map.of(
                                            "type", "boolean",
                                            "description", "UseCompressedOops: ref fields = 4 bytes (true) or objIdSize (false)"),
                                    "compressed_class_pointers", Map.of(
                                            "type", "boolean",
                                            "description", "UseCompressedClassPointers: class pointer = 4 bytes (true) or objIdSize (false)"),
                                    "compact_object_headers", Map.of(
                                            "type", "boolean",
                                            "description", "UseCompactObjectHeaders (JDK 24+): class pointer embedded in mark word, header shrinks by 4 bytes"),
                                    "legacy_field_layout", Map.of(
                                            "type", "boolean",
                                            "description", "Force the pre-JDK-15 per-level field-packing allocator instead "
                                            + "of JDK-8237767 cross-level packing. Omit to keep the current (auto-detected) "
                                            + "value, which is pinned true for Azul Zing/C4 and when "
                                            + "-XX:-UseEmptySlotsInSupers/-UseNewFieldLayout is present."),
                                    "array_base_offset", Map.of(
                                            "type", "integer",
                                            "description", "Bytes from an array object's start to its first element "
                                            + "(array header + 4-byte length). Omit to keep the current (auto-detected) "
                                            + "value: object_header_size + 4 on HotSpot, or the decoupled Zing/C4 base "
                                            + "(16 with an 8-byte instance header)."),
                                    "dominator_exclude_refs", referenceTypeFilterSchema(
                                            "Reference types to exclude from the dominator tree and retained-size "
                                            + "computation. Omit (or pass null) to keep the snapshot's current "
                                            + "filter unchanged; pass [] to include all types (matches MAT). "
                                            + "Changing it triggers a full dominator re-analysis."),
                                    "mapping_path", Map.of(
                                            "type", "string",
                                            "description", "Optional path to a ProGuard/R8 mapping.txt file. When provided, class and field names are permanently deobfuscated in a single pass. Can only be applied once; reload the heap dump to change it."),
                                    "filePath", heapDumpPathSchema),
                            List.of()))
                    .title("Reconfigure snapshot layout/filter")
                    .annotations(toolAnnotations(false))
                    .description("Change JVM layout settings, the dominator-tree reference filter, or apply a "
                            + "ProGuard/R8 mapping, and reanalyze without re-reading the heap dump file. Updates "
                            + "shallow sizes, retained sizes, and the dominator tree. Useful when the auto-detected "
                            + "settings are wrong (e.g. uncompressed OOPs, compact object headers, a specific JDK "
                            + "version) or when you want to see retained sizes with weak/soft/phantom references "
                            + "excluded. The response includes the updated baseline summary.")
                    .build();

    /** Registry introspection: every loaded dump and its estimated off-heap cost. */
    static final McpSchema.Tool heapDumpListSnapshotsTool = McpSchema.Tool.builder("heap_dump__list_snapshots",
                    objectSchema(Map.of(), List.of()))
                    .title("List loaded heap dumps")
                    .annotations(toolAnnotations(true))
                    .description("List every heap dump currently held in the registry, one row per snapshot: "
                            + "filePath (the registry key heap_dump__close accepts), file size, estimated "
                            + "off-heap RAM cost, load time, JVM layout label, and dominator reference filter. "
                            + "The query tools always act on the default (most-recently-loaded) snapshot, marked "
                            + "with `*`; to switch which dump they target, call heap_dump__read on another loaded "
                            + "file (a fast registry hit that re-marks it as default). This is RAM introspection "
                            + "only: you do not need it to call other tools, but use it to decide which snapshot "
                            + "to free with heap_dump__close when memory is tight. Estimated off-heap is a rough "
                            + "multiple of file size, not a measurement; mmap pages are reclaimable and are not "
                            + "counted toward the budget.")
                    .build();

    /** Free one snapshot's off-heap pool; the only way to reclaim that RAM short of a restart. */
    static final McpSchema.Tool heapDumpCloseTool = McpSchema.Tool.builder("heap_dump__close",
                    objectSchema(
                            Map.of("filePath", Map.of("type", "string",
                                    "description", "Registry key of the snapshot to close: an absolute "
                                            + "path (stdio mode) or a path relative to the server root (HTTP "
                                            + "mode), as shown by heap_dump__list_snapshots.")),
                            List.of("filePath")))
                    .title("Close a loaded heap dump")
                    .annotations(toolAnnotations(false))
                    .description("Free the off-heap memory of one loaded heap dump. This is the only way to "
                            + "reclaim that RAM short of restarting the server, so call it on an older snapshot "
                            + "before loading a new large dump when heap_dump__list_snapshots shows you are near "
                            + "the budget. filePath is resolved against the loaded snapshots (not the "
                            + "filesystem): the absolute registry key shown by heap_dump__list_snapshots, a "
                            + "relative path to the same file, or a unique basename all select the snapshot, so "
                            + "a deleted-but-loaded dump still closes by the key or basename "
                            + "heap_dump__list_snapshots shows. If the closed snapshot was the default, the "
                            + "most-recently-loaded survivor becomes the new default.")
                    .build();

    /**
     * Read-only counterpart of the summary that heap_dump__read returns. It takes only filePaths.
     * With one entry (or none) it re-renders a single dump's summary without another parse. With
     * two or more entries it renders a scalar diff, one column per dump plus a first-to-last
     * delta; for example, heap sizes of 2 GB then 3 GB give +1 GB. It takes neither
     * includeUnchanged nor diffRank, which fits a diff made of a fixed set of scalar rows rather
     * than a ranked list. Per the description, the Valhalla report appears only in single-dump
     * summaries of eight-byte-ID dumps.
     */
    static final McpSchema.Tool heapDumpSummaryTool = McpSchema.Tool.builder("heap_dump__get_summary",
                    objectSchema(
                            Map.of("filePaths", heapDumpPathsSchema),
                            List.of()))
                    .title("Heap dump summary")
                    .annotations(toolAnnotations(true))
                    .description("Return the baseline summary of an already-loaded heap dump without "
                            + "re-parsing: the same \"## Layout\" table and heap/object/class/GC-root counts, "
                            + "JVM languages, GC algorithm, container info, and JDK build that heap_dump__read "
                            + "emits. Use it to re-orient on a dump loaded earlier (or one picked with "
                            + "filePaths) without paying another parse. Passing filePaths with two or more "
                            + "entries renders a scalar diff: a per-snapshot column for heap size, live/total "
                            + "objects, classes, GC roots, and garbage, each with a first-to-last delta, plus "
                            + "JVM vendor/version rows and a mismatch warning when they differ across the "
                            + "snapshots. A single-dump summary of an eight-byte-ID dump also reports Valhalla "
                            + "flattening (the JEP 401 value-classes implementation; other Valhalla features "
                            + "are out of scope) whenever the dump is not plainly free of the pattern: "
                            + "Layout shows the detected HotSpot generated-ID convention (or an "
                            + "UNSUPPORTED_OR_AMBIGUOUS status with its reason), while Heap shows total, "
                            + "live, and garbage flattened-record subsets after successful corroboration. "
                            + "Four-byte-ID dumps predate the pattern and get no Valhalla report.")
                    .build();

    /**
     * The largest schema in the catalog, with thirteen properties. It uses Map.ofEntries because
     * Map.of has overloads for at most ten key-value pairs. It declares its own diffRank rather
     * than reusing diffRankSchema, because ranking applies to whichever series sortBy picks: count
     * for count and size, retained for retained and static_retained. Defaults depend on mode:
     * sortBy retained with limit 10 for one dump, count with 25 in diff mode. Rank numbers are
     * absolute, so offset 20 with limit 20 starts at #21. sortBy flattened, the flattening filter
     * and groupBy are all refused in diff mode.
     */
    static final McpSchema.Tool heapDumpClassesTool = McpSchema.Tool.builder("heap_dump__get_classes",
                    objectSchema(
                            Map.ofEntries(
                            Map.entry("sortBy", Map.of(
                                    "type", "string",
                                    "enum", List.of("count", "size", "retained", "static_retained", "flattened"),
                                    "description", "Sort by 'count' (instance count), 'size' (total shallow size), "
                                            + "'retained' (total retained size), 'static_retained' (retained size "
                                            + "attributable to the class object's static fields and singletons), "
                                            + "or 'flattened' (count of flattened value instances in the chosen "
                                            + "scope). Default: 'retained' in single mode, 'count' in diff mode. "
                                            + "sortBy='flattened' requires a dump whose Valhalla value-flattening status is "
                                            + "DETECTED_IMPLEMENTATION_HEURISTIC and is rejected in diff mode. In diff "
                                            + "mode sortBy selects the METRIC (count/size use the count series, "
                                            + "retained/static_retained use the retained series) and the separate "
                                            + "'diffRank' parameter selects the statistic over the per-snapshot series.")),
                            Map.entry("flattening", Map.of(
                                    "type", "string",
                                    "enum", List.of("any", "flattened"),
                                    "description", "Restrict rows by inferred Valhalla flattening: 'any' (default, "
                                            + "every class) or 'flattened' (only classes with at least one flattened "
                                            + "value in the chosen scope). With either this filter or sortBy='flattened', a "
                                            + "Flattened column is added whose count matches the row's scope "
                                            + "(live, garbage, or all). Flattening is inferred from HotSpot's "
                                            + "generated, unaligned HPROF IDs after the dump-level pattern is "
                                            + "corroborated; HPROF contains no direct physical-layout flag. "
                                            + "Requires a dump whose Valhalla flattening status is DETECTED_IMPLEMENTATION_HEURISTIC; on any "
                                            + "other dump the call is rejected, because unaligned HPROF ids there are ordinary ids "
                                            + "and the count would be fiction. Not supported in diff mode.")),
                            Map.entry("diffRank", Map.of(
                                    "type", "string",
                                    "enum", List.of("value", "delta", "churn"),
                                    "description", "Diff mode only (ignored for a single dump). Which statistic of the "
                                            + "sortBy metric's per-snapshot series to rank by: 'value' = the latest "
                                            + "dump's value (biggest footprint now, even if it barely changed), "
                                            + "'delta' = signed first-to-last change (biggest growers first; the "
                                            + "default), 'churn' = absolute first-to-last change (biggest movers, "
                                            + "growth or shrinkage). The chosen statistic is shown as a column. "
                                            + "Series statistics (swing/max/mean/variance/slope) are planned; see "
                                            + "docs/plans/implemented/DIFF_STATISTICS_AND_SORTING.md.")),
                            Map.entry("limit", Map.of(
                                    "type", "integer",
                                    "maximum", 10000,
                                    "description", "Number of classes to return. Default: 10 (25 in diff mode)")),
                            Map.entry("offset", Map.of(
                                    "type", "integer",
                                    "maximum", 1_000_000,
                                    "description", "Number of results to skip for pagination (default 0)")),
                            Map.entry("scope", Map.of(
                                    "type", "string",
                                    "description", "Which objects to include: 'live' (default, reachable objects only), "
                                            + "'garbage' (unreachable objects not yet collected), or 'all' (both). "
                                            + "Omit for the default. Diff mode is live-only.",
                                    "enum", List.of("live", "garbage", "all"))),
                            Map.entry("excludeFiller", Map.of(
                                    "type", "boolean",
                                    "description", "Exclude JVM heap-parsability filler objects "
                                            + "(jdk.vm.internal.Filler*, jdk.internal.vm.Filler*). "
                                            + "Default: true when scope=garbage, false otherwise")),
                            Map.entry("className", Map.of(
                                    "type", "string",
                                    "description", "Class name substring to filter results, matched against both the "
                                            + "internal name (java/lang/String) and pretty name (java.lang.String). "
                                            + "For an exact match, pass useRegex=true with anchors, e.g. "
                                            + "\"^java\\.lang\\.String$\". If omitted, all classes are included.")),
                            Map.entry("useRegex", Map.of(
                                    "type", "boolean",
                                    "description", "If true, treat className as a RE2 regular expression matched "
                                            + "against both the internal and pretty names. Default false.")),
                            Map.entry("groupBy", Map.of(
                                    "type", "string",
                                    "description", "Group and aggregate results: 'package' groups by package name. "
                                            + "Omit for no grouping. Not supported in diff mode.",
                                    "enum", List.of("package"))),
                            Map.entry("filePaths", heapDumpPathsSchema),
                            Map.entry("normalizeGenerated", Map.of(
                                    "type", "boolean",
                                    "description", "Diff mode only. Fold the volatile parts of generated "
                                            + "class names (lambda/hidden-class addresses, CGLIB proxy tags) "
                                            + "so the same site lines up across dumps. Default true; pass "
                                            + "false to see individual sites.")),
                            Map.entry("includeUnchanged", Map.of(
                                    "type", "boolean",
                                    "description", "Diff mode only. Include classes whose instance count is "
                                            + "unchanged across the snapshots. Default false (unchanged rows "
                                            + "are hidden)."))
                    ),
                            List.of()))
                    .title("List classes by size/count/retained")
                    .annotations(toolAnnotations(true))
                    .description("List classes by instance count, shallow size, retained size, or static retained size. "
                            + "This is usually the FIRST diagnostic tool to call after heap_dump__read. "
                            + "Start with sortBy='retained' to find the biggest memory consumers. "
                            + "Look for application-specific classes (not java.* or jdk.*) with unexpectedly high counts or sizes — "
                            + "these are your primary suspects. Use className to filter to a specific class or package. "
                            + "Use groupBy='package' to aggregate by package name (grouped rows show only the package name). "
                            + "Follow up with heap_dump__get_instances on suspicious classes. "
                            + "Output format: a leading '#' column ranks each row in the chosen sort and survives "
                            + "pagination (page 2 with limit=20 starts at #21); each row renders as "
                            + "'<className> @ 0xHEX', where the hex id is the class OBJECT id, usable with "
                            + "heap_dump__get_object_detail to inspect static fields. The 'Static Retained' column "
                            + "is the portion of retained size attributable to the class object's static fields "
                            + "and the singletons they keep alive; '% Live' is retained size as a percentage of "
                            + "the total live heap. Sort by 'static_retained' to surface static-only leaks (e.g. "
                            + "ApplicationShutdownHooks) that have zero instances but high retention. On a dump whose "
                            + "Valhalla value-flattening status is DETECTED_IMPLEMENTATION_HEURISTIC "
                            + "(detection covers the JEP 401 value-classes implementation; other Valhalla features are out of scope), pass "
                            + "flattening='flattened' to keep only classes that have flattened value instances, "
                            + "or sortBy='flattened' to rank by that count; either option adds a Flattened "
                            + "column matching the row's scope, and the ordinary aligned population of a class "
                            + "is its instance count minus that column. Both options are rejected on any other "
                            + "dump and in diff mode. When only some of the diffed dumps have flattening "
                            + "detected, the diff header carries a note, because those dumps' instance "
                            + "counts include flattened value records.")
                    .build();

    /**
     * Single-dump lookup, so it takes heapDumpPathSchema rather than the plural diff selector. No
     * argument is required, yet the description needs className or objectId to choose a class. An
     * objectId that points at an ordinary instance resolves to that instance's class. className is
     * a substring match by default and a find() regex with useRegex. A plain "String" can
     * therefore match several classes and return a disambiguation list, while an anchored regex
     * picks exactly one. subclassMode defaults to direct. recursive stops at subclassDepthLimit
     * (default 4), and maxSubclasses (default 50) caps the entries in every mode.
     */
    static final McpSchema.Tool heapDumpClassHierarchyTool = McpSchema.Tool.builder("heap_dump__get_class_hierarchy",
                    objectSchema(
                            Map.of(
                                "className", Map.of("type", "string",
                                    "description", "Substring matched against both internal and pretty class names. "
                                        + "If multiple classes match, a disambiguation list is returned. "
                                        + "For an exact match, pass useRegex=true with anchors, e.g. "
                                        + "\"^java\\.lang\\.Object$\"."),
                                "useRegex", Map.of("type", "boolean",
                                    "description", "If true, className is a regex matched (via find()) against both the "
                                        + "internal name and the pretty name. Use anchors (^...$) for exact "
                                        + "match. Default: false (substring)."),
                                "objectId", Map.of("type", "string",
                                    "description", "HPROF object id (hex or decimal) of a java.lang.Class instance or any object. "
                                        + "If a Class object, shows hierarchy for the class it represents. "
                                        + "If a regular instance, shows hierarchy for its class."),
                                "subclassMode", Map.of("type", "string",
                                    "description", "How to show subclasses: 'none' (ancestors only), "
                                        + "'direct' (immediate subclasses only, default), or 'recursive' (full subclass tree, depth-limited).",
                                    "enum", List.of("none", "direct", "recursive")),
                                "subclassDepthLimit", Map.of("type", "integer",
                                    "description", "Maximum recursion depth when subclassMode=recursive. Default: 4"),
                                "maxSubclasses", Map.of("type", "integer",
                                    "description", "Maximum number of subclass entries to return. Default: 50"),
                                "filePath", heapDumpPathSchema),
                            List.of()))
                    .title("Show class hierarchy")
                    .annotations(toolAnnotations(true))
                    .description("Show the class hierarchy for a given class: its super-chain (root → self) and its "
                        + "subclasses. Accepts a class name (substring match), a Class object id, or any "
                        + "instance id (automatically dereferenced to its class). Useful for disambiguating "
                        + "leaks where the histogram shows an abstract base class — use subclassMode=direct to "
                        + "see which concrete subclasses hold the memory, or subclassMode=recursive for the "
                        + "full extends-tree. Each entry shows instance count, shallow size, and retained size, "
                        + "and renders as '<className> @ 0xHEX' with the class object id, ready for drill-downs "
                        + "(heap_dump__get_instances, heap_dump__get_object_detail, or another get_class_hierarchy call by objectId).")
                    .build();

    /**
     * Paging here applies to each root-type group separately rather than to the whole list. With
     * limit 50 and offset 50, every group shows its own entries 51 to 100. limit defaults to 50,
     * and 0 shows every entry. The type enum names the nine groups in lowercase. Choosing one
     * restricts the output to that group, and the description says this also holds in diff mode.
     * This schema carries all three shared diff fragments alongside limit, offset and type, six
     * Map.of pairs in total. An object rooted in two ways appears once under each of the two
     * groups.
     */
    static final McpSchema.Tool heapDumpGcRootsTool = McpSchema.Tool.builder("heap_dump__get_gc_roots",
                    objectSchema(
                            Map.of(
                            "limit", Map.of("type", "integer",
                                "maximum", 10000,
                                "description", "Max entries to show per root-type group (default 50, 0 = all)."),
                            "offset", Map.of("type", "integer",
                                "maximum", 1_000_000,
                                "description", "Number of entries to skip per group for pagination (default 0)."),
                            "type", Map.of("type", "string",
                                "description", "Restrict to one root-type group. Omit to see all groups. Also applies in diff mode.",
                                "enum", List.of(
                                    "jni_global",
                                    "jni_local",
                                    "java_frame",
                                    "native_stack",
                                    "sticky_class",
                                    "thread_block",
                                    "monitor_used",
                                    "thread_obj",
                                    "unknown")),
                            "filePaths", heapDumpPathsSchema,
                            "includeUnchanged", includeUnchangedSchema,
                            "diffRank", diffRankSchema),
                            List.of()))
                    .title("List GC roots")
                    .annotations(toolAnnotations(true))
                    .description("List all GC roots grouped by root type: sticky_class (system classes), jni_global, jni_local, "
                            + "java_frame and thread_block (thread-stack locals), native_stack, monitor_used, thread_obj, and unknown. "
                            + "One entry per (root type, object), so an object rooted several ways appears once under each type. "
                            + "Shows objectId (hex), class name, shallow size, and retained size. "
                            + "Useful for understanding what top-level references keep objects alive. "
                            + "For tracing why a specific object is retained, use heap_dump__get_gc_root_path instead. "
                            + "Use type to restrict to one root-type group; use limit/offset to page through large categories. "
                            + "java.lang.Class entries are qualified with the underlying class name. "
                            + "This lists distinct rooted objects per type; the heap_dump__read summary's "
                            + "\"GC roots (records)\" is the raw HPROF root-record count, which is higher "
                            + "(it includes duplicate root records, roots to objects absent from the dump, "
                            + "and one record per thread-stack frame slot).")
                    .build();

    /**
     * sortBy is retained by default or name. summary switches to one row per thread with no stack
     * frames. frame_limit defaults to 0, meaning unlimited, and is ignored when summary is true.
     * Unlike limit and offset it declares no maximum; frame_limit 5 on a thread with 40 frames
     * renders 5. The description says the server switches to summary mode by itself when the full
     * output would exceed the inline cap. A caller may therefore get summary rows even with
     * summary false. Diff mode comes from the three shared fragments.
     */
    static final McpSchema.Tool heapDumpThreadsTool = McpSchema.Tool.builder("heap_dump__get_threads",
                    objectSchema(
                            Map.of("sortBy", Map.of("type", "string",
                                "enum", List.of("retained", "name"),
                                "description", "Sort order: \"retained\" (default) or \"name\""),
                            "limit", Map.of("type", "integer",
                                "maximum", 10000,
                                "description", "Max number of threads to return (default 50)"),
                            "offset", Map.of("type", "integer",
                                "maximum", 1_000_000,
                                "description", "Number of threads to skip for pagination (default 0)"),
                            "summary", Map.of("type", "boolean",
                                "description", "If true, emit a compact one-row-per-thread table without stack frames (default false)"),
                            "frame_limit", Map.of("type", "integer",
        "description", "Per-thread cap on stack frames rendered (default 0 = unlimited). Ignored when summary=true."),
                            "filePaths", heapDumpPathsSchema,
                            "includeUnchanged", includeUnchangedSchema,
                            "diffRank", diffRankSchema),
                            List.of()))
                    .title("List threads (heap dump)")
                    .annotations(toolAnnotations(true))
                    .description("List all threads captured in the heap dump with names, type (platform vs virtual), "
                            + "retained size, and stack trace at dump time. Sorted by retained size by default — "
                            + "threads at the top are holding the largest subgraphs. Each row also reports thread "
                            + "State (RUNNABLE/WAITING/TIMED_WAITING/BLOCKED), daemon flag, and priority when the "
                            + "dump records them (recovered from Thread$FieldHolder on JDK 19+ dumps), and "
                            + "retained size as a '% Live' percentage of the total live heap. "
                            + "Use sortBy=\"name\" for alphabetical ordering. Pass summary=true for a compact "
                            + "one-row-per-thread table without stacks. Pass frame_limit=N to cap each rendered "
                            + "stack at N frames. When the full response would exceed the inline cap, the server "
                            + "auto-switches to summary mode.")
                    .build();

    /**
     * Returns a sorted key=value table. limit defaults to 100 and 0 means all, and the description
     * states that limit and offset also page diff output. The tool takes filePaths and
     * includeUnchanged but not diffRank. A diff can show or hide keys whose value stayed the same,
     * but the rows are not ranked by a chosen statistic. Its four Map.of pairs match the
     * environment tool below one for one. Keep the two in step when adding a parameter, since they
     * share no helper beyond the common fragments.
     */
    static final McpSchema.Tool heapDumpSystemPropertiesTool = McpSchema.Tool.builder("heap_dump__get_system_properties",
                    objectSchema(
                            Map.of("limit", Map.of("type", "integer",
                                    "maximum", 10000,
                                    "description", "Max entries to show (default 100, 0 = all)."),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of entries to skip (default 0)."),
                                    "filePaths", heapDumpPathsSchema,
                                    "includeUnchanged", includeUnchangedSchema),
                            List.of()))
                    .title("Get JVM system properties")
                    .annotations(toolAnnotations(true))
                    .description("Get JVM system properties from the loaded heap dump, extracted from "
                            + "java.lang.System.props. Returns a sorted key=value table. "
                            + "Use limit/offset to page through large sets (they also apply to diff mode).")
                    .build();

    /**
     * Same four parameters as the system-properties tool; only the title and description differ.
     * The source is the environment state held by ProcessEnvironment rather than System.props.
     * Paging follows the same pattern: 100 entries per page by default, 0 for everything, offset
     * 0, and offsets up to 1,000,000. Diff mode again has filePaths and includeUnchanged without
     * diffRank. This schema only controls paging and snapshot selection. Whatever filtering or
     * masking of values happens is applied outside this catalog.
     */
    static final McpSchema.Tool heapDumpSystemEnvironmentTool = McpSchema.Tool.builder("heap_dump__get_system_environment",
                    objectSchema(
                            Map.of("limit", Map.of("type", "integer",
                                    "maximum", 10000,
                                    "description", "Max entries to show (default 100, 0 = all)."),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of entries to skip (default 0)."),
                                    "filePaths", heapDumpPathsSchema,
                                    "includeUnchanged", includeUnchangedSchema),
                            List.of()))
                    .title("Get OS environment variables")
                    .annotations(toolAnnotations(true))
                    .description("Get OS environment variables from the loaded heap dump, extracted from "
                            + "java.lang.ProcessEnvironment. Returns a sorted key=value table. "
                            + "Use limit/offset to page through large sets (they also apply to diff mode).")
                    .build();

    /**
     * The description gives two paging rules. limit and offset page only the regular-file section,
     * and stdio entries are always shown. The possibly-leaked section lists its first limit rows
     * whatever the offset. With limit 200 and offset 200, regular files 201 to 400 appear while
     * the leaked section still shows its first 200; passing limit 0 shows every leaked row.
     * summary replaces individual rows with counts per path prefix, for many handles. All three
     * diff fragments are present, so open-file counts can be compared and ranked across dumps.
     */
    static final McpSchema.Tool heapDumpOpenFilesTool = McpSchema.Tool.builder("heap_dump__get_open_files",
                    objectSchema(
                            Map.of("limit", Map.of("type", "integer",
                                    "maximum", 10000,
                                    "description", "Max regular file entries to show (default 200, 0 = all). Stdio always shown."),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of regular file entries to skip for pagination (default 0)."),
                                    "summary", Map.of("type", "boolean",
                                            "description", "If true, show counts grouped by path prefix instead of individual rows."),
                                    "filePaths", heapDumpPathsSchema,
                                    "includeUnchanged", includeUnchangedSchema,
                                    "diffRank", diffRankSchema),
                            List.of()))
                    .title("List open file handles")
                    .annotations(toolAnnotations(true))
                    .description("List open file handles found in the heap dump. "
                            + "Shows the FileDescriptor object id, native fd number, file path (where available on JDK 11+), "
                            + "access mode (READ/WRITE/APPEND/READ_WRITE), and the accessor objects that hold "
                            + "each file descriptor, each shown as '<class> @ 0x<objectId>' so you can navigate "
                            + "to the wrapper stream/channel. Entries with no accessor may indicate a leaked file descriptor. "
                            + "High file handle counts can cause 'too many open files' errors. "
                            + "Look for: same file opened many times, temp files not closed, or fd count near OS limits. "
                            + "Use summary=true to get path-prefix counts instead of individual rows when there are many handles. "
                            + "Pagination: limit/offset page the Regular Files section; the Possibly Leaked "
                            + "section shows its first limit rows regardless of offset (pass limit=0 for all).")
                    .build();

    /**
     * Reports native allocations held by buffer and memory-segment objects, sorted by capacity
     * descending. A rank column keeps its numbering across pages, so offset 50 starts at #51.
     * limit defaults to 50, and 0 returns every allocation. There is no sort or filter parameter;
     * the order is always by capacity. The schema takes all three diff fragments. In diff mode the
     * default diffRank of delta lists the largest growth between the first and last dump first,
     * for example 10 MB in one dump and 70 MB in the last gives +60 MB.
     */
    static final McpSchema.Tool heapDumpOffHeapMemoryTool = McpSchema.Tool.builder("heap_dump__get_off_heap_memory",
                    objectSchema(
                            Map.of("limit", Map.of("type", "integer",
                                    "maximum", 10000,
                                    "description", "Maximum number of entries to return (default 50, 0 = all)"),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of entries to skip for pagination (default 0)"),
                                    "filePaths", heapDumpPathsSchema,
                                    "includeUnchanged", includeUnchangedSchema,
                                    "diffRank", diffRankSchema),
                            List.of()))
                    .title("Report off-heap memory")
                    .annotations(toolAnnotations(true))
                    .description("Report off-heap memory allocations (DirectByteBuffer, NativeMemorySegmentImpl, "
                            + "MappedMemorySegmentImpl) found in the heap dump. "
                            + "Shows capacity in bytes per allocation and totals by category, sorted by "
                            + "capacity descending; a leading '#' column ranks each allocation and survives "
                            + "pagination. "
                            + "Useful for diagnosing native memory growth in NIO/Netty/Foreign Memory API "
                            + "applications. Use when RSS grows but heap usage is stable.")
                    .build();

    /**
     * Sockets are paged per section, like GC roots per group. With limit 100 and offset 100, each
     * section shows its entries 101 to 200. The description lists DNS settings, the debug port and
     * HTTP client libraries alongside sockets. The schema exposes only paging and the shared diff
     * fragments, so there is no way to request one section alone. HTTP client rows carry a class
     * object id rather than an instance id, since they report only that a library is present.
     * Socket rows carry the instance id for navigation.
     */
    static final McpSchema.Tool heapDumpNetworkConnectionsTool = McpSchema.Tool.builder("heap_dump__get_network_connections",
                    objectSchema(
                            Map.of("limit", Map.of("type", "integer",
                                    "maximum", 10000,
                                    "description", "Max socket entries to show per section (default 100, 0 = all)."),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of socket entries to skip per section (default 0)."),
                                    "filePaths", heapDumpPathsSchema,
                                    "includeUnchanged", includeUnchangedSchema,
                                    "diffRank", diffRankSchema),
                            List.of()))
                    .title("List network connections")
                    .annotations(toolAnnotations(true))
                    .description("Detect network sockets (TCP/UDP listening ports and active connections), "
                            + "DNS nameserver configuration, Java debug port (JDWP), and "
                            + "HTTP client libraries (presence only, each shown as '<class> @ 0x<classObjectId>' "
                            + "for navigation) "
                            + "found in the loaded heap dump. Each socket row also includes its instance "
                            + "object id and class. High connection counts may indicate pool exhaustion or "
                            + "connection leaks. Use limit/offset to page through large connection lists.")
                    .build();

    /**
     * domain is a prefix match and objectName an exact canonical name. The description says both
     * also narrow diff output. attribute selects one attribute by name, and map attributes are
     * then shown untruncated. objectName is matched before redaction, so a caller can still select
     * an MBean by exact name even though names appear redacted in responses. summary gives one row
     * per MBean without values. The server may also fall back to it when the output is too large.
     * Seven Map.of pairs, all optional, including every diff fragment.
     */
    static final McpSchema.Tool heapDumpJmxMbeansTool = McpSchema.Tool.builder("heap_dump__get_jmx_mbeans",
                    objectSchema(
                            Map.of("domain", Map.of("type", "string",
                                    "description", "Optional JMX domain prefix filter (e.g. 'java.lang'). Also applies in diff mode."),
                                    "objectName", Map.of("type", "string",
                                            "description", "Optional exact canonical MBean name "
                                                    + "(e.g. 'example:service=MyCounter,type=METRIC'). Also applies in diff mode."),
                                    "attribute", Map.of("type", "string",
                                            "description", "Optional attribute name to retrieve (map attributes show all entries untruncated, e.g. 'perAppTotals')"),
                                    "summary", Map.of("type", "boolean",
                                            "description", "If true, emit a compact one-row-per-MBean table (objectName, resourceClass, attribute count) without attribute values (default false)"),
                                    "filePaths", heapDumpPathsSchema,
                                    "includeUnchanged", includeUnchangedSchema,
                                    "diffRank", diffRankSchema),
                            List.of()))
                    .title("List JMX MBeans")
                    .annotations(toolAnnotations(true))
                    .description("List all JMX MBeans registered in this heap dump with their readable attribute values "
                            + "(primitives, Strings, AtomicLong/AtomicInteger). "
                            + "Only standard JDK wrapper types (StandardMBeanSupport, MXBeanSupport) have attribute "
                            + "values populated; other wrapper types show name only. "
                            + "The resource class is shown as '<class> @ 0x<addr>', where the address is the "
                            + "resource/implementation instance whose fields are the listed attributes "
                            + "(navigate to it with heap_dump__get_object_detail). "
                            + "Use the domain filter to narrow results (e.g. 'jboss.example', 'java.lang'). "
                            + "Use objectName to select a single MBean by its exact canonical name. "
                            + "Use attribute to retrieve a specific attribute by name (map attributes show "
                            + "all entries without truncation). "
                            + "Pass summary=true for a compact one-row-per-MBean table without attribute values. "
                            + "When the full response would exceed the inline cap, the server auto-switches to "
                            + "summary mode. "
                            + "Redaction: MBean object names, map-entry keys in attribute names, "
                            + "and non-numeric attribute values are redacted; plain attribute names and "
                            + "resource class names are metadata and shown. The objectName filter matches "
                            + "before redaction, so exact-name lookup still works.")
                    .build();

    /**
     * excludeJdk defaults to true, so the builtin loaders are dropped unless false is passed.
     * className is matched against the dotted pretty name after slashes become dots, so
     * "com/example/MyLoader" and "com.example.MyLoader" select the same rows. loaderName is
     * matched against the loader's name field, which is empty or absent for unnamed loaders, so
     * any non-empty loaderName leaves those out. All three filters also apply in diff mode. Eight
     * Map.of pairs with the diff fragments. The footer reconciles against the load summary, which
     * counts only loaders that defined a class.
     */
    static final McpSchema.Tool heapDumpClassLoadersTool = McpSchema.Tool.builder("heap_dump__get_class_loaders",
                    objectSchema(
                            Map.of("limit", Map.of("type", "integer",
                                    "maximum", 10000,
                                    "description", "Max entries to show (default 100, 0 = all)."),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of entries to skip (default 0)."),
                                    "excludeJdk", Map.of("type", "boolean",
                                            "description", "If true (default), filter out JDK builtin loaders "
                                                    + "(AppClassLoader, PlatformClassLoader, BootClassLoader, "
                                                    + "BuiltinClassLoader, and sun.misc.Launcher$App/ExtClassLoader "
                                                    + "on JDK 8). Pass false to include them. Also applies in diff mode."),
                                    "className", Map.of("type", "string",
                                            "description", "Substring matched against the loader's pretty class name "
                                                    + "(e.g. \"com.example.MyLoader\"). Slashes are normalized to "
                                                    + "dots so internal-form input works too. Also applies in diff mode."),
                                    "loaderName", Map.of("type", "string",
                                            "description", "Substring matched against the loader's name field "
                                                    + "(JDK 9+). Empty/absent when the loader has no name. "
                                                    + "Also applies in diff mode."),
                                    "filePaths", heapDumpPathsSchema,
                                    "includeUnchanged", includeUnchangedSchema,
                                    "diffRank", diffRankSchema),
                            List.of()))
                    .title("List class loaders")
                    .annotations(toolAnnotations(true))
                    .description("List class loaders found in the heap dump with their JAR/URL paths (from "
                            + "URLClassPath). Multiple instances of the same classloader type may indicate a "
                            + "classloader leak. Use together with heap_dump__get_duplicate_classes and "
                            + "heap_dump__get_modules. By default, JDK builtin loaders (AppClassLoader, "
                            + "PlatformClassLoader, BootClassLoader, the BuiltinClassLoader parent, and "
                            + "sun.misc.Launcher$App/ExtClassLoader on JDK 8) are filtered out since they are "
                            + "1:1 in a healthy JVM and bury the leak signal. Pass excludeJdk=false to include "
                            + "them. Use className to narrow to a specific loader subclass and loaderName to "
                            + "narrow to a specific named loader (JDK 9+). Use limit/offset to page through "
                            + "large lists. The footer reconciles the listed count against the heap_dump__read "
                            + "summary's 'Class loaders' number, which counts only loaders that defined at "
                            + "least one class.")
                    .build();

    /**
     * Takes paging plus filePaths and includeUnchanged but no diffRank, like the property and
     * environment tools. An empty result is expected on JDK 8 and earlier dumps, which have no
     * module system, so empty output there is not an error. The Provides column counts only
     * module-info directives. Classpath service providers appear only through the service-loader
     * tool below, which is why each description points at the other. The detail section expands
     * providers only for modules on the current page, so paging changes which expansions appear.
     */
    static final McpSchema.Tool heapDumpModulesTool = McpSchema.Tool.builder("heap_dump__get_modules",
                    objectSchema(
                            Map.of("limit", Map.of("type", "integer",
                                    "maximum", 10000,
                                    "description", "Max entries to show (default 100, 0 = all)."),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of entries to skip (default 0)."),
                                    "filePaths", heapDumpPathsSchema,
                                    "includeUnchanged", includeUnchangedSchema),
                            List.of()))
                    .title("List JPMS modules")
                    .annotations(toolAnnotations(true))
                    .description("List java.lang.Module instances found in the heap dump with the Module "
                            + "instance object id, name, version (from ModuleDescriptor.rawVersionString), "
                            + "main class, the defining classloader's object id, and a count of the "
                            + "module's ServiceLoader bindings. The 'Provides' column counts the "
                            + "'provides <service> with <impl>...' directives declared in the module's "
                            + "module-info (ModuleDescriptor.provides); a detail section below the table "
                            + "expands each one as 'service -> provider impl class names' for every "
                            + "module on the current page that declares services. This shows which "
                            + "service providers are registered on the module path (java.sql.Driver, "
                            + "java.nio.file.spi.FileSystemProvider, application SPIs, etc.). It does not "
                            + "cover classpath (META-INF/services) providers, which are not recorded in a "
                            + "ModuleDescriptor. JDK platform modules (java.base, java.logging, etc.) are "
                            + "always present in Java 9+ dumps; user-defined modules appear when the "
                            + "application runs as a named module. Returns empty on JDK 8 and earlier, "
                            + "where the module system (JPMS) does not exist; that is expected, not a "
                            + "failure. Use together with heap_dump__get_class_loaders. Use limit/offset "
                            + "to page through large lists.")
                    .build();

    /**
     * Runtime view of loaded services, complementing the static module view above. It takes the
     * three diff fragments plus paging, with a default of 100 and 0 for all. A loader that was
     * created but never iterated shows zero providers. A zero count therefore does not mean the
     * service has no implementations. An empty result means nothing used ServiceLoader before the
     * dump. The entries are written here in a different order from other tools, but Map.of keeps
     * no order, so the advertised property order is unspecified either way.
     */
    static final McpSchema.Tool heapDumpServiceLoadersTool = McpSchema.Tool.builder("heap_dump__get_service_loaders",
                    objectSchema(
                            Map.of(
                            "filePaths", heapDumpPathsSchema,
                            "includeUnchanged", includeUnchangedSchema,
                            "diffRank", diffRankSchema,
                            "limit", Map.of("type", "integer",
                                    "maximum", 10000,
                                    "description", "Max entries to show (default 100, 0 = all)."),
                            "offset", Map.of("type", "integer",
                                    "maximum", 1_000_000,
                                    "description", "Number of entries to skip (default 0).")),
                            List.of()))
                    .title("List ServiceLoader instances")
                    .annotations(toolAnnotations(true))
                    .description("List live java.util.ServiceLoader instances found in the heap, with the "
                            + "service type each loads, its ServiceLoader instance object id, the "
                            + "defining classloader's object id, and a count of the providers it has "
                            + "discovered. A detail section below the table expands each loader as "
                            + "'service -> provider class [instance object id]', marking whether each "
                            + "provider was actually instantiated (constructed) or merely discovered. "
                            + "This is the runtime, resolved view of "
                            + "the JDK ServiceLoader mechanism and, unlike heap_dump__get_modules "
                            + "(which reports the static module-info 'provides' directives), it also "
                            + "covers classpath (META-INF/services) providers. It only shows services "
                            + "the application actually loaded through ServiceLoader by the time of the "
                            + "dump: a loader that was created but never iterated shows no providers. "
                            + "Returns empty when nothing used ServiceLoader. Use together with "
                            + "heap_dump__get_modules and heap_dump__get_class_loaders. Use "
                            + "limit/offset to page through large lists.")
                    .build();

    /**
     * Groups class definitions by name and keeps only the groups defined by more than one loader.
     * Two loaders each defining com.example.Foo give one group with definition count 2, plus the
     * instance counts and sizes summed over both definitions. limit counts groups, not classes,
     * with default 100 and 0 for all, and offset skips whole groups. Full diff support comes from
     * the shared fragments. There is no filter parameter, so narrowing is done by paging alone.
     * The description pairs this tool with the class-loader listing for chasing the loaders behind
     * each group.
     */
    static final McpSchema.Tool heapDumpDuplicateClassesTool = McpSchema.Tool.builder("heap_dump__get_duplicate_classes",
                    objectSchema(
                            Map.of("limit", Map.of("type", "integer",
                                    "maximum", 10000,
                                    "description", "Max duplicate class groups to return (default 100, 0 = all)."),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of groups to skip for pagination (default 0)."),
                                    "filePaths", heapDumpPathsSchema,
                                    "includeUnchanged", includeUnchangedSchema,
                                    "diffRank", diffRankSchema),
                            List.of()))
                    .title("Find duplicate classes")
                    .annotations(toolAnnotations(true))
                    .description("Find classes loaded by more than one ClassLoader, grouped by class name. "
                            + "Returns definition count, total instance count, shallow size, and retained size "
                            + "per group. Duplicate classes waste memory and can cause ClassCastException. "
                            + "Use together with heap_dump__get_class_loaders.")
                    .build();

    /**
     * sortBy chooses wasted (the default), instances or bytes. wasted ranks by bytes reclaimable
     * through deduplication, so for three identical strings each backed by its own 100-byte array,
     * the two extra copies give 200 wasted bytes. The total in the header covers all groups
     * regardless of paging. limit defaults to 20, and 0 returns all groups. includeUnreachable is
     * refused once filePaths holds two or more entries, since diff mode compares live totals only.
     * Only filePaths is shared; there is no includeUnchanged or diffRank, and string content is
     * never shown.
     */
    static final McpSchema.Tool heapDumpDuplicateStringsTool = McpSchema.Tool.builder("heap_dump__get_duplicate_strings",
                    objectSchema(
                            Map.of("sortBy", Map.of("type", "string",
                                    "enum", List.of("wasted", "instances", "bytes"),
                                    "description", "Sort by 'wasted' (default, bytes reclaimable via dedup), "
                                            + "'instances' (most-duplicated strings), or 'bytes' (total array footprint)."),
                                    "limit", Map.of("type", "integer",
                                            "maximum", 10000,
                                            "description", "Max groups to return (default 20, 0 = all)."),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of groups to skip for pagination (default 0)."),
                                    "includeUnreachable", Map.of("type", "boolean",
                                            "description", "If true, include objects with no GC root "
                                                    + "(floating garbage not yet collected). Default false. "
                                                    + "Not supported in diff mode (two or more filePaths), "
                                                    + "which compares live-only totals."),
                                    "filePaths", heapDumpPathsSchema),
                            List.of()))
                    .title("Find duplicate strings")
                    .annotations(toolAnnotations(true))
                    .description("Find java.lang.String instances with identical content backed by separate byte[] or char[] "
                            + "arrays — deduplication candidates. Use sortBy='wasted' (default) to prioritise strings "
                            + "whose extra copies waste the most memory, 'instances' to find the most-duplicated "
                            + "strings, or 'bytes' for largest total footprint. "
                            + "String content is withheld (security). "
                            + "Hash=0 means hashCode() was never called on those strings. "
                            + "The total deduplication potential shown in the header is always across ALL groups, "
                            + "regardless of pagination. "
                            + "Unreachable (floating-garbage) strings are excluded by default; pass includeUnreachable=true to include them. "
                            + "In diff mode (two or more filePaths) the tool compares live-only "
                            + "wasted-byte totals across dumps and includeUnreachable is not "
                            + "supported (passing it returns an error).")
                    .build();

    /**
     * The required objectId accepts bare hex, 0x-prefixed hex, or 0x<hex>@<label>. The label picks
     * a dump only when filePath is absent, so an explicit filePath always wins. offset and limit
     * page outbound references, and limit's maximum here is 200 rather than the usual 10000,
     * matching the stated default of 20 and cap of 200. A 500-element Object[] needs offsets 0,
     * 200 and 400 at limit 200 to show every reference. Strings and string builders come back as a
     * redacted shape summary with no field list. Arrays and collections are paged by the contents
     * tool below.
     */
    static final McpSchema.Tool heapDumpObjectDetailTool = McpSchema.Tool.builder("heap_dump__get_object_detail",
                    objectSchema(
                    Map.of(
                    "objectId", Map.of("type", "string",
                        "description", "Object ID in hex (with or without 0x prefix). Also accepts "
                                + "the 0x<hex>@<label> form emitted when multiple dumps are loaded; "
                                + "the label selects the source dump when filePath is omitted "
                                + "(an explicit filePath wins)."),
                    "filePath", heapDumpPathSchema,
                    "offset", Map.of("type", "integer",
                "maximum", 1_000_000,
        "description", "Number of outbound references to skip (default 0)"),
                    "limit", Map.of("type", "integer",
                "maximum", 200,
        "description", "Maximum outbound references to return (default 20, max 200)")),
                    List.of("objectId")))
                    .title("Inspect object detail")
                    .annotations(toolAnnotations(true))
                    .description("Get detailed information about a single heap object by its hex object ID. "
                            + "Shows class name, object type (instance/array/class_object), shallow and "
                            + "retained sizes, and field names/types/values. For well-known types (String, "
                            + "StringBuilder, StringBuffer, char[], byte[], int[], Object[], etc.) a \"Value:\" "
                            + "line is prepended with a decoded/rendered summary. String and StringBuilder "
                            + "field references are inlined (truncated at 200 chars). Each object-field row "
                            + "renders its value's class in the Type column as '<className> @ 0xHEX' — "
                            + "that hex id is the CLASS object id (distinct from the instance id in the "
                            + "Value column), so you can drill into the class directly. Class objects also "
                            + "show static fields. The response ends with a \"Context:\" block: "
                            + "terminal GC root and hop count, immediate dominator (class + retained size), "
                            + "and inbound reference counts by type — use it to pick the next drill-down tool "
                            + "without an extra round-trip. On a String, StringBuilder, or StringBuffer the "
                            + "content is redacted to a shape summary "
                            + "'(String, length=N, backing=byte[], format=<label>)' with no field list (expected "
                            + "behavior, not a failure; see the redaction section of the server instructions). "
                            + "Use heap_dump__get_object_contents to paginate array or collection entries. "
                            + "The offset and limit parameters paginate outbound references "
                            + "(default 20, max 200); use them when the response shows "
                            + "\"… N more refs\". "
                            + "When the recognized 64-bit HotSpot Valhalla value-flattening pattern "
                            + "(the JEP 401 value-classes implementation) is auto-detected (see Layout in "
                            + "heap_dump__get_summary) and this object is an instance with an unaligned HPROF id, a "
                            + "'Valhalla:' line is added flagging it as a flattened value.")
                    .build();

    /**
     * Shares the detail tool's objectId and filePath rules and its 200 maximum on limit. Instead
     * of outbound references, it pages the entries of a recognized container. For an ArrayList of
     * 45 elements, offset 20 with limit 20 returns the 21st through 40th entries. Only types with
     * a built-in renderer are handled; any other object gets a message pointing to the detail
     * tool. String content and byte, char and short arrays are redacted to shape summaries, which
     * the description marks as expected. Maps render as key to value pairs and sequences as
     * indexed entries.
     */
    static final McpSchema.Tool heapDumpObjectContentsTool = McpSchema.Tool.builder("heap_dump__get_object_contents",
                    objectSchema(
                            Map.of("objectId", Map.of("type", "string",
                                    "description", "Object ID in hex (with or without 0x prefix). Also "
                                            + "accepts the 0x<hex>@<label> form emitted when multiple dumps "
                                            + "are loaded; the label selects the source dump when filePath "
                                            + "is omitted (an explicit filePath wins)."),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of entries to skip (default 0)"),
                                    "limit", Map.of("type", "integer",
                                            "maximum", 200,
                                            "description", "Maximum entries to return (default 20, max 200)"),
                                    "filePath", heapDumpPathSchema),
                            List.of("objectId")))
                    .title("Read object contents")
                    .annotations(toolAnnotations(true))
                    .description("Returns the paginated contents of any object that has a built-in renderer. "
                            + "Java: String, StringBuilder/StringBuffer, all primitive arrays (char[], byte[], int[], long[], etc.), "
                            + "Object[], ArrayList, LinkedList, ArrayDeque, Vector, HashMap, LinkedHashMap, ConcurrentHashMap, "
                            + "Hashtable, TreeMap, HashSet, LinkedHashSet, TreeSet, IdentityHashMap, WeakHashMap, Properties, "
                            + "Collections.Unmodifiable/Synchronized wrappers, and JDK 11+ ImmutableCollections. "
                            + "Scala 2.13: immutable List (cons cells/Nil), Map1-4, Set1-4, Tuple2-22, Some/None, Left/Right, "
                            + "mutable ArrayBuffer/ListBuffer/StringBuilder — but NOT immutable.HashMap/HashSet above 4 entries "
                            + "(CHAMP trie) or Vector; inspect their internal nodes with heap_dump__get_object_detail. "
                            + "Kotlin: Pair, Triple, EmptyList/Set/Map, ListBuilder/MapBuilder/SetBuilder. "
                            + "Groovy: GStringImpl (interleaved literal parts and value refs). "
                            + "For maps, shows key → value pairs. For sequences, shows indexed entries. "
                            + "String and boxed-primitive elements are rendered inline; String content is withheld "
                            + "and replaced by a shape summary with a closed-vocabulary format=<label> hint, and "
                            + "byte[]/char[]/short[] content renders as '(REDACTED — primitive content)' "
                            + "(expected behavior, not a failure; see the redaction section of the server instructions). "
                            + "For unrecognized types, returns a message directing you to "
                            + "heap_dump__get_object_detail instead.")
                    .build();

    static final McpSchema.Tool heapDumpInstancesTool = McpSchema.Tool.builder("heap_dump__get_instances",
                    objectSchema(
                            Map.of("className", Map.of("type", "string",
                                    "description", "Class name substring to match against both the internal name "
                                            + "(java/lang/String) and pretty name (java.lang.String), e.g. "
                                            + "'MethodType' or 'java.util.HashMap'. For an exact match, pass "
                                            + "useRegex=true with anchors, e.g. "
                                            + "\"^java\\.util\\.HashMap$\". Optional — when omitted, "
                                            + "returns the top instances across all classes (heap-wide top-N)."),
                                    "limit", Map.of("type", "integer",
                                            "maximum", 10000,
                                            "description", "Maximum number of instances to return (default 10)"),
                                    "offset", Map.of("type", "integer",
                                            "maximum", 1_000_000,
                                            "description", "Number of results to skip for pagination (default 0)"),
                                    "includeUnreachable", Map.of("type", "boolean",
                                            "description", "If true, include objects with no GC root "
                                                    + "(floating garbage not yet collected). Default false. "
                                                    + "Use to investigate objects that appear in the heap but "
                                                    + "have no retention path."),
                                    "filters", Map.of("type", "array",
                                            "description", "Optional filters (AND'd). Each entry: "
                                                    + "{field, op, value}. String ops: eq, neq, "
                                                    + "contains, startsWith, endsWith, matches (regex). "
                                                    + "Numeric ops: eq, neq, gt, gte, lt, lte (supports float/double). "
                                                    + "Null checks: isNull, notNull. For java.lang.String instances, "
                                                    + "use field='value' with string ops to match the string content. "
                                                    + "Pseudo-fields starting with '@' address per-object "
                                                    + "metrics rather than declared Java fields: '@shallow' (object's "
                                                    + "shallow byte size, long), '@retained' (object's retained byte "
                                                    + "size, long; requires retained-size analysis), and '@flattened' "
                                                    + "(boolean: is this object a flattened Valhalla value record; "
                                                    + "accepts true/false or 1/0, and requires a dump whose "
                                                    + "value-flattening status is DETECTED_IMPLEMENTATION_HEURISTIC, otherwise the call is rejected). "
                                                    + "Pseudo-fields accept numeric ops only. "
                                                    + "E.g. {field:'@shallow', op:'gte', value:2097152} "
                                                    + "finds objects >= 2 MiB — useful for locating G1/Shenandoah "
                                                    + "humongous objects (use the threshold reported in the "
                                                    + "heap_dump__read response summary). "
                                                    + "Two-segment paths '<refField>.<tail>' do a single "
                                                    + "dereference hop. Tail forms: '@length' reads the element "
                                                    + "count of the referenced primitive- or Object-array; "
                                                    + "any other tail is looked up as a named int or long "
                                                    + "instance field on the referenced object's class (e.g. "
                                                    + "'.size', '.modCount', '.hash'). Numeric ops only. "
                                                    + "Examples: 'elementData.@length' (ArrayList backing "
                                                    + "capacity), 'table.@length' (HashMap bucket count), "
                                                    + "'value.hash' (cached String hash of a name field). "
                                                    + "Unknown '@'-prefixed tails raise an error; a "
                                                    + "misspelled real-field tail silently matches nothing "
                                                    + "(HPROF doesn't preserve the static type of "
                                                    + "<refField>, so pre-flight validation is impossible).",
                                            "items", Map.of("type", "object")),
                                    "includeSubclasses", Map.of("type", "boolean",
                                            "description", "If true, include all subclasses in the search "
                                                    + "(follows extends chain only — HPROF does not record "
                                                    + "interface implementations). "
                                                    + "E.g. className='java.util.AbstractList' finds ArrayList, LinkedList, etc. "
                                                    + "Default false."),
                                    "useRegex", Map.of("type", "boolean",
                                            "description", "If true, treat className as a RE2 regular expression "
                                                    + "(linear-time, no lookaheads/lookbehinds, immune to "
                                                    + "ReDoS) matched (via find()) against both the internal "
                                                    + "slash-separated name and the pretty dot-separated name, "
                                                    + "e.g. '.*Cache$' or 'com/example/(Foo|Bar)'. Use "
                                                    + "anchors (^...$) for exact match. "
                                                    + "Default false (faster substring match)."),
                                    "sortBy", Map.of("type", "string",
                                            "enum", List.of("retained", "shallow", "random"),
                                            "description", "Sort order: 'retained' (default) sorts by retained "
                                                    + "size descending; 'shallow' sorts by shallow size descending; "
                                                    + "'random' returns a uniform random sample (offset is ignored "
                                                    + "for random)."),
                                    "fields", Map.of("type", "array",
                                            "items", Map.of("type", "string"),
                                            "description", "Optional list of declared field names to project. "
                                                    + "When set, the response is a compact one-row-per-instance table "
                                                    + "(columns: #, Object ID, Class, Shallow, Retained, then one "
                                                    + "column per requested field) instead of the verbose per-instance "
                                                    + "block — like an OQL SELECT, in one call rather than a "
                                                    + "get_object_detail per instance. Pass [\"*\"] for all declared "
                                                    + "fields. Values reuse get_object_detail's formatting and redaction "
                                                    + "(Strings truncated at 200 chars). A field absent on a given "
                                                    + "instance's class renders '-' (substring/subclass matching can "
                                                    + "mix classes). Plain declared field names only; the pseudo-fields "
                                                    + "@shallow/@retained (already shown as the Shallow/Retained "
                                                    + "columns) and dotted paths accepted by 'filters' are not supported "
                                                    + "here."),
                                    "filePath", heapDumpPathSchema),
                            List.of()))
                    .title("Find class instances")
                    .annotations(toolAnnotations(true))
                    .description("Find instances by class name (substring match), or omit className to get the "
                            + "top instances heap-wide. Shows field values and outbound references for each instance. "
                            + "String field values are inlined and truncated at 200 chars for display — "
                            + "retained/shallow sizes are unaffected. "
                            + "Use to drill into classes identified by heap_dump__get_classes. "
                            + "Look for: collections with high entry counts (unbounded growth), large byte[]/char[] "
                            + "fields (excessive buffering), or many instances with identical structure (possible leak). "
                            + "Supports optional filters on field values (numeric, string, regex, null checks). "
                            + "Use includeSubclasses=true to find all subclass instances "
                            + "(follows extends chain only; HPROF does not record interface implementations). "
                            + "On a dump whose Valhalla value-flattening status is "
                            + "DETECTED_IMPLEMENTATION_HEURISTIC (detection covers the JEP 401 "
                            + "value-classes implementation; other Valhalla features are out of scope), add "
                            + "the filter {field:'@flattened', op:'eq', value:true} to list only "
                            + "flattened value instances (value:false lists only ordinary aligned "
                            + "ones); it composes with className, scope, other filters, sorting, "
                            + "and pagination. "
                            + "E.g. className='java.util.AbstractList' finds ArrayList, LinkedList, etc. "
                            + "Use sortBy='random' to get a representative sample instead of the "
                            + "largest instances. Pass fields=[...] (or [\"*\"]) to project "
                            + "specific declared fields as a compact one-row-per-instance table instead "
                            + "of the verbose block. When className is given, the response is prefixed "
                            + "with a 'Resolved classes: <name> @ 0xHEX, …' line listing every class the "
                            + "fragment matched; each hex id is that class object's id, usable with "
                            + "heap_dump__get_object_detail.")
                    .build();

    /**
     * Declares exclude_refs inline rather than through referenceTypeFilterSchema, and its defaults
     * run the other way. Omitting it skips weak, soft, phantom and finalizer edges, so only strong
     * references count, while [] follows every edge. Its type is plain array, not the nullable
     * union, so null is outside this schema. The four-value enum and uniqueItems match the
     * dominator filter. objectId is required and follows the hex-with-optional-label rule, with
     * filePath taking priority. Steps carried by no Java field render with bracketed labels such
     * as [class] or [index].
     */
    static final McpSchema.Tool heapDumpGcRootPathTool = McpSchema.Tool.builder("heap_dump__get_gc_root_path",
                    objectSchema(
                    Map.of(
                    "objectId", Map.of("type", "string",
                        "description", "Object ID in hex (with or without 0x prefix). Also accepts "
                                + "the 0x<hex>@<label> form emitted when multiple dumps are loaded; "
                                + "the label selects the source dump when filePath is omitted "
                                + "(an explicit filePath wins)."),
                    "exclude_refs", Map.of("type", "array",
                        "items", Map.of("type", "string",
                            "enum", List.of("weak", "soft", "phantom", "finalizer")),
                        "uniqueItems", Boolean.TRUE,
                        "description", "Reference types to skip while tracing the path. Omit "
                                + "(the default, matching MAT's path2gc) skips weak/soft/phantom/finalizer "
                                + "edges — i.e. only strong references count as retention. Pass [] to "
                                + "include all edges (useful when the strong-only path is empty and you "
                                + "want to see what soft reference is keeping the object alive)."),
                    "filePath", heapDumpPathSchema),
                    List.of("objectId")))
                    .title("Trace GC root path")
                    .annotations(toolAnnotations(true))
                    .description("Trace the shortest path from any GC root to a specific object. "
                            + "This is the \"why is this object alive?\" tool — it shows exactly "
                            + "which chain of references keeps the object from being garbage collected. "
                            + "Each step shows the object, the field name holding the next reference, "
                            + "and the edge type (strong/weak/soft). "
                            + "Use after heap_dump__get_instances or heap_dump__get_classes to understand retention. "
                            + "Synthetic edges (no Java field carries them) render with a bracketed label: "
                            + "[stack-local] (a Thread holds the object via a stack frame, JNI local, or "
                            + "thread-block root), [thread-root] (GC-root thread-object node → the Thread it "
                            + "represents), [gc-root] (any other GC-root category node → the object it roots), "
                            + "[class] (object → its class object), [classloader] (class → defining loader), "
                            + "[superclass] (class → superclass). Array-element edges render as [index] — "
                            + "the array slot carries no field name.")
                    .build();

    /**
     * The one object-navigation tool whose objectId is optional: omitting it returns the tree root
     * and its largest children, so required is empty. limit counts children, defaulting to 20 with
     * the usual 10000 maximum rather than the 200 of the detail tools. offset skips children,
     * which are ordered by retained size descending, so offset 20 continues after the twenty
     * biggest. It uses the single-dump selector, so there is no diff mode. Percentages are shares
     * of the live heap: a node retaining 512 MB of a 2 GB live heap shows 25%.
     */
    static final McpSchema.Tool heapDumpDominatorTreeNodeTool = McpSchema.Tool.builder("heap_dump__get_dominator_tree_node",
                    objectSchema(
                    Map.of(
                    "objectId", Map.of("type", "string",
                        "description", "Object ID in hex (omit for tree root). Also accepts "
                                + "the 0x<hex>@<label> form emitted when multiple dumps are loaded; "
                                + "the label selects the source dump when filePath is omitted "
                                + "(an explicit filePath wins)."),
                    "limit", Map.of("type", "integer",
                "maximum", 10000,
        "description", "Maximum number of children to return (default 20)"),
                    "offset", Map.of("type", "integer",
                "maximum", 1_000_000,
        "description", "Number of children to skip for pagination (default 0)"),
                    "filePath", heapDumpPathSchema),
                    List.of()))
                    .title("Navigate dominator tree")
                    .annotations(toolAnnotations(true))
                    .description("Navigate the dominator tree. If objectId is omitted, returns the tree root "
                            + "and its top children. If objectId is provided, returns that node's details "
                            + "and its children. The dominator tree shows ownership: a node's retained size "
                            + "is the memory that would be freed if that node were collected. "
                            + "Children are sorted by retained size descending; each node's retained size is "
                            + "also shown as a '% Live' percentage of the total live heap. "
                            + "Use to drill down from the biggest retainers.")
                    .build();

    /**
     * Requires objectId and pages the direct referrers, sorted by retained size descending, with a
     * default of 20 and the 10000 maximum. Synthetic GC root nodes are left out. An object held
     * only by a root can therefore list no referrers while still being live, and
     * heap_dump__get_gc_root_path shows that link instead. The edge type column tells strong
     * holders from weak or soft ones. Id, label and filePath rules match the other object tools.
     * Only direct referrers are listed; following a chain further means calling again with a
     * referrer's id.
     */
    static final McpSchema.Tool heapDumpInboundReferencesTool = McpSchema.Tool.builder("heap_dump__get_inbound_references",
                    objectSchema(
                    Map.of(
                    "objectId", Map.of("type", "string",
                        "description", "Object ID in hex (with or without 0x prefix). Also accepts "
                                + "the 0x<hex>@<label> form emitted when multiple dumps are loaded; "
                                + "the label selects the source dump when filePath is omitted "
                                + "(an explicit filePath wins)."),
                    "limit", Map.of("type", "integer",
                "maximum", 10000,
        "description", "Maximum number of referrers to return (default 20)"),
                    "offset", Map.of("type", "integer",
                "maximum", 1_000_000,
        "description", "Number of referrers to skip for pagination (default 0)"),
                    "filePath", heapDumpPathSchema),
                    List.of("objectId")))
                    .title("List inbound references")
                    .annotations(toolAnnotations(true))
                    .description("List objects that directly reference a given object, sorted by retained size "
                            + "descending. Shows the referencing object's ID, class, field name, edge type "
                            + "(strong/weak/soft), shallow and retained sizes. "
                            + "Use to understand who holds a reference to a suspect object. "
                            + "Synthetic GC root nodes are excluded.")
                    .build();

    /**
     * Takes only the three diff fragments, with no paging or filters, so one call returns every
     * recording. An empty result is normal when the JDK has no JFR. Redaction is partial. The
     * recording name becomes a placeholder that keeps the name String's object id. Event settings
     * shrink to an entry count while the map id stays visible. State appears only when it matches
     * a known value, so an unrecognized state is withheld rather than echoed. The Object line
     * points at the recording instance, not its name, for navigation.
     */
    static final McpSchema.Tool heapDumpJfrRecordingsTool = McpSchema.Tool.builder("heap_dump__get_jfr_recordings",
                    objectSchema(
                            Map.of(
                            "filePaths", heapDumpPathsSchema,
                            "includeUnchanged", includeUnchangedSchema,
                            "diffRank", diffRankSchema),
                            List.of()))
                    .title("List JFR recordings")
                    .annotations(toolAnnotations(true))
                    .description("Returns all JFR (Java Flight Recorder) recordings found in the heap dump: "
                            + "recording name, state (RUNNING/STOPPED/etc.), disk/exit settings, size and duration limits, "
                            + "and the event settings. The Object line is the "
                            + "jdk.jfr.internal.PlatformRecording instance itself (not the name String); the "
                            + "Settings line shows the settings map as '<class> @ 0x<addr>' (navigate with "
                            + "heap_dump__get_object_contents). "
                            + "Returns empty if JFR is not present on this JDK. "
                            + "Redaction: the recording name is redacted to (String, REDACTED) @ 0x<addr> "
                            + "(the name String's object id is preserved so you can navigate to it), event "
                            + "settings collapse to an entry count (the settings map id stays visible), and "
                            + "the state is shown only when it matches a known RecordingState value.")
                    .build();

    /**
     * Same parameters as the JFR tool: only the diff fragments. Entries are parsed from
     * -javaagent:, -agentpath: and -agentlib: arguments. When no VM arguments are recorded, the
     * tool falls back to the instrumentation instance, and the Source column shows which object
     * each entry came from. Name, path and options are redacted, matching the load summary. Type
     * and Source are shown because the server derives them rather than copying them from the dump.
     * With no matching arguments and no instrumentation instance, the result is empty.
     */
    static final McpSchema.Tool heapDumpJavaAgentsTool = McpSchema.Tool.builder("heap_dump__get_java_agents",
                    objectSchema(
                            Map.of(
                            "filePaths", heapDumpPathsSchema,
                            "includeUnchanged", includeUnchangedSchema,
                            "diffRank", diffRankSchema),
                            List.of()))
                    .title("List Java agents")
                    .annotations(toolAnnotations(true))
                    .description("Returns all Java and native agents attached at JVM startup, parsed from "
                            + "-javaagent:, -agentpath:, and -agentlib: JVM arguments. "
                            + "Each entry includes the agent type, path, options, and a Source column with "
                            + "the heap object the entry was derived from as '<class> @ 0x<addr>' (the "
                            + "JVM-arg String, or the sun.instrument.InstrumentationImpl instance for the "
                            + "fallback) so you can navigate to it. "
                            + "Also detects instrumentation via sun.instrument.InstrumentationImpl when vmArgs "
                            + "are absent. "
                            + "Redaction: agent name, path, and options are redacted (the same vmArg strings "
                            + "redacted in the heap_dump__read summary); the type and Source columns are "
                            + "server-derived and shown.")
                    .build();

    /**
     * Separate from the heap-dump tools. It requires filePath, takes no snapshot selector, and is
     * annotated read-only even though it loads a file, unlike heap_dump__read. Calling it again
     * with the same path refreshes the summary. The size cap defaults to 256 MB and can be changed
     * by a system property, where 0 removes the cap. Both the text and JSON formats are accepted.
     * The listing tool below takes no path, so it works on the thread dump loaded here. The
     * summary's clusters are meant to guide the filters used there.
     */
    static final McpSchema.Tool threadDumpReadTool = McpSchema.Tool.builder("thread_dump__read",
                    objectSchema(
                            Map.of("filePath", Map.of("type", "string",
                                    "description", "Absolute path to the thread dump file (stdio mode), or path relative to the server root (HTTP mode)")),
                            List.of("filePath")))
                    .title("Load thread dump")
                    .annotations(toolAnnotations(true))
                    .description("Load a Java thread dump file for analysis. Supports jstack/jcmd text format "
                            + "and the JEP 425 JSON format (jcmd Thread.dump_to_file -format=json). The JSON "
                            + "format scales to millions of virtual threads (Loom). The response includes the "
                            + "dump summary (thread count, state/container breakdown, runtime info, top "
                            + "stack-trace clusters); follow up with thread_dump__list_threads to drill in. "
                            + "Re-call with the same filePath to refresh the summary. "
                            + "Input must be a plain-text regular file; default size cap is 256 MB "
                            + "(-Dio.ixdatra.threadDump.maxFileBytes=<bytes> overrides, 0 disables).")
                    .build();

    /**
     * Both filters are case-insensitive substring matches, so a stateFilter of "wait" matches
     * WAITING and TIMED_WAITING. stateFilter has no effect on JSON dumps, which record no state,
     * and the container column appears only for JSON dumps. limit defaults to 50, and 0 means no
     * limit. offset skips matching threads, so filtering happens before paging: with 120 matches,
     * offset 100 returns the last 20. No filePath is accepted, so the tool lists the thread dump
     * most recently loaded by thread_dump__read.
     */
    static final McpSchema.Tool threadDumpListThreadsTool = McpSchema.Tool.builder("thread_dump__list_threads",
                    objectSchema(
                            Map.of("nameFilter",
                                            Map.of("type", "string",
                                                    "description", "Case-insensitive substring filter on thread name"),
                                    "stateFilter",
                                            Map.of("type", "string",
                                                    "description",
                                                    "Case-insensitive substring filter on thread state (e.g. RUNNABLE, WAITING, BLOCKED). No effect on JSON-format dumps which do not record state."),
                                    "limit",
                                            Map.of("type", "integer",
                                                    "maximum", 10000,
                                                    "description", "Max threads to return (default 50, 0 = no limit)"),
                                    "offset",
                                            Map.of("type", "integer",
                                                    "maximum", 1_000_000,
                                                    "description", "Skip first N matching threads (default 0)")),
                            List.of()))
                    .title("List threads (thread dump)")
                    .annotations(toolAnnotations(true))
                    .description("List threads from the loaded thread dump with optional filtering and pagination. "
                            + "Returns thread name, tid, state (text format only), virtual flag, container "
                            + "(JSON format only), and stack frames.")
                    .build();

    /**
     * findRotated defaults to true and pulls in sibling files that share the stem, parsed in
     * chronological order. gc.log, gc.log.0 and gc.log.1 thus become one timeline, and passing
     * false reads only the named file. With a configured path root, rotation scanning and
     * directory inputs are refused. It is annotated read-only, like the thread-dump loader. A
     * cache hit on the same filePath returns the report without reparsing. The per-file cap
     * defaults to 4 GB, with 0 removing it. The four drill-down tools below take no path and work
     * on the loaded log.
     */
    static final McpSchema.Tool gcLogReadTool = McpSchema.Tool.builder("gc_log__read",
                    objectSchema(
                            Map.of("filePath", Map.of("type", "string",
                                    "description", "Absolute path to the GC log file (stdio mode), or path relative to the server root (HTTP mode)"),
                                    "findRotated", Map.of("type", "boolean",
                                            "description", "When true (default), scan the same directory "
                                                    + "for rotated sibling files (gc.log.0, gc.log.1, "
                                                    + "gc.log.N.current, …) sharing the same stem and "
                                                    + "parse them in chronological order. Set false to "
                                                    + "parse only the file at filePath.")),
                            List.of("filePath")))
                    .title("Load GC log")
                    .annotations(toolAnnotations(true))
                    .description("Load a Java GC log file and return a full diagnostic report. "
                            + "Accepts plain text and gzipped (.gz) files. Auto-detects "
                            + "rotated log siblings (gc.log.0, gc.log.1, … gc.log.N.current) "
                            + "in the same directory and parses them in chronological "
                            + "order; the 'Files parsed' row shows what was consumed. "
                            + "When the server runs with a path root configured, "
                            + "findRotated and directory inputs are refused — pass "
                            + "findRotated=false and load each file individually. "
                            + "Detects unified (JDK 9+) and pre-unified (JDK 8) formats. "
                            + "Supports G1, Parallel, Serial, CMS, ZGC, and Shenandoah collectors, "
                            + "plus Azul Zing/Zing Prime C4 logs (auto-detected; basic metrics: "
                            + "GC cycles, STW pauses, safepoints, heap trend, allocation rate, "
                            + "and reclamation. Promotion, tenuring, metaspace, and per-phase "
                            + "breakdowns show stubs). A cache-hit re-call with the same "
                            + "filePath returns the report without re-parsing. "
                            + "Files must be plain text with a recognizable GC log header; default size cap "
                            + "is 4 GB per file (-Dio.ixdatra.gcLog.maxFileBytes=<bytes> overrides, 0 "
                            + "disables). "
                            + "The report opens with a '## TL;DR' of up to 5 red-flag bullets "
                            + "(heap growth, worst pause, humongous footprint in old gen, "
                            + "top non-GC safepoint, allocation rate spike) — each present only "
                            + "when its condition triggers, and the cue for which drill-down "
                            + "tool to call. Then: file info, GC summary (collector, throughput %, "
                            + "STW totals), pause percentiles by category, GC cause breakdown, "
                            + "heap trend, allocation/promotion rates, reclamation efficiency, "
                            + "concurrent phase stats, ZGC performance (ZGC only), G1 region stats "
                            + "(G1 only; 'regions live' rows are per-GC snapshots of humongous "
                            + "occupancy, not allocation deltas), heap sizing recommendation, "
                            + "sys vs user CPU time, safepoint stats, metaspace stats, "
                            + "sampled throughput, and G1 string dedup. "
                            + "Collector-specific sections are absent for other collectors; "
                            + "sections without data emit a one-line stub rather than failing.")
                    .build();

    /**
     * thresholdMs is a JSON number, so fractional values such as 12.5 are allowed. When it is
     * omitted, the description gives max(200, p99 × 2). A p99 of 150 ms gives 300 ms. A p99 of 60
     * ms gives 120, so the 200 ms floor wins. limit defaults to 20, and 0 means no limit, up to
     * the 10000 maximum. There is no filePath; the tool reads the GC log already loaded. Non-GC
     * safepoints are covered by the next tool.
     */
    static final McpSchema.Tool gcLogPauseOutliersTool = McpSchema.Tool.builder("gc_log__get_pause_outliers",
                    objectSchema(
                            Map.of("thresholdMs", Map.of("type", "number",
                                            "description", "Minimum pause duration to include (ms). Default: max(200, p99*2)"),
                                    "limit", Map.of("type", "integer",
                                            "maximum", 10000,
                                            "description", "Max events to return (default 20, 0 = no limit)")),
                            List.of()))
                    .title("GC pause outliers")
                    .annotations(toolAnnotations(true))
                    .description("Top-N STW pause events exceeding a duration threshold, with timestamp, "
                            + "category, GC cause, heap before/after, and sys/user CPU time (when available). "
                            + "Default threshold = max(200 ms, p99 × 2). Default limit = 20. "
                            + "Use to identify what caused the worst individual pauses.")
                    .build();

    /**
     * Same shape as the pause tool, with a lower floor: the default threshold is max(50, p99 × 2).
     * A p99 of 20 ms gives 40, so the 50 ms floor applies, while a p99 of 40 ms gives 80. GC
     * pauses are excluded, so the two outlier tools never list the same event. Each row carries
     * the trigger name, TTSP and timestamp. thresholdMs is a number, so fractional thresholds
     * work. limit defaults to 20, and 0 means no limit. The TL;DR of the GC-log report is the
     * described cue for calling it.
     */
    static final McpSchema.Tool gcLogSafepointOutliersTool = McpSchema.Tool.builder("gc_log__get_safepoint_outliers",
                    objectSchema(
                            Map.of("thresholdMs", Map.of("type", "number",
                                            "description", "Minimum stopped time to include (ms). Default: max(50, p99*2)"),
                                    "limit", Map.of("type", "integer",
                                            "maximum", 10000,
                                            "description", "Max events to return (default 20, 0 = no limit)")),
                            List.of()))
                    .title("Safepoint outliers")
                    .annotations(toolAnnotations(true))
                    .description("Top-N non-GC safepoint events (e.g. RevokeBias, ThreadDump, "
                            + "Deoptimize) exceeding a stopped-time threshold, with trigger "
                            + "name, TTSP, and timestamp. GC pauses are excluded — use "
                            + "gc_log__get_pause_outliers for those. "
                            + "Default threshold = max(50 ms, p99 × 2). Default limit = 20. "
                            + "Use when the TL;DR flags a costly non-GC safepoint trigger.")
                    .build();

    /**
     * minRegions is an integer, default 1, compared with the count of humongous regions live at
     * each GC. That count is a snapshot, not a delta. One large object alive across ten GCs
     * appears in ten rows, so adding rows together overstates allocation. G1 only; other
     * collectors get a stub. Unlike the other three drill-down tools, the threshold is a fixed
     * count and is not derived from a percentile. limit defaults to 20, and 0 means no limit.
     * Per-object sizes are not in GC logs, so the description points to heap dumps for those.
     */
    static final McpSchema.Tool gcLogHumongousEventsTool = McpSchema.Tool.builder("gc_log__get_humongous_events",
                    objectSchema(
                            Map.of("minRegions", Map.of("type", "integer",
                                            "description", "Minimum count of humongous regions live at the GC to include (snapshot, not per-pause delta; default 1)"),
                                    "limit", Map.of("type", "integer",
                                            "maximum", 10000,
                                            "description", "Max events to return (default 20, 0 = no limit)")),
                            List.of()))
                    .title("Humongous allocation events")
                    .annotations(toolAnnotations(true))
                    .description("Top-N G1 pause events ranked by the per-pause snapshot count of humongous "
                            + "regions live in old gen, with cause, timestamp, pause duration, and "
                            + "heap before/after. G1 only — returns a stub for other collectors. "
                            + "Default minRegions = 1. Default limit = 20. "
                            + "The count is a snapshot, not a per-pause allocation delta — one "
                            + "large object survives across many GCs and shows up in many rows "
                            + "until reclaimed, and per-object sizes are not in GC logs at all "
                            + "(load a heap dump for that). Use when the TL;DR flags humongous "
                            + "regions.")
                    .build();

    /**
     * Each interval is the window between two young GCs. minRateMbs defaults to max(500, p99 ×
     * 1.5). A p99 of 400 MB/s gives 600. A p99 of 200 MB/s gives 300, so the 500 floor applies. A
     * window allocating 900 MB in 1.5 s runs at 600 MB/s and would just meet the 600 threshold.
     * minRateMbs is a number, so fractional rates are accepted. limit defaults to 20, and 0 means
     * no limit. Rows report rate, bytes allocated, window timestamps and duration for the loaded
     * GC log.
     */
    static final McpSchema.Tool gcLogAllocationSpikesTool = McpSchema.Tool.builder("gc_log__get_allocation_spikes",
                    objectSchema(
                            Map.of("minRateMbs", Map.of("type", "number",
                                            "description", "Minimum allocation rate to include (MB/s). Default: max(500, p99*1.5)"),
                                    "limit", Map.of("type", "integer",
                                            "maximum", 10000,
                                            "description", "Max intervals to return (default 20, 0 = no limit)")),
                            List.of()))
                    .title("Allocation-rate spikes")
                    .annotations(toolAnnotations(true))
                    .description("Top-N allocation-rate intervals (inter-Young-GC windows) "
                            + "exceeding a rate threshold, with rate, bytes allocated, "
                            + "window timestamps, and duration. "
                            + "Default threshold = max(500 MB/s, p99 × 1.5). Default limit = 20. "
                            + "Use when the TL;DR flags a spikey or high allocation rate.")
                    .build();

}
