/*
 * Collects facts from GC log lines that arrive one at a time through receive: JVM init settings,
 * heap region size, final heap usage, stop phase timings, eden/from heap changes, tenuring
 * thresholds, per-generation stats and allocation stalls. receive routes each line by its
 * bracketed tag to a parsing step. Single values keep the first match and ignore later ones, while
 * lists and maps grow in arrival order. All state lives in the instance across calls, so one
 * instance gathers one stream of lines. Results are read afterwards through buildInitInfo and the
 * getters.
 */
package io.ixdatra.reader;

import com.kodewerk.gcsee.aggregator.EventSource;
import com.kodewerk.gcsee.jvm.Diary;
import com.kodewerk.gcsee.message.ChannelName;
import com.kodewerk.gcsee.message.DataSourceParser;
import com.kodewerk.gcsee.message.JVMEventChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GcLogParser implements DataSourceParser {

    /**
     * Captures the size number and a one-letter unit; because the unit can only be K, M or G, the
     * default branch of the unit switch is never reached.
     */
    private static final Pattern REGION_SIZE_PATTERN =
            Pattern.compile("Heap [Rr]egion [Ss]ize:\\s+(\\d+)([KMGkmg])");

    private static final Pattern VERSION_PATTERN =
            Pattern.compile("\\[gc,init\\].*Version:\\s+(.+?)\\s*$");
    private static final Pattern CPUS_PATTERN =
            Pattern.compile("\\[gc,init\\].*CPUs:\\s+(\\d+)\\s+total");
    private static final Pattern MEMORY_PATTERN =
            Pattern.compile("\\[gc,init\\].*Memory:\\s+(\\d+)([MmGg])");
    private static final Pattern LARGE_PAGES_PATTERN =
            Pattern.compile("\\[gc,init\\].*Large Page Support:\\s+(\\w+)");
    private static final Pattern NUMA_PATTERN =
            Pattern.compile("\\[gc,init\\].*NUMA Support:\\s+(\\w+)");
    private static final Pattern COMPRESSED_OOPS_PATTERN =
            Pattern.compile("\\[gc,init\\].*Compressed Oops:\\s+(.+?)\\s*$");
    private static final Pattern MIN_CAPACITY_PATTERN =
            Pattern.compile("\\[gc,init\\].*(?:Heap )?Min Capacity:\\s+(\\d+)([MmGgKk])");
    private static final Pattern INITIAL_CAPACITY_PATTERN =
            Pattern.compile("\\[gc,init\\].*(?:Heap )?Initial Capacity:\\s+(\\d+)([MmGgKk])");
    /**
     * Unlike its neighbours this pattern has no ".*", so "Max Capacity" (optionally preceded by
     * "Heap ") must follow the tag after whitespace only; lines with other text in between do not
     * match.
     */
    private static final Pattern MAX_CAPACITY_PATTERN =
            Pattern.compile("\\[gc,init\\]\\s+(?:Heap )?Max Capacity:\\s+(\\d+)([MmGgKk])");
    /**
     * The label must be preceded by whitespace, so it only matches when "Parallel Workers:" starts
     * as its own word.
     */
    private static final Pattern PARALLEL_WORKERS_PATTERN =
            Pattern.compile("\\[gc,init\\].*(?:^|\\s)Parallel Workers:\\s+(\\d+)");
    private static final Pattern CONCURRENT_WORKERS_PATTERN =
            Pattern.compile("\\[gc,init\\].*(?:^|\\s)Concurrent Workers:\\s+(\\d+)");
    /**
     * Group 1 is the first size in M; groups 2 and 3 are present only for the "N x K = T" form,
     * e.g. "16384M x 3 = 49152M" yields 16384, 3 and 49152.
     */
    private static final Pattern ADDRESS_SPACE_PATTERN =
            Pattern.compile("\\[gc,init\\].*Address Space Size:\\s+(\\d+)M(?:\\s+x\\s+(\\d+)\\s+=\\s+(\\d+)M)?");
    private static final Pattern ADDRESS_SPACE_TYPE_PATTERN =
            Pattern.compile("\\[gc,init\\].*Address Space Type:\\s+(.+?)\\s*$");
    private static final Pattern RESERVED_SPACE_PATTERN =
            Pattern.compile("\\[gc,init\\].*Reserved Space Size:\\s+(\\d+)([MmGgKk])");
    private static final Pattern RESERVED_SPACE_TYPE_PATTERN =
            Pattern.compile("\\[gc,init\\].*Reserved Space Type:\\s+(.+?)\\s*$");

    private static final Pattern ALLOCATION_STALL_PATTERN =
            Pattern.compile("\\[gc[^\\]]*\\]\\s+Allocation Stall \\((.+?)\\)\\s+([\\d.]+)ms");

    /**
     * Group 2 is the generation marker with its colon ("y:" or "o:" in either case) and group 4
     * says whether the threshold was computed or set.
     */
    private static final Pattern TENURING_PATTERN =
            Pattern.compile("\\[gc,reloc\\s*\\] GC\\((\\d+)\\) ([yYoO]:) Using tenuring threshold:\\s+(\\d+)\\s+\\((Computed|Set)\\)");

    /**
     * Matches only the five named phases; group 1 is the GC id used to gather them per collection.
     */
    private static final Pattern PHASE_PATTERN =
            Pattern.compile("\\[gc,phases[^\\]]*\\] GC\\((\\d+)\\) (Marking Phase|Summary Phase|Adjust Roots|Compaction Phase|Post Compact)\\s+([\\d.]+)ms");

    /**
     * Subphase names end in a colon and the GC id is not captured, so durations are pooled across
     * all collections.
     */
    private static final Pattern SUBPHASE_PATTERN =
            Pattern.compile("\\[gc,phases[^\\]]*\\] GC\\(\\d+\\)\\s+(Pre Evacuate Collection Set|Merge Heap Roots|Evacuate Collection Set|Post Evacuate Collection Set|Other):\\s+([\\d.]+)ms");

    /**
     * Only PSYoungGen lines that also carry Eden and From sections match; groups 2 to 5 are Eden
     * used/capacity before and after, 6 to 9 the same for From.
     */
    private static final Pattern HEAP_EVENT_PATTERN =
            Pattern.compile("\\[gc,heap[^\\]]*\\] GC\\((\\d+)\\) PSYoungGen: \\d+K\\(\\d+K\\)->\\d+K\\(\\d+K\\)" +
                    " Eden: (\\d+)K\\((\\d+)K\\)->(\\d+)K\\((\\d+)K\\)" +
                    " From: (\\d+)K\\((\\d+)K\\)->(\\d+)K\\((\\d+)K\\)");

    /**
     * Finds "a / b" pairs with optional spaces around the slash, used to read the four ratios of a
     * stats line.
     */
    private static final Pattern RATIO_PATTERN =
            Pattern.compile("([\\d.]+)\\s*/\\s*([\\d.]+)");

    /**
     * The heap-at-exit tag is padded with spaces once longer tags were printed, and JDK 25 names
     * it gc,exit; JDK 25's G1 line reads "total reserved R, committed C, used U", C taken as total.
     */
    private static final Pattern HEAP_EXIT_TAG = Pattern.compile("\\[gc,(?:heap,)?exit\\s*\\]");

    /**
     * ZHeap prints used before capacity, while the G1 pattern below prints total before used; the
     * group order is swapped accordingly when reading.
     */
    private static final Pattern ZHEAP_PATTERN =
            Pattern.compile("\\[gc,(?:heap,)?exit\\s*\\].*ZHeap\\s+used\\s+(\\d+)([MmKk]),\\s+capacity\\s+(\\d+)([MmKk])");
    private static final Pattern GARBAGE_FIRST_PATTERN =
            Pattern.compile("\\[gc,(?:heap,)?exit\\s*\\].*garbage-first heap\\s+total(?: reserved \\d+[MmKk], committed)?\\s+(\\d+)([MmKk]),\\s+used\\s+(\\d+)([MmKk])");

    /**
     * Init facts; -1 and null mean "not seen yet" and guard each field so only the first matching
     * line sets it.
     */
    private String version;
    private int cpuCount = -1;
    private long memoryMb = -1;
    private Boolean largePages;
    private Boolean numa;
    private String compressedOops;
    private long minCapacity = -1;
    private long initialCapacity = -1;
    private long maxCapacity = -1;
    private int parallelWorkers = -1;
    private int concurrentWorkers = -1;
    private long addressSpaceMb = -1;
    private int addressSpaceSlices = -1;
    private long addressSpaceTotalMb = -1;
    private String addressSpaceType;
    /**
     * Set once a Reserved Space line is read; from then on the Address Space pattern is ignored so
     * reserved values win.
     */
    private boolean reservedSpaceSeen;

    /**
     * Region size in KB, 0 until a region-size line is parsed, which also keeps later region-size
     * lines from overwriting it.
     */
    private int regionSizeKb;

    /**
     * Heap figures in KB from the first heap-exit line; -1 if none arrived.
     */
    private long usedHeap = -1;
    private long heapCapacity = -1;

    private final List<GcLogRecords.AllocationStall> allocationStalls = new ArrayList<>();
    private final List<TenuringRecord>  tenuringRecords     = new ArrayList<>();
    private final List<ParallelYoungEvent> heapEvents          = new ArrayList<>();
    /**
     * Subphase name to durations in ms, in first-seen name order.
     */
    private final Map<String, List<Double>> subphaseTimes   = new LinkedHashMap<>();
    /**
     * Keyed by "type: source"; a repeated key replaces the value but keeps its original
     * position.
     */
    private final Map<String, ZgcStallStats> genStats        = new LinkedHashMap<>();

    /**
     * GC id to five phase durations in ms, indexed in the order of the PHASE_PATTERN alternatives.
     */
    private final Map<Integer, double[]> phaseMillisByGc = new LinkedHashMap<>();
    /**
     * Filled on the first getPhaseTimes call and returned unchanged by later calls.
     */
    private List<PhaseTimes>             cachedPhases;

    public GcLogParser() {
    }

    // ── DataSourceParser ───────────────────────────────────────────────────

    @Override
    public ChannelName channel() {
        // Marks this parser as a source of raw data lines.
        return ChannelName.DATA_SOURCE;
    }

    public void publishTo(JVMEventChannel channel) {
    }

    public void diary(Diary diary) {
    }

    public boolean accepts(Diary diary) {
        // Accepts any diary without inspecting it.
        return true;
    }

    /**
     * Returns an immutable empty set.
     */
    public Set<EventSource> eventsProduced() {
        // reports which concrete
        // types the source will emit at runtime.
        return Set.of();
    }

    /**
     * Expects a String; any other message type throws ClassCastException, while null or empty
     * lines are dropped.
     */
    @Override
    public void receive(Object message) {

        var line = (String) message;

        if (line == null || line.isEmpty()) return;

        // The cheap contains test avoids running the regex on most lines; the check is a separate
        // if, so a region-size line still goes through the tag routing below. Example: "4M" gives
        // 4 << 10 = 4096 KB.
        if (this.regionSizeKb == 0 && (line.contains("Heap Region Size:") || line.contains("Heap region size:"))) {
            Matcher m;
            if ((m = REGION_SIZE_PATTERN.matcher(line)).find()) {
                int sz = Integer.parseInt(m.group(1));
                regionSizeKb = switch (m.group(2).toUpperCase(Locale.ROOT)) {
                    case "K" -> sz;
                    case "M" -> sz << 10;
                    case "G" -> sz << 20;
                    default  -> 0;
                };
            }
        }

        // Each init line is tried against every init pattern, since one field's guard does not
        // stop the others.
        if (line.contains("[gc,init]")) {
            Matcher m;
            if (this.version == null
                    && (m = VERSION_PATTERN.matcher(line)).find()) {
                this.version = m.group(1);
            }
            if (this.cpuCount < 0
                    && (m = CPUS_PATTERN.matcher(line)).find()) {
                this.cpuCount = Integer.parseInt(m.group(1));
            }
            if (this.memoryMb < 0
                    && (m = MEMORY_PATTERN.matcher(line)).find()) {
                long mem = Long.parseLong(m.group(1));
                // Memory is kept in MB, so "16G" becomes 16 << 10 = 16384.
                this.memoryMb = m.group(2).equalsIgnoreCase("g") ? mem << 10 : mem;
            }
            if (this.largePages == null
                    && (m = LARGE_PAGES_PATTERN.matcher(line)).find()) {
                // Any value other than "enabled" (case-insensitive) counts as false.
                this.largePages = "enabled".equalsIgnoreCase(m.group(1));
            }
            if (this.numa == null
                    && (m = NUMA_PATTERN.matcher(line)).find()) {
                this.numa = "enabled".equalsIgnoreCase(m.group(1));
            }
            if (this.compressedOops == null
                    && (m = COMPRESSED_OOPS_PATTERN.matcher(line)).find()) {
                this.compressedOops = m.group(1).trim();
            }
            if (this.minCapacity < 0
                    && (m = MIN_CAPACITY_PATTERN.matcher(line)).find()) {
                this.minCapacity = toMegabytes(Long.parseLong(m.group(1)), m.group(2));
            }
            if (this.initialCapacity < 0
                    && (m = INITIAL_CAPACITY_PATTERN.matcher(line)).find()) {
                this.initialCapacity = toMegabytes(Long.parseLong(m.group(1)), m.group(2));
            }
            if (this.maxCapacity < 0
                    && (m = MAX_CAPACITY_PATTERN.matcher(line)).find()) {
                this.maxCapacity = toMegabytes(Long.parseLong(m.group(1)), m.group(2));
            }
            if (this.parallelWorkers < 0
                    && (m = PARALLEL_WORKERS_PATTERN.matcher(line)).find()) {
                this.parallelWorkers = Integer.parseInt(m.group(1));
            }
            if (this.concurrentWorkers < 0
                    && (m = CONCURRENT_WORKERS_PATTERN.matcher(line)).find()) {
                this.concurrentWorkers = Integer.parseInt(m.group(1));
            }
            // Reserved Space overrides an Address Space value read earlier and clears slice counts
            // to -1, because the reserved form has no slice breakdown.
            if (!this.reservedSpaceSeen
                    && (m = RESERVED_SPACE_PATTERN.matcher(line)).find()) {
                this.reservedSpaceSeen = true;
                this.addressSpaceMb = toMegabytes(Long.parseLong(m.group(1)), m.group(2));
                this.addressSpaceSlices = -1;
                this.addressSpaceTotalMb = -1;
            }
            if (this.addressSpaceType == null
                    && (m = RESERVED_SPACE_TYPE_PATTERN.matcher(line)).find()) {
                this.addressSpaceType = m.group(1).trim();
            }
            // Only used when no Reserved Space line has been seen; without a slice suffix the
            // slice fields stay -1.
            if (!this.reservedSpaceSeen
                    && this.addressSpaceMb < 0
                    && (m = ADDRESS_SPACE_PATTERN.matcher(line)).find()) {
                this.addressSpaceMb = Long.parseLong(m.group(1));
                if (m.group(2) != null) {
                    this.addressSpaceSlices = Integer.parseInt(m.group(2));
                    this.addressSpaceTotalMb = Long.parseLong(m.group(3));
                }
            }
            if (this.addressSpaceType == null
                    && (m = ADDRESS_SPACE_TYPE_PATTERN.matcher(line)).find()) {
                this.addressSpaceType = m.group(1).trim();
            }
        } else if (line.contains("exit") && HEAP_EXIT_TAG.matcher(line).find()) {
            if (this.usedHeap < 0) {
                Matcher m;
                if ((m = ZHEAP_PATTERN.matcher(line)).find()) {
                    this.usedHeap = toKilobytes(Long.parseLong(m.group(1)), m.group(2));
                    this.heapCapacity = toKilobytes(Long.parseLong(m.group(3)), m.group(4));
                } else if ((m = GARBAGE_FIRST_PATTERN.matcher(line)).find()) {
                    this.heapCapacity = toKilobytes(Long.parseLong(m.group(1)), m.group(2));
                    this.usedHeap = toKilobytes(Long.parseLong(m.group(3)), m.group(4));
                }
            }
        } else if (line.contains("[gc,phases")) {
            // A line that matches a main phase is not tried as a subphase.
            if (!parsePhase(line)) {
                parseSubphase(line);
            }
        } else if (line.contains("[gc,heap")) {
            parseHeapEvent(line);
        } else if (line.contains("[gc,reloc")) {
            parseTenuring(line);
        } else if (line.contains("[gc,stats")) {
            parseGenStats(line);
        } else if (line.contains("Allocation Stall")) {
            parseAllocationStall(line);
        }
    }

    public GcLogRecords.GcInitInfo buildInitInfo() {
        // Returns EMPTY when version, CPU count and memory were all missing, even if other init
        // fields were found.
        if (version == null && cpuCount < 0 && memoryMb < 0) return GcLogRecords.GcInitInfo.EMPTY;
        return new GcLogRecords.GcInitInfo(
                version, cpuCount, memoryMb,
                largePages != null && largePages,
                numa != null && numa,
                compressedOops,
                minCapacity,
                initialCapacity,
                maxCapacity,
                parallelWorkers,
                concurrentWorkers,
                addressSpaceMb,
                addressSpaceSlices,
                addressSpaceTotalMb,
                addressSpaceType);
    }

    /**
     * Returns 0 when no region-size line has been parsed.
     */
    public int getRegionSizeKb() {
        return regionSizeKb;
    }

    /**
     * Used heap in KB, or -1 without a heap-exit line.
     */
    public long getUsedHeap() {
        return usedHeap;
    }

    public long getHeapCapacity() {
        return heapCapacity;
    }

    /**
     * Read-only view; it reflects stalls added by later receive calls.
     */
    public List<GcLogRecords.AllocationStall> getAllocationStalls() {
        return Collections.unmodifiableList(allocationStalls);
    }

    public List<TenuringRecord> getTenuringRecords() {
        return Collections.unmodifiableList(tenuringRecords);
    }

    /**
     * Builds one PhaseTimes per GC id in first-seen order, skipping GCs whose five durations sum
     * to zero.
     */
    public List<PhaseTimes> getPhaseTimes() {
        if (cachedPhases != null) return cachedPhases;
        var result = new ArrayList<PhaseTimes>(phaseMillisByGc.size());
        for (var entry : phaseMillisByGc.entrySet()) {
            var t = entry.getValue();
            if (t[0] + t[1] + t[2] + t[3] + t[4] > 0) {
                result.add(new PhaseTimes(entry.getKey(), t[0], t[1], t[2], t[3], t[4]));
            }
        }
        // The copied list is immutable and cached for later calls.
        return cachedPhases = List.copyOf(result);
    }

    public List<ParallelYoungEvent> getHeapEvents() {
        return Collections.unmodifiableList(heapEvents);
    }

    /**
     * Read-only view of the map; the inner lists are returned as stored.
     */
    public Map<String, List<Double>> getPhaseSubtimes() {
        return Collections.unmodifiableMap(subphaseTimes);
    }

    public Map<String, ZgcStallStats> getGenStats() {
        return Collections.unmodifiableMap(genStats);
    }

    // ── Parsing methods ────────────────────────────────────────────────────

    private void parseRegionSize(String line) {
        Matcher m;
        if (!(m = REGION_SIZE_PATTERN.matcher(line)).find()) return;
        int sz = Integer.parseInt(m.group(1));
        regionSizeKb = switch (m.group(2).toUpperCase(Locale.ROOT)) {
            case "K" -> sz;
            case "M" -> sz << 10;
            case "G" -> sz << 20;
            default  -> 0;
        };
    }

    private void parseInitLine(String line) {
        Matcher m;
        if (version == null && (m = VERSION_PATTERN.matcher(line)).find()) {
            version = m.group(1);
        }
        if (cpuCount < 0 && (m = CPUS_PATTERN.matcher(line)).find()) {
            cpuCount = Integer.parseInt(m.group(1));
        }
        if (memoryMb < 0 && (m = MEMORY_PATTERN.matcher(line)).find()) {
            long mem = Long.parseLong(m.group(1));
            memoryMb = m.group(2).equalsIgnoreCase("g") ? mem << 10 : mem;
        }
        if (largePages == null && (m = LARGE_PAGES_PATTERN.matcher(line)).find()) {
            largePages = "enabled".equalsIgnoreCase(m.group(1));
        }
        if (numa == null && (m = NUMA_PATTERN.matcher(line)).find()) {
            numa = "enabled".equalsIgnoreCase(m.group(1));
        }
        if (compressedOops == null && (m = COMPRESSED_OOPS_PATTERN.matcher(line)).find()) {
            compressedOops = m.group(1).trim();
        }
        if (minCapacity < 0 && (m = MIN_CAPACITY_PATTERN.matcher(line)).find()) {
            minCapacity = toMegabytes(Long.parseLong(m.group(1)), m.group(2));
        }
        if (initialCapacity < 0 && (m = INITIAL_CAPACITY_PATTERN.matcher(line)).find()) {
            initialCapacity = toMegabytes(Long.parseLong(m.group(1)), m.group(2));
        }
        if (maxCapacity < 0 && (m = MAX_CAPACITY_PATTERN.matcher(line)).find()) {
            maxCapacity = toMegabytes(Long.parseLong(m.group(1)), m.group(2));
        }
        if (parallelWorkers < 0 && (m = PARALLEL_WORKERS_PATTERN.matcher(line)).find()) {
            parallelWorkers = Integer.parseInt(m.group(1));
        }
        if (concurrentWorkers < 0 && (m = CONCURRENT_WORKERS_PATTERN.matcher(line)).find()) {
            concurrentWorkers = Integer.parseInt(m.group(1));
        }
        if (!reservedSpaceSeen && (m = RESERVED_SPACE_PATTERN.matcher(line)).find()) {
            reservedSpaceSeen = true;
            addressSpaceMb = toMegabytes(Long.parseLong(m.group(1)), m.group(2));
            addressSpaceSlices = -1;
            addressSpaceTotalMb = -1;
        }
        if (addressSpaceType == null && (m = RESERVED_SPACE_TYPE_PATTERN.matcher(line)).find()) {
            addressSpaceType = m.group(1).trim();
        }
        if (!reservedSpaceSeen
                && addressSpaceMb < 0
                && (m = ADDRESS_SPACE_PATTERN.matcher(line)).find()) {
            addressSpaceMb = Long.parseLong(m.group(1));
            if (m.group(2) != null) {
                addressSpaceSlices = Integer.parseInt(m.group(2));
                addressSpaceTotalMb = Long.parseLong(m.group(3));
            }
        }
        if (addressSpaceType == null && (m = ADDRESS_SPACE_TYPE_PATTERN.matcher(line)).find()) {
            addressSpaceType = m.group(1).trim();
        }
    }

    private void parseHeapExit(String line) {
        if (usedHeap >= 0) return;
        Matcher m;
        if ((m = ZHEAP_PATTERN.matcher(line)).find()) {
            usedHeap = toKilobytes(Long.parseLong(m.group(1)), m.group(2));
            heapCapacity = toKilobytes(Long.parseLong(m.group(3)), m.group(4));
        } else if ((m = GARBAGE_FIRST_PATTERN.matcher(line)).find()) {
            heapCapacity = toKilobytes(Long.parseLong(m.group(1)), m.group(2));
            usedHeap = toKilobytes(Long.parseLong(m.group(3)), m.group(4));
        }
    }

    /**
     * Returns true when the line is a main-phase line, so receive can skip the subphase attempt; a
     * repeated phase for the same GC overwrites the earlier value.
     */
    private boolean parsePhase(String line) {
        Matcher m;
        if (!(m = PHASE_PATTERN.matcher(line)).find()) return false;
        int gcId = Integer.parseInt(m.group(1));
        String phase = m.group(2);
        double ms = Double.parseDouble(m.group(3));
        // A new GC id starts with all five durations at 0.0 until their lines arrive.
        var t = phaseMillisByGc.computeIfAbsent(gcId, k -> new double[5]);
        switch (phase) {
            case "Marking Phase"    -> t[0] = ms;
            case "Summary Phase"    -> t[1] = ms;
            case "Adjust Roots"     -> t[2] = ms;
            case "Compaction Phase" -> t[3] = ms;
            case "Post Compact"     -> t[4] = ms;
        }
        return true;
    }

    private void parseSubphase(String line) {
        Matcher m;
        if (!(m = SUBPHASE_PATTERN.matcher(line)).find()) return;
        // Creates the list on the first occurrence of a subphase name, then appends in arrival
        // order.
        subphaseTimes.computeIfAbsent(m.group(1), k -> new ArrayList<>())
                .add(Double.parseDouble(m.group(2)));
    }

    private void parseHeapEvent(String line) {
        Matcher m;
        if (!(m = HEAP_EVENT_PATTERN.matcher(line)).find()) return;
        // A full GC prints its phases before this line; its PSYoungGen line is not a young GC.
        if (phaseMillisByGc.containsKey(Integer.parseInt(m.group(1)))) return;
        // Passes GC id, Eden used before, Eden used after, Eden capacity after, From used before,
        // From used after and From capacity after; the two before-capacities are skipped.
        heapEvents.add(new ParallelYoungEvent(
                Integer.parseInt(m.group(1)),
                Long.parseLong(m.group(2)),
                Long.parseLong(m.group(4)),
                Long.parseLong(m.group(5)),
                Long.parseLong(m.group(6)),
                Long.parseLong(m.group(8)),
                Long.parseLong(m.group(9))));
    }

    private void parseTenuring(String line) {
        Matcher m;
        if (!(m = TENURING_PATTERN.matcher(line)).find()) return;
        int gcId = Integer.parseInt(m.group(1));
        String genStr = m.group(2);
        // "y:" or "Y:" maps to "Young"; the pattern allows only o/O otherwise, which maps to
        // "Old".
        String gen = (genStr.startsWith("y") || genStr.startsWith("Y")) ? "Young" : "Old";
        int threshold = Integer.parseInt(m.group(3));
        // Anything other than "Computed" means the threshold was set.
        boolean computed = "Computed".equals(m.group(4));
        tenuringRecords.add(new TenuringRecord(gcId, gen, threshold, computed));
    }

    private void parseAllocationStall(String line) {
        Matcher m;
        if (!(m = ALLOCATION_STALL_PATTERN.matcher(line)).find()) return;
        // Group 1 is the text inside the parentheses, group 2 the stall length in ms.
        allocationStalls.add(new GcLogRecords.AllocationStall(m.group(1), Double.parseDouble(m.group(2))));
    }

    private void parseGenStats(String line) {
        // Lines containing "===" are skipped as separators.
        if (line.contains("===")) return;
        // Finds the closing bracket of the stats tag and treats everything after it as
        // "type: source numbers unit".
        int idx = line.indexOf(']', line.indexOf("[gc,stats"));
        if (idx < 0) return;
        String rest = line.substring(idx + 1).strip();
        if (rest.isEmpty()) return;
        int colonIdx = rest.indexOf(':');
        if (colonIdx < 0) return;
        String type = rest.substring(0, colonIdx).strip();
        String statsPart = rest.substring(colonIdx + 1).strip();
        // The source runs up to the first digit, so a source that itself contains a digit is cut at
        // that point.
        int firstDigit = -1;
        for (int j = 0; j < statsPart.length(); j++) {
            if (Character.isDigit(statsPart.charAt(j))) {
                firstDigit = j;
                break;
            }
        }
        if (firstDigit < 0) return;
        String source = statsPart.substring(0, firstDigit).strip();
        var m = RATIO_PATTERN.matcher(statsPart);
        var ratios = new ArrayList<double[]>();
        int lastEnd = 0;
        // lastEnd tracks where the last ratio ended so the remaining text can be read as the unit.
        while (m.find()) {
            ratios.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
            lastEnd = m.end();
        }
        // Needs at least four ratios; only the first four are stored. Example: "Old: Live 1/2 3/4
        // 5/6 7/8 MB" gives type "Old", source "Live", unit "MB".
        if (ratios.size() < 4) return;
        String unit = statsPart.substring(lastEnd).strip();
        String key = type + ": " + source;
        genStats.put(key, new ZgcStallStats(
                type, source, unit,
                ratios.get(0)[0], ratios.get(0)[1],
                ratios.get(1)[0], ratios.get(1)[1],
                ratios.get(2)[0], ratios.get(2)[1],
                ratios.get(3)[0], ratios.get(3)[1]));
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static long toMegabytes(long value, String unit) {
        // Example: "2G" gives 2048, "1536K" gives 1 because division truncates, and any other unit
        // leaves the value as is.
        return switch (unit.toUpperCase(Locale.ROOT)) {
            case "G" -> value << 10;
            case "M" -> value;
            case "K" -> value / 1024;
            default  -> value;
        };
    }

    /**
     * Example: "3M" gives 3 << 10 = 3072 KB; K and any other unit leave the value as is.
     */
    private static long toKilobytes(long value, String unit) {
        return switch (unit.toUpperCase(Locale.ROOT)) {
            case "G" -> value << 20;
            case "M" -> value << 10;
            case "K" -> value;
            default  -> value;
        };
    }
}
