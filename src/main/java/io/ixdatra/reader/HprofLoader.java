/*
 * Parses an HPROF heap dump into a HeapGraph in two passes. loadGraph walks the top-level records
 * itself and queues each heap-dump record for Pass 1 (indexSegment), which gathers object IDs,
 * class IDs, class dumps and thread serials into per-thread collectors. After every Pass-1 task
 * finishes, the collectors merge into sorted ID arrays whose positions are dense node indexes, and
 * one HeapRecord decoder is built per class from its superclass chain. Pass 2 (scanSegmentEdges)
 * re-reads each segment to fill per-object sizes, offsets and class indexes and to emit edges and
 * GC roots. GraphBuilder then turns the edges into forward and reverse CSR structures stored on
 * the result.
 */
package io.ixdatra.reader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.ixdatra.core.LongBitSet;
import io.ixdatra.core.MemoryCursor;
import io.ixdatra.core.MemoryProbe;

/**
 * Holds the mutable state of one load. loadGraph nulls several collectors once they are merged and
 * closes the heap source at the end, so an instance serves a single load.
 */
class HprofLoader implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(HprofLoader.class);

  // The cache.manifest carries the hprof length, this layout version and the gz.index flag.
  private static final int CACHE_LAYOUT_VERSION = 3;
  /**
   * Name of the file under the cache dir where the gzip member index is written after a load;
   * cachedGzIndexFile returns its path on a later open only when the manifest still matches.
   */
  private static final String GZ_INDEX_FILE_NAME = "gz-member-index.bin";

  /**
   * Top-level record tags handled by the record loop; a tag not listed here aborts the load with
   * an "Unknown tag" error.
   */
  private static final byte TAG_STRING = 1;
  private static final byte TAG_LOAD_CLASS = 2;
  private static final byte TAG_UNLOAD_CLASS = 3;
  private static final byte TAG_STACK_FRAME = 4;
  private static final byte TAG_STACK_TRACE = 5;
  private static final byte TAG_ALLOC_SITES = 6;
  private static final byte TAG_HEAP_SUMMARY = 7;
  private static final byte TAG_START_THREAD = 0xA;
  private static final byte TAG_END_THREAD = 0xB;
  private static final byte TAG_HEAP_DUMP = 0xC;
  private static final byte TAG_CPU_SAMPLES = 0xD;
  private static final byte TAG_CONTROL_SETTINGS = 0xE;
  private static final byte TAG_LOCK_WAIT = 0x10;
  private static final byte TAG_LOCK_HOLD = 0x11;
  private static final byte TAG_HEAP_DUMP_SEGMENT = 0x1C;
  private static final byte TAG_HEAP_DUMP_END = 0x2C;

  // Sub-record types
  private static final byte SUB_ROOT_UNKNOWN = (byte) 0xFF;
  private static final byte SUB_ROOT_JNI_GLOBAL = 0x01;
  private static final byte SUB_ROOT_JNI_LOCAL = 0x02;
  private static final byte SUB_ROOT_JAVA_FRAME = 0x03;
  private static final byte SUB_ROOT_NATIVE_STACK = 0x04;
  private static final byte SUB_ROOT_STICKY_CLASS = 0x05;
  private static final byte SUB_ROOT_THREAD_BLOCK = 0x06;
  private static final byte SUB_ROOT_MONITOR_USED = 0x07;
  private static final byte SUB_ROOT_THREAD_OBJECT = 0x08;

  /**
   * Object-bearing sub-records: each one adds its ID to the calling thread's object-ID collector
   * in Pass 1, and a class dump also adds it to the class-ID collector; root sub-records add no
   * IDs.
   */
  private static final byte SUB_CLASS_DUMP = 0x20;
  private static final byte SUB_INSTANCE_DUMP = 0x21;
  private static final byte SUB_OBJ_ARRAY_DUMP = 0x22;
  private static final byte SUB_PRIM_ARRAY_DUMP = 0x23;

  // Element sizes by type
  private static final byte[] ELEMENT_SIZES = {
    -1, -1, -1, -1, 1, 2, 4, 8, 1, 2, 4, 8
  };

  /**
   * Load statistics, attached to result.stats at the start of loadGraph. Record counters are plain
   * fields bumped only on the record-loop thread, while root and dump counters are updated by
   * parallel segment tasks through increment() and read with sum().
   */
  private LoadStats st = new LoadStats();

  /**
   * The 56 is the same shift that writeEdge and addGcRoot use to pack an 8-bit tag above the ID;
   * ID_MASK keeps the low 56 bits of such a packed value.
   */
  private static int TAG_SHIFT = 56;
  private static long ID_MASK = 0x00FFFFFFFFFFFFFFL;

  private static final int SMALL_CHUNK_BITS = 14;

  /**
   * Class and field names in the slash-separated internal form that the dump's UTF8 records carry,
   * compared against names looked up through the string table.
   */
  private static String CLASS_CLASS_NAME = "java/lang/Class";
  private static String REFERENCE_CLASS_NAME = "java/lang/ref/Reference";
  private static String WEAK_REF_CLASS_NAME = "java/lang/ref/WeakReference";
  private static String SOFT_REF_CLASS_NAME = "java/lang/ref/SoftReference";
  private static String PHANTOM_REF_CLASS_NAME = "java/lang/ref/PhantomReference";
  private static String FINAL_REF_CLASS_NAME = "java/lang/ref/FinalReference";
  private static String REFERENT_FIELD_NAME = "referent";

  // UTF-8 byte representations for streaming comparison - avoids string materialization
  private static final byte[] REFERENCE_CLASS_BYTES =
      "java/lang/ref/Reference".getBytes(StandardCharsets.UTF_8);
  private static final byte[] WEAK_REF_CLASS_BYTES =
      "java/lang/ref/WeakReference".getBytes(StandardCharsets.UTF_8);
  private static final byte[] SOFT_REF_CLASS_BYTES =
      "java/lang/ref/SoftReference".getBytes(StandardCharsets.UTF_8);
  private static final byte[] PHANTOM_REF_CLASS_BYTES =
      "java/lang/ref/PhantomReference".getBytes(StandardCharsets.UTF_8);
  private static final byte[] FINAL_REF_CLASS_BYTES =
      "java/lang/ref/FinalReference".getBytes(StandardCharsets.UTF_8);
  private static final byte[] REFERENT_FIELD_BYTES =
      "referent".getBytes(StandardCharsets.UTF_8);

  /**
   * Ordered by primitive type code 4 to 11, so entry type - 4 names the array class of that type;
   * e.g. type code 10 selects index 6, "[I".
   */
  private static final String[] PRIMITIVE_ARRAY_NAMES = {
    "[Z", "[C", "[F", "[D", "[B", "[S", "[I", "[J"
  };
  /**
   * classNameOf returns dotted names, but these names contain no slash, so the set lookup in the
   * decoder loop still matches them unchanged.
   */
  private static final Set<String> PRIMITIVE_ARRAY_NAME_SET = Set.of(PRIMITIVE_ARRAY_NAMES);

  /**
   * Frequent object-array classes whose class IDs, dense object indexes and class indexes are
   * cached before Pass 2; scanObjArrayDump checks this short table before falling back to two
   * indexOf lookups.
   */
  private static final String[] OBJECT_ARRAY_CLASS_NAMES = {
    "[Ljava/lang/Object;",
    "[Ljava/lang/String;",
    "[Ljava/util/HashMap$Node;",
    "[Ljava/lang/Class;",
    "[Ljava/security/ProtectionDomain;",
    "[Ljava/lang/StackTraceElement;",
    "[Ljava/util/concurrent/ConcurrentHashMap$Node;",
    "[Ljava/lang/reflect/Type;"
  };

  /**
   * Dump file path; empty for the MemorySegment constructor.
   */
  private final String hprofPath;
  /** The open heap source; closed at the end of {@link #loadGraph}. */
  private HeapBytes heapSource;
  /**
   * 4 or 8, read from the header; every readPointer reads this many bytes, whatever reference
   * width the size calculations use.
   */
  private int identifierSize;
  /**
   * Derived from the format for this identifier size, and recomputed after Pass 1 if compressed
   * references are detected, before any class decoder uses it.
   */
  private int objectHeaderSize;
  /**
   * When true, reference fields and static references count 4 bytes in size calculations instead
   * of identifierSize.
   */
  private boolean compressedOops;
  /**
   * Set when an object array record starts inside the byte range the previous object array
   * would occupy with uncompressed 8-byte references, which indicates compressed references.
   * Written from the parallel Pass-1 segment tasks.
   */
  private volatile boolean sawCompressedOverlap = false;

  /**
   * Offset of each heap-dump record's u4 body length, appended in file order by submitSegment on
   * the record-loop thread; Pass 2 starts one task per entry.
   */
  private SegmentedLongArray segmentOffsets;
  /**
   * Class object ID to the string ID of its name, filled from LOAD_CLASS records on the
   * record-loop thread; the first name seen for a class ID is kept. Released once the class
   * decoders exist.
   */
  private LongLongMap stringIds = new LongLongMap(262144);

  /**
   * Receives each UTF8 record's ID, position and length during the record loop, is loaded from the
   * heap source after Pass 1, then answers indexOf and getByAddress lookups.
   */
  private final StringTable strings = new StringTable();

  // Thread-local ClassDump maps - avoids synchronization during parsing
  private ConcurrentHashMap<Thread, Map<Long, ClassDump>> classDumpsByThread =
      new ConcurrentHashMap<>();

  // Thread-local ID collectors - avoids synchronization during parsing.
  private ConcurrentHashMap<Thread, SegmentedLongArray> objectIdsByThread =
      new ConcurrentHashMap<>();
  /**
   * Per-thread class-ID collectors filled only by class dumps in Pass 1, merged into classIds
   * afterwards and then released.
   */
  private ConcurrentHashMap<Thread, SegmentedLongArray> classIdsByThread =
      new ConcurrentHashMap<>();

  // Thread-local edge sinks: in memory, or backed by two per-thread temp files in spill mode.
  private ConcurrentHashMap<Thread, RecordCursor> edgeSinksByThread = new ConcurrentHashMap<>();

  // Thread-local GC roots (as packed long: objectId | (rootType << 56))
  private ConcurrentHashMap<Thread, SegmentedLongArray> gcRootsByThread =
      new ConcurrentHashMap<>();

  // Edge spill to disk; overridable with -Dio.ixdatra.edges.spill=on|off.
  private boolean spillEdges;
  /**
   * Temp directory holding the per-thread edge files in spill mode; null when edges stay in memory
   * and again after deleteSpillFiles.
   */
  private Path spillDir;
  /**
   * Shutdown hook that removes spillDir if the JVM exits before loadGraph's finally block does;
   * deregistered in deleteSpillFiles.
   */
  private Thread spillCleanupHook;

  /**
   * Merged object IDs; an object's position here is its dense index, used by every per-object
   * array, edge and GC root. nodeCount() and refRangeStart() derive from its size.
   */
  private SortedLongArray objectIds;
  private SortedLongArray classIds;
  /**
   * Per dense index, the shallow size written in Pass 2: the decoder's instance size for
   * instances, element bytes for arrays and static field bytes for classes.
   */
  private LongWordArray objectSizes;
  /**
   * Per dense index, the file position of the record body just after its sub-tag byte, i.e. where
   * the object's ID starts.
   */
  private LongWordArray objectOffsets;
  /**
   * Per node, the class index set in Pass 2; sized by nodeCount() rather than the object count,
   * unlike the arrays around it.
   */
  private AdaptiveLongArray objectClassIndexes;
  /**
   * Marks objects reached by thread-block, Java-frame and JNI-local roots during Pass 2.
   */
  private LongBitSet visitedObjects;

  /**
   * One decoder per class dump, indexed by the class's position in classIds; built between the
   * passes and read by scanInstanceDump and scanClassDump.
   */
  private HeapRecord[] classDecoders;
  /** Class index of each class's superclass, -1 for none; handed to the graph. */
  private int[] superIndexes;
  /**
   * Keyed by the raw thread object ID, with its thread and stack trace serials, from
   * ROOT_THREAD_OBJECT records in Pass 2.
   */
  private final Map<Long, ClassRecord> threadRoots = new ConcurrentHashMap<>();
  /**
   * Class serial to the class-name string ID from LOAD_CLASS records; converted into a dense int[]
   * of string indexes once strings are loaded.
   */
  private LongLongMap classNameIdsBySerial = new LongLongMap(262144);

  /**
   * Thread serial to thread object ID, filled by START_THREAD records and by Pass-1 thread-object
   * roots; Pass-2 thread roots read it to attach roots to their thread object.
   */
  private final ConcurrentHashMap<Integer, Long> threadIdsBySerial = new ConcurrentHashMap<>();
  /**
   * Thread object ID to thread-name string ID, from START_THREAD records.
   */
  private final Map<Long, Long> threadNameIds = new ConcurrentHashMap<>();
  /**
   * Frame ID to its STACK_FRAME data.
   */
  private final Map<Long, LoadedClass> stackFrames = new ConcurrentHashMap<>();
  /**
   * Stack trace serial to its frame IDs.
   */
  private final Map<Integer, StackTraceRecord> stackTraces = new ConcurrentHashMap<>();

  // Reference structure tracking - captured during String records parsing
  private long referenceNameId = 0; // ID of "java/lang/ref/Reference" string
  private long weakRefNameId = 0; // ID of "java/lang/ref/WeakReference" string
  private long softRefNameId = 0; // ID of "java/lang/ref/SoftReference" string
  private long phantomRefNameId = 0; // ID of "java/lang/ref/PhantomReference" string
  private long finalRefNameId = 0; // ID of "java/lang/ref/FinalReference" string
  private long referentNameId = 0; // ID of "referent" string
  private boolean allRefNamesFound = false; // Performance: skip once all found
  /**
   * These indexes stay -1 until resolved from the captured IDs after strings.load; the nameIdx >=
   * 0 and referentNameIndex < 0 checks in collectClassChain and findReferenceSlot keep a negative
   * value from matching.
   */
  private int weakRefIndex = -1; // StringTable index of "java/lang/ref/WeakReference"
  private int softRefIndex = -1; // StringTable index of "java/lang/ref/SoftReference"
  private int phantomRefIndex = -1; // StringTable index of "java/lang/ref/PhantomReference"
  private int finalRefIndex = -1; // StringTable index of "java/lang/ref/FinalReference"
  private int referentIndex = -1; // StringTable index of "referent"

  /**
   * Header timestamp in epoch milliseconds, copied to result.heapTimestamp.
   */
  private long heapDumpTimestamp;
  /**
   * Collects every non-zero class loader ID seen in Pass-2 class dumps; only its size reaches the
   * result, as classLoaderIdCount.
   */
  private final Set<Long> classLoaderIds = ConcurrentHashMap.newKeySet();

  /** The heap format to assume instead of the default; {@code null} means use the default. */
  private HeapFormat formatOverride;
  /** The resolved heap format. Set immediately after the identifier size is read. */
  private HeapFormat format;
  /**
   * Runs the Pass-1 and Pass-2 segment tasks and is handed to GraphBuilder and to the result.
   */
  private final ExecutorService executor;
  /**
   * Graph filled in place; set only by the HeapGraph constructors.
   */
  private HeapGraph result;

  // Cached object indexes of the primitive array and object array classes (found by class name)
  private final long[] primArrayObjectIndexes = new long[PRIMITIVE_ARRAY_NAMES.length];
  /**
   * Indexed by type code - 4; an entry stays -1 when the dump has no class of that name, and a
   * warning is logged for it.
   */
  private final long[] primArrayClassIndexes = new long[PRIMITIVE_ARRAY_NAMES.length];
  /**
   * Class index of java/lang/Class, or -1; when -1, Pass 2 leaves class objects without a class
   * index or size and adds no class edges for them.
   */
  private long classClassIndex = -1;
  /**
   * Dense object index of java/lang/Class's class object; it is the target of
   * each class dump's flag-32 class edge.
   */
  private long classClassObjectIndex = -1;
  /**
   * Raw class IDs matched against an object array's class ID; the two arrays below hold the
   * matching dense object index and class index at the same position.
   */
  private final long[] objArrayTypeIds = new long[OBJECT_ARRAY_CLASS_NAMES.length];
  private final long[] objArrayTypeObjectIndexes = new long[OBJECT_ARRAY_CLASS_NAMES.length];
  private final long[] objArrayTypeIndexes = new long[OBJECT_ARRAY_CLASS_NAMES.length];

  /**
   * Both arguments must be non-null; formatOverride stays null, so the default format applies and
   * compressed references may still be detected after Pass 1.
   */
  private HprofLoader(String hprofPath, ExecutorService executor) {
    Objects.requireNonNull(hprofPath);
    Objects.requireNonNull(executor);
    this.hprofPath = hprofPath;
    this.executor = executor;
  }

  /**
   * A non-null override fixes the format: compressed-reference detection is skipped.
   */
  private HprofLoader(String hprofPath, ExecutorService executor, HeapFormat formatOverride) {
    this(hprofPath, executor);
    this.formatOverride = formatOverride;
  }

  /** Loads a dump into an existing {@link HeapGraph}, filling it in place. */
  HprofLoader(HeapGraph result, ExecutorService executor) {
    // The dump path comes from result.hprofPath; populate then fills result in place.
    Objects.requireNonNull(result);
    Objects.requireNonNull(executor);
    this.hprofPath = result.hprofPath;
    this.executor = executor;
    this.result = result;
  }

  /** Loads a dump into an existing {@link HeapGraph} with a {@link HeapFormat} override. */
  HprofLoader(HeapGraph result, ExecutorService executor, HeapFormat formatOverride) {
    // Combines the in-place target with a fixed format, as the path-based override constructor
    // does.
    this(result, executor);
    this.formatOverride = formatOverride;
  }

  /**
   * Wraps the segment as the heap source and runs tasks on the common ForkJoinPool; the path is
   * left empty.
   */
  private HprofLoader(MemorySegment segment) {
    hprofPath = "";
    heapSource = MappedHeapFile.wrap(segment);
    executor = ForkJoinPool.commonPool();
  }

  /** Runs {@link #loadGraph} on its own platform thread and reports failures through the future. */
  CompletableFuture<Void> populate() {
    // Each call starts a new named platform thread for the load, so the load itself never occupies
    // a worker of executor, which the segment tasks use.
    return CompletableFuture.runAsync(
        () -> {
          try {
            loadGraph(result);
          } catch (Exception ex) {
            // An existing CompletionException passes through as is; any other exception is
            // wrapped, so callers find the load failure as its cause.
            throw ex instanceof CompletionException
                ? (CompletionException) ex
                : new CompletionException(ex);
          }
        },
        runnable -> Thread.ofPlatform().name("hprof-populate").start(runnable));
  }

  /**
   * The full load, filling {@code result} in place. Closes the loader's heap source and removes
   * the spill directory when done.
   */
  private void loadGraph(HeapGraph result) throws Exception {
    // The stats object is attached to the result before any check, so counts gathered up to a
    // failure stay reachable.
    st.startNanos = System.nanoTime();
    result.stats = st;
    File file = new File(hprofPath);
    // Missing or unreadable files fail before anything is opened; files under 100 bytes are then
    // rejected as too short to be a dump.
    if (!file.isFile() || !file.canRead()) {
      throw new IllegalArgumentException("File not found or not readable: " + hprofPath);
    }
    long rawLength = file.length();
    if (rawLength < 100) {
      throw new IllegalArgumentException("Not a valid heap dump file");
    }
    // Holds the first failure so the finally block can still close sinks, the heap source and
    // spill files, and attach a close error as suppressed before rethrowing.
    Throwable failure = null;
    try {
      // Yields the persisted gzip member index path only when the cache manifest matches this
      // file's raw length; otherwise null, so HeapBytes.open starts without one.
      Path gzIndexFile = cachedGzIndexFile(result.cacheDir, rawLength);
      heapSource = HeapBytes.open(hprofPath, gzIndexFile);
      // This value serves as the record-region end below; negative means unknown, in which case
      // the loop runs until the source has no more data. For gzip sources hasDumpLength records
      // whether it was known.
      long length = heapSource.dataEnd();
      if (heapSource instanceof GzipHeapSource) {
        result.hasDumpLength = length >= 0;
      }
      if (length >= 0) {
        st.fileLength = length;
      }

      // Adds an ID of 0 to the calling thread's collector before any segment task starts, so the
      // merged IDs hold one entry no record fills; the debug checks below expect exactly one zero
      // offset and one unset size because of it.
      objectIdSink().append(0L);
      segmentOffsets = new SegmentedLongArray(SMALL_CHUNK_BITS);
      long fileLength = heapSource.length();
      // A negative end means the record region ends where the heap source runs out of data.
      long dataEnd = length;
      MemoryCursor cursor = new MemoryCursor(heapSource);
      cursor.setPosition(0L);
      // The header must begin with two fixed 8-byte values; anything else is rejected as not a
      // heap dump.
      if (cursor.readLong() != 5350652670007857743L || cursor.readLong() != 5064663115731381808L) {
        throw new RuntimeException("Not a valid heap dump file");
      }
      int version = cursor.readInt();
      // The version is compared with its low byte masked off: one masked value is rejected as
      // unsupported, and only two others are accepted.
      if ((version & ~0xff) == 775094272) {
        throw new RuntimeException("Version 1.0.3 heap dump file not yet supported");
      }
      if ((version & ~0xff) != 774963200 && (version & ~0xff) != 775028736) {
        throw new RuntimeException("Not a valid heap dump file");
      }
      cursor.setPosition(19L);
      heapSource.beginRecords();

      // Identifier size
      int idSize = cursor.readInt();
      // Only 4- and 8-byte identifiers are accepted; after this every pointer read uses that
      // width.
      if (idSize != 4 && idSize != 8) {
        throw new RuntimeException(
            "Cannot read this heap dump file; Identifier size: "
                + idSize
                + " not supported");
      }
      identifierSize = idSize;
      cursor.setPointerSize(idSize);
      // Use format override if provided, otherwise use default
      format = formatOverride != null ? formatOverride : HeapFormat.defaultFormat();
      // Header size and compressedOops come from the chosen format here and may be replaced after
      // Pass 1.
      objectHeaderSize = format.objectHeaderSize(identifierSize);
      compressedOops = format.compressedOops();
      LOG.info(
          "identifier size: {}; objectHeaderSize: {}; compressedOops: {}; jdk: {}",
          cursor.getPointerSize(),
          objectHeaderSize,
          compressedOops,
          format.jdkVersion()
      );

      // Timestamp
      heapDumpTimestamp = cursor.readLong();

      List<CompletableFuture<Void>> segmentFutures = new ArrayList<>();
      // Twice the core pool size for a ThreadPoolExecutor that has one, else twice the processor
      // count with a floor of 4; e.g. a core size of 6 allows 12 segment tasks in flight.
      int nThreads =
          executor instanceof ThreadPoolExecutor tpe && tpe.getCorePoolSize() > 0
              ? tpe.getCorePoolSize() << 1
              : Math.max(4, Runtime.getRuntime().availableProcessors() << 1);
      // Bounds the number of heap-dump segment tasks in flight.
      Semaphore semaphore = new Semaphore(nThreads);

      // A loop failure is stored instead of thrown so that every queued Pass-1 task is still
      // awaited before the error leaves this method.
      Throwable loopFailure = null;
      // Last tag read, kept for the truncation message when the stream ends mid-record.
      byte lastTag = 0;
      try {
        // Each record is a tag byte, a 4-byte timestamp and a u4 body length, then the body; every
        // handler must consume exactly that body.
        do {
          long position = cursor.getPosition();
          try {
            byte tag = cursor.readByte();
            lastTag = tag;
            cursor.advance(4); // Read and ignore the timestamp
            long sz = cursor.readUnsignedInt();
            long startPos = cursor.getPosition();

            // Rejects a body longer than what remains before a known end, or longer than the whole
            // source when the end is unknown; e.g. dataEnd 1000 and startPos 990 reject any sz
            // above 10.
            if (sz < 0 || (dataEnd >= 0 ? sz > dataEnd - startPos : sz > fileLength)) {
              throw new RuntimeException(
                  "Invalid record size: " + sz + " at offset " + (cursor.getPosition() - 4));
            }
            switch (tag) {
              case TAG_STRING -> {
                st.utf8Records++;
                // The body is an ID followed by the string bytes; the byte count goes into the
                // stats.
                long strLength = readUtf8(sz, cursor);
                st.utf8Bytes += strLength;
              }
              case TAG_LOAD_CLASS -> {
                st.loadClassRecords++;
                readLoadClass(cursor);
              }
              case TAG_UNLOAD_CLASS -> {
                // Unsupported records are skipped by their declared length, which keeps the loop
                // aligned on the next tag.
                st.unloadClassRecords++;
                LOG.warn("HPROF_UNLOAD_CLASS not implemented, skipping");
                cursor.advance(sz);
              }
              case TAG_STACK_FRAME -> {
                st.stackFrameRecords++;
                readStackFrame(cursor);
              }
              case TAG_STACK_TRACE -> {
                st.stackTraceRecords++;
                readStackTrace(cursor);
              }
              case TAG_ALLOC_SITES -> {
                st.allocSiteRecords++;
                LOG.warn("HPROF_ALLOC_SITES not implemented, skipping");
                cursor.advance(sz);
              }
              case TAG_HEAP_SUMMARY -> {
                st.heapSummaryRecords++;
                LOG.warn("HPROF_HEAP_SUMMARY not implemented, skipping");
                cursor.advance(sz);
              }
              case TAG_START_THREAD -> {
                st.startThreadRecords++;
                readStartThread(cursor);
              }
              case TAG_END_THREAD -> {
                st.endThreadRecords++;
                LOG.warn("HPROF_END_THREAD not implemented, skipping");
                cursor.advance(sz);
              }
              case TAG_HEAP_DUMP -> {
                // Heap-dump bodies are not read here: submitSegment records the offset, queues
                // Pass 1 and moves the cursor past the body.
                st.heapDumpRecords++;
                submitSegment(sz, cursor, segmentFutures, semaphore);
              }
              case TAG_CPU_SAMPLES -> {
                st.cpuSampleRecords++;
                LOG.warn("HPROF_CPU_SAMPLES not implemented, skipping");
                cursor.advance(sz);
              }
              case TAG_CONTROL_SETTINGS -> {
                st.controlRecords++;
                LOG.warn("HPROF_CONTROL_SETTINGS not implemented, skipping");
                cursor.advance(sz);
              }
              case TAG_LOCK_WAIT -> {
                LOG.warn("HPROF_LOCKSTATS_WAIT_TIME not implemented, skipping");
                cursor.advance(sz);
              }
              case TAG_LOCK_HOLD -> {
                LOG.warn("HPROF_LOCKSTATS_HOLD_TIME not implemented, skipping");
                cursor.advance(sz);
              }
              case TAG_HEAP_DUMP_SEGMENT -> {
                st.segmentRecords++;
                submitSegment(sz, cursor, segmentFutures, semaphore);
              }
              case TAG_HEAP_DUMP_END -> {
                // The end marker's body is skipped by its length, and the loop continues with
                // whatever records follow.
                st.segmentEndRecords++;
                cursor.advance(sz);
              }
              default -> {
                // An unknown tag stops the load instead of being skipped by its length.
                LOG.error(
                    "Unknown tag: 0x{} @ offset = {}; sz = {}",
                    Integer.toHexString(tag),
                    cursor.getPosition(),
                    sz);
                throw new RuntimeException(
                    "Unknown tag: 0x"
                        + Integer.toHexString(tag)
                        + " at offset "
                        + (cursor.getPosition() - 1));
              }
            }
            // A handler that reads its body field by field must end exactly at startPos + sz; any
            // drift would leave the loop reading mid-record bytes, so it aborts here.
            if (startPos + sz != cursor.getPosition()) {
              throw new RuntimeException("Start offset = " + startPos + " ; sz = " + sz);
            }
          } catch (IndexOutOfBoundsException eofCaptured) {
            // With an unknown end, running out of data mid-record is reported as a truncated
            // record at its start offset; with a known end, the bounds error is rethrown
            // unchanged.
            if (dataEnd < 0) {
              // A record runs past the end of the stream: the dump is truncated.
              throw new RuntimeException(
                  "Truncated record: tag 0x" + Integer.toHexString(lastTag & 0xFF)
                      + " at offset " + position + " runs past end of stream",
                  eofCaptured);
            }
            throw eofCaptured;
          }
        } while (dataEnd >= 0 ? cursor.getPosition() < dataEnd : heapSource.hasMoreAt(cursor.getPosition()));
        // Once the stream is exhausted, its actual size becomes the end so the final position
        // check still applies.
        if (dataEnd < 0) {
          dataEnd = heapSource.size();
        }
        // The loop must stop exactly at the end; a position past it means the last record overran
        // the region.
        if (cursor.getPosition() != dataEnd) {
          throw new RuntimeException(
              "Error reading end of file, offset = "
                  + cursor.getPosition()
                  + " ; length = "
                  + dataEnd);
        }
      } catch (Throwable t) {
        loopFailure = t;
      }
      // Waits for every Pass-1 task even after a loop failure, so no task is still writing shared
      // state when the error propagates; the loop error wins and task failures are added to it as
      // suppressed.
      CompletionException segFail = awaitAll(segmentFutures);
      if (loopFailure != null) {
        if (segFail != null) {
          loopFailure.addSuppressed(segFail);
        }
        if (loopFailure instanceof RuntimeException re) throw re;
        if (loopFailure instanceof Error e) throw e;
        throw new RuntimeException(loopFailure);
      }
      if (segFail != null) {
        throw segFail;
      }
      // The parsed length is now the source size, whether or not the end was known up front.
      length = heapSource.size();
      st.fileLength = length;
      LOG.info("Pass 0+1 Complete");

      heapSource.releaseWindow();

      // Loads the string table from the heap source, given the class-name string IDs gathered from
      // LOAD_CLASS records.
      strings.load(heapSource, stringIdArray());
      LOG.info("StringDatabase frozen: {} unique strings", strings.size());

      // Resolve string IDs to indices for fast field name lookups during parsing
      weakRefIndex = strings.indexOf(weakRefNameId);
      softRefIndex = strings.indexOf(softRefNameId);
      phantomRefIndex = strings.indexOf(phantomRefNameId);
      finalRefIndex = strings.indexOf(finalRefNameId);
      referentIndex = strings.indexOf(referentNameId);

      // Merge thread-local IDs into final sorted arrays
      objectIds = SegmentedLongArray.merge(objectIdsByThread.values().stream().toList());
      // Releasing the collectors means no object ID may be collected after this point;
      // objectIdSink() would fail.
      objectIdsByThread = null;
      LOG.info("Total unique Object IDs: {}", objectIds.size());

      // Sizes, offsets and visited bits cover only real objects, while class indexes cover
      // nodeCount(), which also includes the synthetic root-range nodes.
      objectSizes = LongWordArray.create(objectIds.size());
      result.sizes = objectSizes;
      if (LOG.isDebugEnabled()) {
        // In debug mode sizes start at -1 so the check after the CSR build can count objects Pass
        // 2 never sized.
        objectSizes.fill(-1);
      }
      objectOffsets = LongWordArray.create(objectIds.size());
      result.offsets = objectOffsets;
      objectClassIndexes = AdaptiveLongArray.create(nodeCount());
      result.typeIds = objectClassIndexes;
      visitedObjects = new LongBitSet(objectIds.size());
      result.visitedObjects = visitedObjects;

      classIds = SegmentedLongArray.merge(classIdsByThread.values().stream().toList());
      classIdsByThread = null;
      LOG.info("Total unique Class IDs: {}", classIds.size());

      // Spill edges to disk when a projected ~3 edges/object at 16 bytes (x2 for growth) would
      // exceed half the JVM headroom, or when little system memory is available.
      String spillProp = System.getProperty("io.ixdatra.edges.spill", "auto");
      // The property forces spilling on or off; any other value, including the default "auto",
      // decides from the object count and memory figures.
      if ("on".equals(spillProp)) {
        spillEdges = true;
      } else if (!"off".equals(spillProp)) {
        long objectCount = objectIds.size();
        // e.g. 10,000,000 objects project 960,000,000 bytes, so auto mode spills when JVM headroom
        // is under about 1.92 GB, or whenever less than 2 GiB of system memory is available.
        long projectedEdgeBytes = objectCount * 3L * 16L * 2L;
        MemoryProbe.MemorySnapshot probe = MemoryProbe.sample();
        long jvmHeadroom = probe.max() - probe.used();
        spillEdges = projectedEdgeBytes > jvmHeadroom / 2 || probe.available() < 2147483648L;
        LOG.info("decideSpillMode: auto \u2014 objects={}, projectedEdgeBytes={} MB, jvmHeadroom={} MB, "
                + "systemAvailable={} MB \u2192 spillEdges={}",
            objectCount, projectedEdgeBytes / (1024 * 1024), jvmHeadroom / (1024 * 1024),
            probe.available() / (1024 * 1024), spillEdges);
      }
      if (spillEdges) {
        MemoryProbe.prepare();
        try {
          // Per-thread edge files are created inside this directory by newEdgeSink.
          spillDir = Files.createTempDirectory("ixdatra-edges-");
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
        // Remove the spill directory even if the JVM exits before the load cleans up.
        final Path spill = spillDir;
        spillCleanupHook = new Thread(() -> deleteSpillDir(spill), "ixdatra-edge-spill-cleanup");
        Runtime.getRuntime().addShutdownHook(spillCleanupHook);
        LOG.info("Spilling Pass-2 edges to disk: {}", spillDir);
      }

      // Link the root range to each GC root type range
      RecordCursor edgeOut = edgeSink();
      // Adds flag-1 edges from the range-1 node to range nodes 2 to 10, which Pass 2 uses per root
      // type: 2 unknown, 3 JNI global, 4 JNI local, 5 Java frame, 6 native stack, 7 sticky class,
      // 8 thread block, 9 monitor used, 10 thread object. The sink is fetched after the spill
      // decision, so it has the right kind.
      long rootRange = refRangeStart(1L);
      for (long rootTypeNum = 2L; rootTypeNum <= 10L; rootTypeNum++) {
        addEdge(edgeOut, rootRange, refRangeStart(rootTypeNum), (byte) 1);
      }

      // Cache primitive array and object array class IDs via class-name strings.
      // Must be populated before Pass 2
      Arrays.fill(primArrayObjectIndexes, -1L);
      Arrays.fill(primArrayClassIndexes, -1L);
      Arrays.fill(objArrayTypeIds, -1L);
      Arrays.fill(objArrayTypeObjectIndexes, -1L);
      Arrays.fill(objArrayTypeIndexes, -1L);
      // Visits every class-ID-to-name entry once, matching each name against the primitive-array
      // names, java/lang/Class and the cached object-array names.
      stringIds.forEach(
          (classObjectId, stringId) -> {
            String classNameStr = strings.getByAddress(stringId);
            for (int i = 0; i < PRIMITIVE_ARRAY_NAMES.length; i++) {
              if (PRIMITIVE_ARRAY_NAMES[i].equals(classNameStr)) {
                // Both indexes are kept: the class index feeds objectClassIndexes, while the dense
                // object index is the target of class edges.
                primArrayClassIndexes[i] = classIndexOf(classObjectId);
                primArrayObjectIndexes[i] = objectIndexOf(classObjectId);
                break;
              }
            }
            if (CLASS_CLASS_NAME.equals(classNameStr)) {
              classClassIndex = classIndexOf(classObjectId);
              classClassObjectIndex = objectIndexOf(classObjectId);
            }
            for (int i = 0; i < OBJECT_ARRAY_CLASS_NAMES.length; i++) {
              if (OBJECT_ARRAY_CLASS_NAMES[i].equals(classNameStr)) {
                objArrayTypeIds[i] = classObjectId;
                objArrayTypeObjectIndexes[i] = objectIndexOf(classObjectId);
                objArrayTypeIndexes[i] = classIndexOf(classObjectId);
                break;
              }
            }
          });
      for (int i = 0; i < PRIMITIVE_ARRAY_NAMES.length; i++) {
        // Missing entries stay -1 and only produce a warning; primitive arrays of that type then
        // receive that -1 in Pass 2.
        if (primArrayClassIndexes[i] == -1) {
          LOG.warn("No real class found for primitive array type {}", PRIMITIVE_ARRAY_NAMES[i]);
        }
      }
      if (classClassIndex == -1) {
        LOG.warn("No class found for java/lang/Class; CLASS_DUMP objects will have no class attribution");
      }

      // For 8-byte identifiers without an explicit format, switch to compressed references when
      // Pass 1 saw overlapping object array records.
      if (identifierSize == 8 && formatOverride == null) {
        // The overlap flag was set by Pass-1 tasks; objectHeaderSize is recomputed before decoders
        // are built because instance sizes depend on it.
        if (sawCompressedOverlap) {
          // The replacement keeps the JDK version and turns on both compressed references and
          // compressed class pointers.
          format = new HeapFormat(true, true, false, format.jdkVersion());
          compressedOops = true;
          objectHeaderSize = format.objectHeaderSize(identifierSize);
          LOG.info("Detected compressed references; using compressedOops=true compressedClassPointers=true objectHeaderSize={}", objectHeaderSize);
        } else {
          LOG.info("No compressed-reference overlap found in object arrays; assuming uncompressed oops (objectHeaderSize={})", objectHeaderSize);
        }
      }

      // Merge thread-local ClassDump maps
      LOG.info("Merging {} thread-local ClassDump maps", classDumpsByThread.size());
      long mergeStart = System.nanoTime();
      // Pre-sizing the merged map from the per-thread totals avoids rehashing; if a class ID
      // appears in more than one thread map, the last map copied wins.
      int totalDumps = classDumpsByThread.values().stream().mapToInt(Map::size).sum();
      LOG.info("Total ClassDumps across all threads: {}", totalDumps);
      Map<Long, ClassDump> dumps = new HashMap<>(totalDumps);
      for (Map<Long, ClassDump> threadMap : classDumpsByThread.values()) {
        dumps.putAll(threadMap);
      }
      // After this, classDumpMap() can no longer be used, so no class dump may be collected later.
      classDumpsByThread = null;
      LOG.info("Merged {} ClassDumps in {} ms", dumps.size(), (System.nanoTime() - mergeStart) / 1E06);

      // Create class decoders
      LOG.info("Creating class decoders for {} classes; compressedOops={}; objectHeaderSize={}", dumps.size(), compressedOops, objectHeaderSize);
      // classIds comes from the same class-dump records, so each dump's class index falls inside
      // this array.
      classDecoders = new HeapRecord[dumps.size()];
      superIndexes = new int[dumps.size()];
      Arrays.fill(superIndexes, -1);
      // Reusable chain buffer - cleared and refilled per class, avoids per-class allocation
      var chainBuffer = new ArrayList<ClassDump>();
      // [0] = total field count, [1] = total field name count
      int[] fieldCounts = new int[2];
      // The chain buffer and counts are reset at the top of each iteration, since they are reused
      // across classes.
      for (ClassDump dump : dumps.values()) {
        chainBuffer.clear();
        fieldCounts[0] = 0;
        fieldCounts[1] = 0;

        long classId = dump.id();
        final long decoderIndex = classIndexOf(classId);
        if (dump.superId() != 0) superIndexes[(int) decoderIndex] = (int) classIndexOf(dump.superId());

        // Returns the reference flavor (0, 2, 4, 8 or 16) and fills chainBuffer leaf class first,
        // leaving out classes with no instance fields.
        byte jlRefType = collectClassChain(dump, dumps, chainBuffer, fieldCounts);
        int totalFields = fieldCounts[0];
        int totalFieldNames = fieldCounts[1];

        // Determine array type from the class name
        int arrayType;
        // Array type codes: 3 for java/lang/Class itself, 1 for primitive-array classes, 2 for any
        // other name starting with "[", 0 for plain classes, including classes whose name is
        // unknown and shown as hex.
        if (decoderIndex == classClassIndex) {
          arrayType = 3;
        } else {
          // classNameOf turns slashes into dots, e.g. "[Ljava/lang/Object;" becomes
          // "[Ljava.lang.Object;", which still starts with "[".
          String className = classNameOf(decoderIndex);
          if (PRIMITIVE_ARRAY_NAME_SET.contains(className)) {
            arrayType = 1;
          } else if (className.startsWith("[")) {
            arrayType = 2;
          } else {
            arrayType = 0;
          }
        }

        // Allocate flat buffers and fill from chainBuffer
        byte[] fieldTypes = totalFields > 0 ? new byte[totalFields] : HprofUtil.EMPTY_BYTES;
        // Pass 1 stores one type and one name ID per field, so both totals are equal and the two
        // buffers line up index for index.
        int[] fieldNameIndexes = totalFieldNames > 0 ? new int[totalFieldNames] : HprofUtil.EMPTY_INTS;
        // A non-empty chain holds only classes with fields, so chainArr is non-null exactly when
        // totalFields > 0 and fillBuffers runs.
        int[] chainArr = chainBuffer.isEmpty() ? null : new int[chainBuffer.size()];
        if (totalFields > 0) {
          fillBuffers(chainBuffer, fieldTypes, fieldNameIndexes, chainArr);
        }

        // References count 4 bytes with compressed references, else the identifier size.
        int refWidth = compressedOops ? 4 : identifierSize;
        long size = computeAlignedOrFlat(chainBuffer, fieldTypes, refWidth, (byte) arrayType);
        // Bytes of the instance size not covered by the declared fields (plain instances only)
        int rawFields = 0;
        // rawFields is the layout size minus the plain sum of field widths, i.e. the padding the
        // layout added; arrays and field-less classes keep 0.
        if (arrayType == 0 && totalFields > 0) {
          rawFields = (int) (size - totalFieldSize(fieldTypes, refWidth));
        }
        // Only reference classes with an object field named "referent" get a slot; all others get
        // -1.
        int referentIdx = findReferenceSlot(fieldNameIndexes, fieldTypes, jlRefType, referentIndex);
        // Falls back to string ID 0 when no LOAD_CLASS record named this class.
        int nameIdx = strings.indexOf(stringIds.getOrDefault(classId, 0L));
        classDecoders[(int) decoderIndex] =
            new HeapRecord(
                nameIdx, fieldTypes, fieldNameIndexes, size, referentIdx,
                jlRefType, (byte) arrayType, rawFields, chainArr);
      }
      // Class names can no longer be looked up by class ID after this, so classNameOf and
      // collectClassChain must not run later.
      stringIds = null;

      LOG.info("Pass 2, heap dump count: {}", segmentOffsets.size());

      // Submit all heap dump segments for parallel processing
      List<CompletableFuture<Void>> futures = new ArrayList<>();
      // Pass 2 queues one task per segment at once, with no semaphore; every task reads the frozen
      // ID arrays and decoders and writes its own per-thread sinks.
      for (long segLong = 0; segLong < segmentOffsets.size(); segLong++) {
        long segmentOffset = segmentOffsets.get(segLong);
        futures.add(
            CompletableFuture.runAsync(() -> scanSegmentEdges(segmentOffset), executor));
      }
      // Wait for all parallel futures to complete
      CompletionException pass2Fail = awaitAll(futures);
      // Pass-2 failures are thrown only after every task has finished.
      if (pass2Fail != null) {
        throw pass2Fail;
      }
      segmentOffsets.close();
      segmentOffsets = null;
      st.pass2Nanos = System.nanoTime();
      LOG.info("Pass 2 Complete");

      // Each entry packs the root type in the top 8 bits over a dense index.
      result.gcRoots = SegmentedLongArray.merge(gcRootsByThread.values().stream().toList());
      gcRootsByThread = null;
      LOG.info("Total GC root entries (deduped by type): {}", result.gcRoots.size());

      // Convert edge sinks into edge arrays.
      EdgeArray[] raw;
      // Spilled edges are concatenated into two files; in-memory sinks are FileRecordCursor
      // objects whose from and to arrays are concatenated in the same thread order, so entry i of
      // both arrays is one edge.
      if (spillEdges) {
        raw = collectSpilledEdgeArrays();
      } else {
        List<FileRecordCursor> recs = edgeSinksByThread.values().stream()
            .map(c -> (FileRecordCursor) c).toList();
        raw = new EdgeArray[] {
            SegmentedLongArray.concatenate(recs.stream().map(r -> r.fromEdges).toList()),
            SegmentedLongArray.concatenate(recs.stream().map(r -> r.toEdges).toList())};
      }
      // Released here, so closeEdgeSinks in the finally block has nothing left to close on
      // success.
      edgeSinksByThread = null;
      LOG.info("Graph Edge count: {}", raw[0].size());

      // Provision the cache dir: stale files are deleted before the new manifest is written.
      if (result.cacheDir != null) {
        try {
          Files.createDirectories(result.cacheDir);
          Path cacheDir = result.cacheDir;
          Path manifest = cacheDir.resolve("cache.manifest");
          String expected = manifestText(rawLength);
          // A manifest counts as valid only when its trimmed text equals manifestText for the raw
          // file length; e.g. a 2,000,000-byte dump expects
          // hprof.size=2000000;cache.layout=3;gz.index=1.
          boolean manifestValid = Files.exists(manifest)
              && Files.readString(manifest, StandardCharsets.UTF_8).strip().equals(expected);
          if (!manifestValid) {
            List<Path> stale = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(cacheDir)) {
              // Paths are deleted in reverse sorted order, so files inside a subdirectory go
              // before the subdirectory itself; the cache dir itself is kept.
              walk.filter(p -> !p.equals(cacheDir))
                  .sorted(Comparator.reverseOrder())
                  .forEach(p -> {
                    try {
                      Files.deleteIfExists(p);
                    } catch (IOException ex) {
                      LOG.warn("Could not delete stale cache file {}: {}", p, ex.getMessage());
                      stale.add(p);
                    }
                  });
            }
            if (!stale.isEmpty()) {
              // Any file that could not be deleted aborts provisioning instead of reusing a cache
              // with old contents.
              throw new IOException("Could not delete stale cache file(s) " + stale
                  + "; refusing to reuse cache dir " + cacheDir
                  + ": a stale-layout CSR cache would silently corrupt dominator/retained results");
            }
            // The new manifest is written only after every stale file is gone.
            Files.writeString(manifest, expected, StandardCharsets.UTF_8);
            LOG.info("CSR cache invalidated (hprof size changed); rebuilding under {}", cacheDir);
          }
        } catch (IOException e) {
          // An I/O failure disables caching for the rest of the load rather than failing it;
          // GraphBuilder then receives a null cache dir.
          LOG.warn("Cannot create CSR cache dir {} ({}); caching disabled", result.cacheDir, e.getMessage());
          result.cacheDir = null;
        }
      }

      // Persist the gz member index (if any) so a reopen can reuse it.
      if (result.cacheDir != null) {
        try {
          // A failure to persist the index is only logged; the load still succeeds.
          heapSource.persistMemberIndex(result.cacheDir.resolve(GZ_INDEX_FILE_NAME));
        } catch (RuntimeException ex) {
          LOG.warn("Could not persist gz member index under {} ({}); reopen will rebuild it",
              result.cacheDir, ex.getMessage());
        }
      }

      // Convert edges into a forward CSR and a reverse CSR.
      GraphBuilder.CsrPair[] csrs;
      try {
        // The from and to edge arrays are closed even if the build throws.
        csrs = GraphBuilder.build(raw, nodeCount(), result.cacheDir, executor);
      } finally {
        raw[0].close();
        raw[1].close();
      }
      GraphBuilder.CsrPair forward = csrs[0];
      GraphBuilder.CsrPair reverse = csrs[1];

      // Debug: check for objects with zero offset/size
      if (LOG.isDebugEnabled()) {
        // Debug-only counts; one zero offset and one unset size are expected for the reserved 0
        // ID, so only other totals are logged.
        long nullOffsets = 0;
        for (long index = 0; index < objectIds.size(); index++) {
          if (objectOffsets.get(index) == 0) {
            nullOffsets++;
          }
        }
        if (nullOffsets != 1) {
          LOG.info("Objects with zero offset: {}", nullOffsets);
        }
        long negOneSizes = 0;
        for (long index = 0; index < objectSizes.size(); index++) {
          if (objectSizes.get(index) == -1) {
            negOneSizes++;
          }
        }
        if (negOneSizes != 1) {
          LOG.info("Objects with unset size: {}", negOneSizes);
        }
      }

      // Convert the serial -> string map into a dense int[] sized by the max key.
      int[] classNameIndexes;
      if (classNameIdsBySerial.size() == 0) {
        classNameIndexes = new int[0];
      } else {
        long[] maxKey = {-1};
        classNameIdsBySerial.forEach((k, v) -> {
          if (k > maxKey[0]) maxKey[0] = k;
        });
        if (maxKey[0] < 0) {
          classNameIndexes = new int[0];
        } else {
          // e.g. class serials 1, 3 and 7 give an array of length 8 holding the name string
          // indexes at 1, 3 and 7 and -1 in every other slot.
          int[] nameIndexes = new int[(int) maxKey[0] + 1];
          Arrays.fill(nameIndexes, -1);
          classNameIdsBySerial.forEach((k, v) -> nameIndexes[(int) k] = strings.indexOf(v));
          classNameIndexes = nameIndexes;
        }
      }
      classNameIdsBySerial = null;

      // Populate the result from loader-local state.
      result.addressIndex = objectIds;
      result.classRefs = classIds;
      result.records = classDecoders;
      result.superIndexes = superIndexes;
      result.forward = forward;
      result.reverse = reverse;
      result.strings = strings;
      result.identifierSize = identifierSize;
      result.format = format;
      // Recomputed from the final format, which may have switched to compressed references after
      // Pass 1.
      result.objectHeaderSize = format.objectHeaderSize(identifierSize);
      result.compressedRefs = format.compressedOops();
      result.parsedLength = length;
      result.heapTimestamp = heapDumpTimestamp;
      result.classLoaderIdCount = classLoaderIds.size();
      // Total of all root sub-records counted in Pass 1, across the nine root types.
      result.gcRootRecords =
          st.rootUnknownCount.sum()
              + st.rootJniGlobalCount.sum()
              + st.rootJniLocalCount.sum()
              + st.rootJavaFrameCount.sum()
              + st.rootNativeStackCount.sum()
              + st.rootStickyClassCount.sum()
              + st.rootThreadBlockCount.sum()
              + st.rootMonitorUsedCount.sum()
              + st.rootThreadObjectCount.sum();
      result.threadRoots = threadRoots;
      result.threadNameIds = threadNameIds;
      result.stackFrames = stackFrames;
      result.stackTraces = stackTraces;
      result.classNameIndexes = classNameIndexes;
      result.sourceInfo = heapSource.sourceInfo().orElse(null);
      if (heapSource instanceof GzipHeapSource gz) {
        result.gzMembers = gz.memberCount();
        result.gzIndex = gz.memberIndex();
      }

      // Later string reads go through the result's own source, as the loader closes its one below.
      strings.setSupplier(result::stringSource);
      result.executor = executor;

      // Builds the result's lookup tables from the state copied above, with or without a format
      // override.
      result.finishLoad();

      // End timing
      st.endNanos = System.nanoTime();
    } catch (Throwable t) {
      failure = t;
    } finally {
      // Sinks are closed before the heap source and before spill files are deleted, so no spill
      // file is still open when deleteSpillFiles removes it.
      closeEdgeSinks();
      if (heapSource != null) {
        try {
          heapSource.close();
        } catch (RuntimeException e) {
          if (failure != null) {
            // A close failure is attached to an earlier failure rather than hiding it, or becomes
            // the failure when the load itself succeeded.
            failure.addSuppressed(e);
          } else {
            failure = e;
          }
        }
      }
      deleteSpillFiles();
    }
    if (failure != null) {
      // Rethrows with the original type: exceptions and errors directly, any other throwable
      // wrapped.
      if (failure instanceof Exception e) throw e;
      if (failure instanceof Error e) throw e;
      throw new RuntimeException(failure);
    }
  }

  /** Closes every thread's edge sink that is still registered; close failures are ignored. */
  private void closeEdgeSinks() {
    // The map is null after edges are collected, so on success there is nothing to do here.
    if (edgeSinksByThread == null) {
      return;
    }
    for (RecordCursor sink : edgeSinksByThread.values()) {
      try {
        sink.close();
      } catch (IOException | RuntimeException ignored) {
        // Best-effort only.
      }
    }
  }

  /** Removes this load's spill directory (if it created one) and its shutdown hook. Idempotent. */
  private void deleteSpillFiles() {
    if (spillDir == null) {
      return;
    }
    // The hook is removed only after the directory is gone, so the directory stays covered until
    // then.
    deleteSpillDir(spillDir);
    if (spillCleanupHook != null) {
      try {
        Runtime.getRuntime().removeShutdownHook(spillCleanupHook);
      } catch (IllegalStateException ignore) {
        // JVM already shutting down — the hook is (or is about to be) running anyway.
      }
      spillCleanupHook = null;
    }
    spillDir = null;
  }

  /** Best-effort deletion of the files in {@code dir} and the directory itself. */
  private static void deleteSpillDir(Path dir) {
    // Only entries directly inside dir are removed; if anything remains, the directory delete
    // fails and is ignored.
    try (var files = Files.list(dir)) {
      files.forEach(f -> {
        try {
          Files.delete(f);
        } catch (Throwable ignore) {
          // Best-effort only.
        }
      });
    } catch (Throwable ignore) {
      // Best-effort only.
    }
    try {
      Files.deleteIfExists(dir);
    } catch (Throwable ignore) {
      // Best-effort only.
    }
  }

  /** Links the root range to each GC root type range. */
  private void linkRootEdges() {
    // Uses the calling thread's sink, so the spill mode must already be decided.
    RecordCursor out = edgeSink();
    long rootStart = refRangeStart(1L);
    // Ranges 2 to 10 are the per-root-type source nodes that the Pass-2 root handlers link to;
    // each gets one flag-1 edge from range 1.
    for (long kind = 2L; kind <= 10L; kind++) {
      addEdge(out, rootStart, refRangeStart(kind));
    }
  }

  /** Per-thread edge sinks → the from/to edge arrays the CSR build expects. */
  private EdgeArray[] collectEdgeArrays() throws IOException {
    if (spillEdges) {
      return collectSpilledEdgeArrays();
    }
    // The cast holds because newEdgeSink creates FileRecordCursor sinks whenever spilling is off.
    List<FileRecordCursor> recs = edgeSinksByThread.values().stream()
        .map(c -> (FileRecordCursor) c).toList();
    return new EdgeArray[] {
        SegmentedLongArray.concatenate(recs.stream().map(r -> r.fromEdges).toList()),
        SegmentedLongArray.concatenate(recs.stream().map(r -> r.toEdges).toList())};
  }

  /**
   * Spill-mode edge collection: closes the per-thread sinks, concatenates their from/to files into
   * one from-file and one to-file, deletes the per-thread files and opens both outputs.
   */
  private EdgeArray[] collectSpilledEdgeArrays() throws IOException {
    // Each sink is closed before its files are copied, so their contents are complete.
    for (RecordCursor c : edgeSinksByThread.values()) {
      c.close();
    }
    List<Path> fromTemps = edgeSinksByThread.values().stream()
        .map(c -> ((DualFileRecorder) c).primaryPath).toList();
    List<Path> toTemps = edgeSinksByThread.values().stream()
        .map(c -> ((DualFileRecorder) c).secondaryPath).toList();
    Path fromOut = spillDir.resolve("edges-from.bin");
    Path toOut = spillDir.resolve("edges-to.bin");
    concatEdgeFiles(fromTemps, fromOut);
    concatEdgeFiles(toTemps, toOut);
    // Per-thread files are deleted once copied, leaving only the two combined files in the spill
    // directory.
    for (Path p : fromTemps) Files.deleteIfExists(p);
    for (Path p : toTemps) Files.deleteIfExists(p);
    LongWordArray from = LongWordArray.open(fromOut);
    try {
      // If opening the second file fails, the already opened first one is closed before the error
      // propagates.
      return new EdgeArray[] {from, LongWordArray.open(toOut)};
    } catch (IOException | RuntimeException openFailure) {
      from.close(); // release the side already opened
      throw openFailure;
    }
  }

  /** Writes an 8-byte magic header followed by the contents of every part into {@code target}. */
  private static void concatEdgeFiles(List<Path> parts, Path target) throws IOException {
    try (FileChannel fc = FileChannel.open(target, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
        StandardOpenOption.TRUNCATE_EXISTING)) {
      ByteBuffer header = ByteBuffer.allocate(8).putLong(LongWordArray.EDGE_FILE_MAGIC);
      header.flip();
      // A channel write can write fewer bytes than remain, so it repeats until the buffer is
      // drained.
      while (header.hasRemaining()) {
        fc.write(header);
      }
      for (Path part : parts) {
        try (FileChannel src = FileChannel.open(part, StandardOpenOption.READ)) {
          long size = src.size();
          // transferTo may copy less than asked, so the loop continues from the copied count until
          // the whole part is appended.
          for (long copied = 0; copied < size; ) {
            copied += src.transferTo(copied, size - copied, fc);
          }
        }
      }
    }
  }

  /**
   * Appends another 0 ID to the calling thread's object-ID collector; it must run before those
   * collectors are merged and released.
   */
  private void flushFrames() {
    objectIdSink().append(0L);
  }

  /**
   * Node index of a synthetic root range: 1 is the top node and 2 to 10 are one per root type;
   * valid only after objectIds is merged.
   */
  private long refRangeStart(long range) {
    return HprofUtil.rangeStart(objectIds.size(), range);
  }

  /**
   * Node count derived from the object count; it bounds checkDenseId, sizes objectClassIndexes and
   * is passed to the CSR build.
   */
  private long nodeCount() {
    return HprofUtil.nodeCount(objectIds.size());
  }

  /**
   * Collects the map's values, the name string IDs, not the class IDs; several classes sharing a
   * name contribute the same ID more than once.
   */
  private long[] stringIdArray() {
    long[] ids = new long[stringIds.size()];
    int[] idx = {0};
    stringIds.forEach((id, str) -> ids[idx[0]++] = str);
    return ids;
  }

  /** Resolves the primitive array, java/lang/Class and object array class IDs from class names. */
  private void resetPrimitiveClassIds() {
    // Must run after objectIds and classIds are merged and before stringIds is released, since it
    // resolves both indexes from class-name entries.
    Arrays.fill(primArrayObjectIndexes, -1L);
    Arrays.fill(primArrayClassIndexes, -1L);
    Arrays.fill(objArrayTypeIds, -1L);
    Arrays.fill(objArrayTypeObjectIndexes, -1L);
    Arrays.fill(objArrayTypeIndexes, -1L);
    stringIds.forEach(
        (classObjectId, stringId) -> {
          String classNameStr = strings.getByAddress(stringId);
          for (int i = 0; i < PRIMITIVE_ARRAY_NAMES.length; i++) {
            if (PRIMITIVE_ARRAY_NAMES[i].equals(classNameStr)) {
              primArrayClassIndexes[i] = classIndexOf(classObjectId);
              primArrayObjectIndexes[i] = objectIndexOf(classObjectId);
              break;
            }
          }
          if (CLASS_CLASS_NAME.equals(classNameStr)) {
            classClassIndex = classIndexOf(classObjectId);
            classClassObjectIndex = objectIndexOf(classObjectId);
          }
          for (int i = 0; i < OBJECT_ARRAY_CLASS_NAMES.length; i++) {
            if (OBJECT_ARRAY_CLASS_NAMES[i].equals(classNameStr)) {
              objArrayTypeIds[i] = classObjectId;
              objArrayTypeObjectIndexes[i] = objectIndexOf(classObjectId);
              objArrayTypeIndexes[i] = classIndexOf(classObjectId);
              break;
            }
          }
        });
    for (int i = 0; i < PRIMITIVE_ARRAY_NAMES.length; i++) {
      if (primArrayClassIndexes[i] == -1) {
        LOG.warn("No real class found for primitive array type {}", PRIMITIVE_ARRAY_NAMES[i]);
      }
    }
    if (classClassIndex == -1) {
      LOG.warn("No class found for java/lang/Class; CLASS_DUMP objects will have no class attribution");
    }
  }

  /**
   * Checks the header, reads the identifier size and timestamp, then runs the top-level record
   * loop on a fresh cursor, queuing Pass-1 tasks for heap-dump records and waiting for them;
   * recordLength is the region end (negative for unknown) and fileLength caps record sizes when it
   * is unknown.
   */
  private void parseHeapSegment(long recordLength, long fileLength) {
    long length = recordLength;
    MemoryCursor cursor = new MemoryCursor(heapSource);
    checkHeader(cursor);
    heapSource.beginRecords();
    readIdentifierSize(cursor);
    readTimestamp(cursor);
    List<CompletableFuture<Void>> segFutures = new ArrayList<>();
    int nThreads =
        executor instanceof ThreadPoolExecutor tpe && tpe.getCorePoolSize() > 0
            ? tpe.getCorePoolSize() << 1
            : Math.max(4, Runtime.getRuntime().availableProcessors() << 1);
    // Bounds queued segment tasks the same way as loadGraph: twice a nonzero core pool size, or
    // twice the processor count with a floor of 4.
    final Semaphore semaphore = new Semaphore(nThreads);
    byte lastTag = 0;
    Throwable loopFailure = null;
    try {
      do {
        long position = cursor.getPosition();
        try {
          byte tag = cursor.readByte();
          lastTag = tag;
          cursor.advance(4); // Read and ignore the timestamp
          long sz = cursor.readUnsignedInt();
          long startPos = cursor.getPosition();

          if (sz < 0 || (length >= 0 ? sz > length - startPos : sz > fileLength)) {
            throw new RuntimeException(
                "Invalid record size: " + sz + " at offset " + (cursor.getPosition() - 4));
          }
          switch (tag) {
            case TAG_STRING -> {
              st.utf8Records++;
              long strLength = readUtf8(sz, cursor);
              st.utf8Bytes += strLength;
            }
            case TAG_LOAD_CLASS -> {
              st.loadClassRecords++;
              readLoadClass(cursor);
            }
            case TAG_UNLOAD_CLASS -> {
              st.unloadClassRecords++;
              LOG.warn("HPROF_UNLOAD_CLASS not implemented, skipping");
              cursor.advance(sz);
            }
            case TAG_STACK_FRAME -> {
              st.stackFrameRecords++;
              readStackFrame(cursor);
            }
            case TAG_STACK_TRACE -> {
              st.stackTraceRecords++;
              readStackTrace(cursor);
            }
            case TAG_ALLOC_SITES -> {
              st.allocSiteRecords++;
              LOG.warn("HPROF_ALLOC_SITES not implemented, skipping");
              cursor.advance(sz);
            }
            case TAG_HEAP_SUMMARY -> {
              st.heapSummaryRecords++;
              LOG.warn("HPROF_HEAP_SUMMARY not implemented, skipping");
              cursor.advance(sz);
            }
            case TAG_START_THREAD -> {
              st.startThreadRecords++;
              readStartThread(cursor);
            }
            case TAG_END_THREAD -> {
              st.endThreadRecords++;
              LOG.warn("HPROF_END_THREAD not implemented, skipping");
              cursor.advance(sz);
            }
            case TAG_HEAP_DUMP -> {
              st.heapDumpRecords++;
              submitSegment(sz, cursor, segFutures, semaphore);
            }
            case TAG_CPU_SAMPLES -> {
              st.cpuSampleRecords++;
              LOG.warn("HPROF_CPU_SAMPLES not implemented, skipping");
              cursor.advance(sz);
            }
            case TAG_CONTROL_SETTINGS -> {
              st.controlRecords++;
              LOG.warn("HPROF_CONTROL_SETTINGS not implemented, skipping");
              cursor.advance(sz);
            }
            case TAG_LOCK_WAIT -> {
              LOG.warn("HPROF_LOCKSTATS_WAIT_TIME not implemented, skipping");
              cursor.advance(sz);
            }
            case TAG_LOCK_HOLD -> {
              LOG.warn("HPROF_LOCKSTATS_HOLD_TIME not implemented, skipping");
              cursor.advance(sz);
            }
            case TAG_HEAP_DUMP_SEGMENT -> {
              st.segmentRecords++;
              submitSegment(sz, cursor, segFutures, semaphore);
            }
            case TAG_HEAP_DUMP_END -> {
              st.segmentEndRecords++;
              cursor.advance(sz);
            }
            default -> {
              LOG.error(
                  "Unknown tag: 0x{} @ offset = {}; sz = {}",
                  Integer.toHexString(tag),
                  cursor.getPosition(),
                  sz);
              throw new RuntimeException(
                  "Unknown tag: 0x"
                      + Integer.toHexString(tag)
                      + " at offset "
                      + (cursor.getPosition() - 1));
            }
          }
          if (startPos + sz != cursor.getPosition()) {
            throw new RuntimeException("Start offset = " + startPos + " ; sz = " + sz);
          }
        } catch (IndexOutOfBoundsException eofCaptured) {
          if (length < 0) {
            throw new RuntimeException(
                "Truncated record: tag 0x" + Integer.toHexString(lastTag & 0xFF)
                    + " at offset " + position + " runs past end of stream",
                eofCaptured);
          }
          throw eofCaptured;
        }
      } while (length >= 0 ? cursor.getPosition() < length : heapSource.hasMoreAt(cursor.getPosition()));
      if (length < 0) {
        length = heapSource.size();
      }
      if (cursor.getPosition() != length) {
        throw new RuntimeException(
            "Error reading end of file, offset = "
                + cursor.getPosition()
                + " ; length = "
                + length);
      }
    } catch (Throwable t) {
      loopFailure = t;
    }

    // Waits for every queued task before surfacing either failure; a loop failure wins and task
    // failures are added to it as suppressed.
    CompletionException segFail = awaitAll(segFutures);
    if (loopFailure != null) {
      if (segFail != null) {
        loopFailure.addSuppressed(segFail);
      }
      if (loopFailure instanceof RuntimeException re) throw re;
      if (loopFailure instanceof Error e) throw e;
      throw new RuntimeException(loopFailure);
    }
    if (segFail != null) {
      throw segFail;
    }
  }

  /**
   * Joins every future in {@code futures}, waiting for all of them even when some fail. Returns the
   * first {@link CompletionException} (later failures are suppressed onto it) or {@code null} when
   * all succeeded; cancellations are ignored.
   */
  private static CompletionException awaitAll(List<CompletableFuture<Void>> futures) {
    // Every future is joined in order even after a failure, so no task is left running when the
    // method returns.
    CompletionException first = null;
    for (CompletableFuture<Void> future : futures) {
      try {
        future.join();
      } catch (CompletionException ex) {
        // Only the first failure is returned; later ones ride along as suppressed exceptions.
        if (first == null) {
          first = ex;
        } else {
          first.addSuppressed(ex);
        }
      } catch (CancellationException ignored) {
        // a cancelled segment has no result to surface
      }
    }
    return first;
  }

  /**
   * Starts one task per recorded segment offset on executor without a bound, then throws the first
   * failure once all have finished.
   */
  private void forEachSegment(LongConsumer visitDumpRecords) {
    List<CompletableFuture<Void>> fDumps = new ArrayList<>();
    for (long segLong = 0; segLong < segmentOffsets.size(); segLong++) {
      long segmentOffset = segmentOffsets.get(segLong);
      fDumps.add(
          CompletableFuture.runAsync(
              () -> visitDumpRecords.accept(segmentOffset), executor));
    }
    CompletionException failure = awaitAll(fDumps);
    if (failure != null) throw failure;
  }

  /** Pass 1 over one heap-dump segment: collects object/class IDs, class dumps and thread roots. */
  private void indexSegment(long segmentOffset) {
    try {
      MemoryCursor cursor = new MemoryCursor(heapSource);
      cursor.setPointerSize(identifierSize);
      // segmentOffset points at the record's u4 body length, so reading it leaves the cursor on
      // the first sub-record and gives the bytes to process.
      cursor.setPosition(segmentOffset);
      long remainder = cursor.readUnsignedInt();
      long[] prevObjArray = {-1L, 0L}; // start and end of the previous object array
      while (remainder > 0) {
        long recordStart = cursor.getPosition();
        byte subTag = cursor.readByte();
        switch (subTag) {
          case SUB_ROOT_UNKNOWN -> {
            st.rootUnknownCount.increment();
            // advancePointer() skips one identifier, the root's object ID; Pass 1 needs
            // nothing from this root.
            cursor.advancePointer();
          }
          case SUB_ROOT_JNI_GLOBAL -> {
            st.rootJniGlobalCount.increment();
            // JNI global root: the object ID and the global reference ID.
            cursor.advance(cursor.getPointerSize() + cursor.getPointerSize());
          }
          case SUB_ROOT_JNI_LOCAL -> {
            st.rootJniLocalCount.increment();
            // Object ID, thread serial and frame number.
            cursor.advance(cursor.getPointerSize() + 4 + 4);
          }
          case SUB_ROOT_JAVA_FRAME -> {
            st.rootJavaFrameCount.increment();
            cursor.advance(cursor.getPointerSize() + 4 + 4);
          }
          case SUB_ROOT_NATIVE_STACK -> {
            st.rootNativeStackCount.increment();
            // Object ID and thread serial.
            cursor.advance(cursor.getPointerSize() + 4);
          }
          case SUB_ROOT_STICKY_CLASS -> {
            st.rootStickyClassCount.increment();
            cursor.advancePointer();
          }
          case SUB_ROOT_THREAD_BLOCK -> {
            st.rootThreadBlockCount.increment();
            cursor.advance(cursor.getPointerSize() + 4);
          }
          case SUB_ROOT_MONITOR_USED -> {
            st.rootMonitorUsedCount.increment();
            cursor.advancePointer();
          }
          case SUB_ROOT_THREAD_OBJECT -> {
            st.rootThreadObjectCount.increment();
            long objectId = cursor.readPointer();
            int threadSerial = cursor.readInt();
            cursor.advance(4); // Skip stackSerial
            // A thread-object root with ID 0 is ignored; otherwise its serial is mapped here,
            // since Pass-2 roots resolve their thread through this map after the pass ends.
            if (objectId != 0) {
              threadIdsBySerial.put(threadSerial, objectId);
            }
          }
          case SUB_CLASS_DUMP -> {
            st.classDumpCount.increment();
            long classObjectId = cursor.readPointer();
            if (HprofUtil.isSpecial(classObjectId)) st.unalignedClassDumps.increment();
            // Every class is also an object, so its ID goes into both collectors.
            objectIdSink().append(classObjectId);
            classIdSink().append(classObjectId);
            cursor.advance(4); // Stack trace serial number
            long superClassId = cursor.readPointer();
            cursor.advancePointer(); // classLoaderId
            cursor.advancePointer(); // signersId
            cursor.advancePointer(); // protectionDomainId
            cursor.advancePointer(); // reserved1
            cursor.advancePointer(); // reserved2
            long instanceSize = cursor.readUnsignedInt();

            int constPoolCount = cursor.readUnsignedShort(); // constant pool
            st.constantPoolEntries.add(constPoolCount);
            for (int i2 = 0; i2 < constPoolCount; i2++) {
              // Each constant-pool entry is a 2-byte index, a type byte and a value whose width
              // HprofUtil.skipValue derives from the type.
              cursor.advance(2); // constant pool index
              byte constantPoolType = cursor.readByte();
              HprofUtil.skipValue(constantPoolType, cursor);
            }
            int staticFieldCount = cursor.readUnsignedShort();
            for (int i2 = 0; i2 < staticFieldCount; i2++) {
              // Static fields are a name ID, a type byte and a value; Pass 1 skips them all, as
              // their references become edges in Pass 2.
              cursor.advancePointer(); // ID field name
              HprofUtil.skipValue(cursor.readByte(), cursor);
            }
            // Instance field descriptors are kept, one type and one name ID per field, for
            // building the class decoder.
            int fieldCount = cursor.readUnsignedShort();
            byte[] fieldTypes;
            long[] fieldNameIds;
            if (fieldCount == 0) {
              fieldTypes = HprofUtil.EMPTY_BYTES;
              fieldNameIds = HprofUtil.EMPTY_LONGS;
            } else {
              fieldTypes = new byte[fieldCount];
              fieldNameIds = new long[fieldCount];
              for (int i2 = 0; i2 < fieldCount; i2++) {
                long fieldNameId = cursor.readPointer();
                fieldTypes[i2] = cursor.readByte();
                fieldNameIds[i2] = fieldNameId;
              }
            }

            ClassDump classDump =
                new ClassDump(
                    classObjectId, superClassId, fieldTypes, fieldNameIds, instanceSize);
            classDumpMap().put(classObjectId, classDump);
          }
          case SUB_INSTANCE_DUMP -> {
            st.instanceDumpCount.increment();
            long instanceObjectId = cursor.readPointer();
            if (HprofUtil.isSpecial(instanceObjectId)) st.unalignedInstances.increment();
            objectIdSink().append(instanceObjectId);
            // Skips the stack trace serial and class ID, then the field data by its own u4 length;
            // Pass 1 does not need the class.
            cursor.advance(4 + cursor.getPointerSize()); // stack trace serial + classId
            cursor.advance(cursor.readUnsignedInt());
          }
          case SUB_OBJ_ARRAY_DUMP -> {
            st.objArrayDumpCount.increment();
            long arrayObjectId = cursor.readPointer();
            if (HprofUtil.isSpecial(arrayObjectId)) st.unalignedObjArrays.increment();
            objectIdSink().append(arrayObjectId);
            cursor.advance(4); // Stack trace serial number
            long length = cursor.readUnsignedInt();
            // Counts at or above Integer.MAX_VALUE are rejected before the element bytes are
            // skipped.
            if (length >= Integer.MAX_VALUE) {
              throw new RuntimeException("Invalid element count for primitive array: " + length);
            }
            // An array starting inside the previous array's uncompressed extent means compressed refs.
            if (!sawCompressedOverlap && identifierSize == 8 && formatOverride == null) {
              // Only the previous object array of this same segment is compared; e.g. an array at
              // 0x1000 with 3 elements is assumed to span to 0x1000 + 16 + 24 = 0x1028, so a next
              // array ID of 0x1020 sets the flag.
              if (prevObjArray[0] >= 0
                  && arrayObjectId > prevObjArray[0]
                  && arrayObjectId < prevObjArray[1]) {
                sawCompressedOverlap = true;
              }
              prevObjArray[0] = arrayObjectId;
              prevObjArray[1] = arrayObjectId + 16L + (length << 3);
            }
            // The array class ID is skipped here and resolved in Pass 2.
            cursor.advancePointer(); // arrayClassId - read in pass 2
            // Elements are identifiers, so the body is length times the identifier size regardless
            // of compressed references.
            cursor.advance(length * cursor.getPointerSize()); // Advance past the elements
          }
          case SUB_PRIM_ARRAY_DUMP -> {
            st.primArrayDumpCount.increment();
            long arrayObjectId = cursor.readPointer();
            if (HprofUtil.isSpecial(arrayObjectId)) st.unalignedPrimArrays.increment();
            objectIdSink().append(arrayObjectId);
            cursor.advance(4); // Stack trace serial number
            long length = cursor.readUnsignedInt();
            if (length >= Integer.MAX_VALUE) {
              throw new RuntimeException("Invalid element count for primitive array: " + length);
            }
            // The element type byte follows the count; elementSize throws for a type that is not
            // primitive.
            cursor.advance(length * elementSize(cursor.readByte()));
          }
          default -> {
            throw new IllegalArgumentException(
                "Unknown tag: 0x%s at offset %d"
                    .formatted(Integer.toHexString(subTag), cursor.getPosition() - 1));
          }
        }
        // Each sub-record's consumed bytes come off the segment length; a negative result is
        // caught after the loop.
        remainder -= cursor.getPosition() - recordStart;
      }
      // A negative remainder means the last sub-record ran past the segment's declared length.
      if (remainder < 0) {
        throw new RuntimeException("remainder == " + remainder);
      }
    } catch (Exception e) {
      LOG.error("Error processing heap dump segment at offset {}", segmentOffset, e);
      throw e;
    } finally {
      // Runs for every task, successful or not.
      heapSource.releaseWindow();
    }
  }

  /**
   * Decides spill mode from the io.ixdatra.edges.spill property or from memory figures, and
   * creates the spill directory and its shutdown hook; it needs the merged objectIds and must run
   * before the first edgeSink() call, since each sink's kind is fixed when it is created.
   */
  private void decideSpillMode() {
    String spillProp = System.getProperty("io.ixdatra.edges.spill", "auto");
    if ("on".equals(spillProp)) {
      spillEdges = true;
    } else if (!"off".equals(spillProp)) {
      long objectCount = objectIds.size();
      long projectedEdgeBytes = objectCount * 3L * 16L * 2L;
      MemoryProbe.MemorySnapshot probe = MemoryProbe.sample();
      long jvmHeadroom = probe.max() - probe.used();
      spillEdges = projectedEdgeBytes > jvmHeadroom / 2 || probe.available() < 2147483648L;
      LOG.info("decideSpillMode: auto \u2014 objects={}, projectedEdgeBytes={} MB, jvmHeadroom={} MB, "
              + "systemAvailable={} MB \u2192 spillEdges={}",
          objectCount, projectedEdgeBytes / (1024 * 1024), jvmHeadroom / (1024 * 1024),
          probe.available() / (1024 * 1024), spillEdges);
    }
    if (spillEdges) {
      MemoryProbe.prepare();
      try {
        spillDir = Files.createTempDirectory("ixdatra-edges-");
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      final Path spill = spillDir;
      spillCleanupHook = new Thread(() -> deleteSpillDir(spill), "ixdatra-edge-spill-cleanup");
      Runtime.getRuntime().addShutdownHook(spillCleanupHook);
      LOG.info("Spilling Pass-2 edges to disk: {}", spillDir);
    }
  }

  /**
   * Runs scanSegmentEdges over every recorded segment; the merged ID arrays, the class decoders
   * and the cached class tables must exist first.
   */
  private void scanAllSegments() {
    LOG.info("Pass 2, heap dump count: {}", segmentOffsets.size());
    forEachSegment(this::scanSegmentEdges);
  }

  /** Pass 2 over one heap-dump segment: records sizes, offsets, classes, edges and GC roots. */
  private void scanSegmentEdges(long segmentOffset) {
    try {
      MemoryCursor cursor = new MemoryCursor(heapSource);
      cursor.setPointerSize(identifierSize);
      // Reads the same u4 body length as Pass 1 before handing the remaining bytes to the Pass-2
      // sub-record loop.
      cursor.setPosition(segmentOffset);
      long remainder = cursor.readUnsignedInt();
      scanRecords(remainder, cursor);
    } catch (Exception e) {
      LOG.error("Error processing heap dump segment at offset {}", segmentOffset, e);
      throw e;
    } finally {
      heapSource.releaseWindow();
    }
  }

  /**
   * Accepts the same two header values and masked versions as loadGraph and leaves the cursor at
   * offset 19, ready for the identifier size; any mismatch throws.
   */
  private static void checkHeader(MemoryCursor cursor) {
    cursor.setPosition(0L);
    if (cursor.readLong() == 5350652670007857743L && cursor.readLong() == 5064663115731381808L) {
      int version = cursor.readInt();
      if ((version & ~0xff) == 775094272) {
        throw new RuntimeException("Version 1.0.3 heap dump file not yet supported");
      }
      if ((version & ~0xff) != 774963200 && (version & ~0xff) != 775028736) {
        throw new RuntimeException("Not a valid heap dump file");
      }
      cursor.setPosition(19L);
      return;
    }
    throw new RuntimeException("Not a valid heap dump file");
  }

  /** Registers a UTF8 record with the string table and returns the string's byte length. */
  private long readUtf8(long recordSize, MemoryCursor cursor) {
    long id = cursor.readPointer();
    // The string bytes are the body minus the leading ID; e.g. a 32-byte body with 8-byte IDs
    // holds 24 bytes. A body shorter than one ID gives a negative length and fails below.
    long strLength = recordSize - cursor.getPointerSize();
    if (strLength >= 0 && strLength < Integer.MAX_VALUE) {
      // Runs only on the record-loop thread, so the name-ID fields need no synchronization; they
      // are read only after the Pass-1 wait. The first record matching each name sets its ID, and
      // once all six are set the byte comparisons stop.
      if (!allRefNamesFound) {
        if (referenceNameId == 0 && cursor.matchesBytes(strLength, REFERENCE_CLASS_BYTES)) {
          referenceNameId = id;
        }
        if (weakRefNameId == 0 && cursor.matchesBytes(strLength, WEAK_REF_CLASS_BYTES)) {
          weakRefNameId = id;
        }
        if (softRefNameId == 0 && cursor.matchesBytes(strLength, SOFT_REF_CLASS_BYTES)) {
          softRefNameId = id;
        }
        if (phantomRefNameId == 0 && cursor.matchesBytes(strLength, PHANTOM_REF_CLASS_BYTES)) {
          phantomRefNameId = id;
        }
        if (finalRefNameId == 0 && cursor.matchesBytes(strLength, FINAL_REF_CLASS_BYTES)) {
          finalRefNameId = id;
        }
        if (referentNameId == 0 && cursor.matchesBytes(strLength, REFERENT_FIELD_BYTES)) {
          referentNameId = id;
        }
        allRefNamesFound = referenceNameId != 0 && weakRefNameId != 0 && softRefNameId != 0
            && phantomRefNameId != 0 && finalRefNameId != 0 && referentNameId != 0;
      }
      // Records the ID with the position and length of its bytes; the contents are read when
      // strings.load runs after Pass 1.
      strings.add(id, cursor.getPosition(), (int) strLength);
      cursor.advance(strLength);
      return strLength;
    }
    throw new RuntimeException("Invalid UTF8 record with string length: " + strLength);
  }

  /**
   * LOAD_CLASS body: class serial, class object ID, stack trace serial, name ID. The first name
   * for a class ID is kept, while the class serial is mapped to this record's name ID either way.
   */
  private void readLoadClass(MemoryCursor cursor) {
    int classSerial = cursor.readInt();
    long classObjectId = cursor.readPointer();
    cursor.readInt(); // stack trace serial
    long nameId = cursor.readPointer();
    if (!stringIds.containsKey(classObjectId)) {
      stringIds.put(classObjectId, nameId);
    }
    classNameIdsBySerial.put(classSerial, nameId);
  }

  /**
   * STACK_FRAME body: four identifiers, then class serial and line number; a repeated frame ID
   * replaces the earlier entry.
   */
  private void readStackFrame(MemoryCursor cursor) {
    long frameId = cursor.readPointer();
    long methodNameId = cursor.readPointer();
    long signatureId = cursor.readPointer();
    long sourceFileId = cursor.readPointer();
    int classSerial = cursor.readInt();
    int lineNumber = cursor.readInt();
    stackFrames.put(frameId,
        new LoadedClass(frameId, methodNameId, signatureId, sourceFileId, classSerial, lineNumber));
  }

  /**
   * STACK_TRACE body: trace serial, thread serial, frame count and that many frame IDs; a negative
   * count is rejected before the array is allocated.
   */
  private void readStackTrace(MemoryCursor cursor) {
    int traceSerial = cursor.readInt();
    int threadSerial = cursor.readInt();
    int frameCount = cursor.readInt();
    if (frameCount < 0) {
      throw new RuntimeException("Invalid number of frames: " + frameCount);
    }
    long[] frameIds = new long[frameCount];
    for (int i = 0; i < frameCount; i++) {
      frameIds[i] = cursor.readPointer();
    }
    stackTraces.put(traceSerial, new StackTraceRecord(traceSerial, threadSerial, frameIds));
  }

  /**
   * START_THREAD body; the two thread-group name IDs are skipped, and a later record for the same
   * serial or thread object replaces the earlier mapping.
   */
  private void readStartThread(MemoryCursor cursor) {
    int threadSerial = cursor.readInt();
    long threadObjectId = cursor.readPointer();
    cursor.readInt(); // stack trace serial
    long threadNameId = cursor.readPointer();
    cursor.advancePointer(); // thread group name
    cursor.advancePointer(); // thread group parent name
    threadIdsBySerial.put(threadSerial, threadObjectId);
    threadNameIds.put(threadObjectId, threadNameId);
  }

  /** The thread object ID for a thread serial number, or 0 when unknown. */
  private long threadIdForSerial(int threadSerial) {
    Long threadId = threadIdsBySerial.get(threadSerial);
    if (threadId != null) {
      return threadId;
    }
    return 0L;
  }

  /**
   * Records the segment's offset, submits its Pass-1 indexing to the executor (bounded by
   * {@code semaphore}) and advances the cursor past the segment.
   */
  private void submitSegment(long length, MemoryCursor cursor, List<CompletableFuture<Void>> futures,
      Semaphore semaphore) {
    // The cursor sits just after the u4 body length, so -4 gives the offset of that length, which
    // indexSegment and scanSegmentEdges re-read.
    long segmentOffset = cursor.getPosition() - 4;
    segmentOffsets.append(segmentOffset);
    try {
      // Blocks the record loop while nThreads segment tasks are pending.
      semaphore.acquire();
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the failure is raised, so callers can still see it.
      Thread.currentThread().interrupt();
      throw new RuntimeException("Interrupted while waiting for Pass 1 semaphore", e);
    }
    futures.add(CompletableFuture.runAsync(() -> indexSegment(segmentOffset), executor)
        .whenComplete((ignored, error) -> semaphore.release()));
    cursor.advance(length);
  }

  /** Pass-1 sub-record loop over {@code length} bytes. */
  private void indexRecords(long length, MemoryCursor cursor) {
    // Pass-1 sub-record loop driven by a length, with the same handling as indexSegment's inline
    // loop; the overlap tracking starts fresh for each call.
    long remainder = length;
    long[] prevObjArray = {-1L, 0L};
    while (remainder > 0) {
      long recordStart = cursor.getPosition();
      byte subTag = cursor.readByte();
      switch (subTag) {
        case SUB_ROOT_UNKNOWN -> {
          st.rootUnknownCount.increment();
          cursor.advancePointer();
        }
        case SUB_ROOT_JNI_GLOBAL -> {
          st.rootJniGlobalCount.increment();
          skipRootJniGlobal(cursor);
        }
        case SUB_ROOT_JNI_LOCAL -> {
          st.rootJniLocalCount.increment();
          skipRootJniLocal(cursor);
        }
        case SUB_ROOT_JAVA_FRAME -> {
          st.rootJavaFrameCount.increment();
          skipRootJavaFrame(cursor);
        }
        case SUB_ROOT_NATIVE_STACK -> {
          st.rootNativeStackCount.increment();
          skipRootNativeStack(cursor);
        }
        case SUB_ROOT_STICKY_CLASS -> {
          st.rootStickyClassCount.increment();
          cursor.advancePointer();
        }
        case SUB_ROOT_THREAD_BLOCK -> {
          st.rootThreadBlockCount.increment();
          skipRootThreadBlock(cursor);
        }
        case SUB_ROOT_MONITOR_USED -> {
          st.rootMonitorUsedCount.increment();
          cursor.advancePointer();
        }
        case SUB_ROOT_THREAD_OBJECT -> {
          st.rootThreadObjectCount.increment();
          indexRootThreadObject(cursor);
        }
        case SUB_CLASS_DUMP -> {
          st.classDumpCount.increment();
          indexClassDump(cursor);
        }
        case SUB_INSTANCE_DUMP -> {
          st.instanceDumpCount.increment();
          indexInstanceDump(cursor);
        }
        case SUB_OBJ_ARRAY_DUMP -> {
          st.objArrayDumpCount.increment();
          indexObjArrayDump(cursor, prevObjArray);
        }
        case SUB_PRIM_ARRAY_DUMP -> {
          st.primArrayDumpCount.increment();
          indexPrimArrayDump(cursor);
        }
        default -> throw new IllegalArgumentException(
            "Unknown tag: 0x%s at offset %d"
                .formatted(Integer.toHexString(subTag), cursor.getPosition() - 1));
      }
      remainder -= cursor.getPosition() - recordStart;
    }
    if (remainder < 0) {
      throw new RuntimeException("remainder == " + remainder);
    }
  }

  /** Pass-2 sub-record loop over {@code length} bytes. */
  private void scanRecords(long length, MemoryCursor cursor) {
    // Consumed bytes come off the remaining length per sub-record; overrunning the length throws
    // after the loop.
    long remainder = length;
    while (remainder > 0) {
      long recordStart = cursor.getPosition();
      byte subTag = cursor.readByte();
      switch (subTag) {
        case SUB_ROOT_UNKNOWN -> scanRootUnknown(cursor);
        case SUB_ROOT_JNI_GLOBAL -> scanRootJniGlobal(cursor);
        case SUB_ROOT_JNI_LOCAL -> scanRootJniLocal(cursor);
        case SUB_ROOT_JAVA_FRAME -> scanRootJavaFrame(cursor);
        case SUB_ROOT_NATIVE_STACK -> scanRootNativeStack(cursor);
        case SUB_ROOT_STICKY_CLASS -> scanRootStickyClass(cursor);
        case SUB_ROOT_THREAD_BLOCK -> scanRootThreadBlock(cursor);
        case SUB_ROOT_MONITOR_USED -> scanRootMonitorUsed(cursor);
        case SUB_ROOT_THREAD_OBJECT -> scanRootThreadObject(cursor);
        case SUB_CLASS_DUMP -> scanClassDump(cursor);
        case SUB_INSTANCE_DUMP -> scanInstanceDump(cursor);
        case SUB_OBJ_ARRAY_DUMP -> scanObjArrayDump(cursor);
        case SUB_PRIM_ARRAY_DUMP -> scanPrimArrayDump(cursor);
        default -> throw new IllegalArgumentException(
            "Unknown tag: 0x%s at offset %d"
                .formatted(Integer.toHexString(subTag), cursor.getPosition() - 1));
      }
      remainder -= cursor.getPosition() - recordStart;
    }
    if (remainder < 0) {
      throw new RuntimeException("remainder == " + remainder);
    }
  }

  /**
   * Maps type codes 4 to 11 to byte widths through ELEMENT_SIZES; e.g. 7 gives 8 and 9 gives 2.
   * Any other code, including 2 for object references, throws.
   */
  private static byte elementSize(byte primType) {
    if (primType >= 4 && primType <= 11) {
      return ELEMENT_SIZES[primType];
    }
    throw new IllegalArgumentException("Unknown array dump element type: " + primType);
  }

  /**
   * Pass-1 handling of a primitive array: records the ID and skips the body by count times element
   * width.
   */
  private void indexPrimArrayDump(MemoryCursor cursor) {
    long arrayObjectId = cursor.readPointer();
    if (HprofUtil.isSpecial(arrayObjectId)) {
      st.unalignedPrimArrays.increment();
    }
    objectIdSink().append(arrayObjectId);
    cursor.advance(4); // Stack trace serial number
    long length = cursor.readUnsignedInt();
    if (length >= Integer.MAX_VALUE) {
      throw new RuntimeException("Invalid element count for primitive array: " + length);
    }
    cursor.advance(length * elementSize(cursor.readByte()));
  }

  /**
   * Pass 2 for a primitive array: the size is element bytes only, e.g. 10 elements of a 4-byte
   * type give 40, and the class object and class index come from the tables filled before Pass 2,
   * indexed by type - 4.
   */
  private void scanPrimArrayDump(MemoryCursor cursor) {
    // The offset is taken before the ID is read, so it points at the object's ID.
    long offset = cursor.getPosition();
    long objectIndex = objectIndexOf(cursor.readPointer());
    cursor.readInt(); // Stack trace serial number
    long length = cursor.readUnsignedInt();
    byte primType = cursor.readByte();
    long totalBytes = length * elementSize(primType);
    long classIndex = primArrayClassIndex(primType);
    // Flag 32 marks the edge from the array to its class object, when the dump has that class.
    if (primArrayObjectIndex(primType) > 0) addEdge(objectIndex, primArrayObjectIndex(primType), (byte) 32);
    objectSizes.set(objectIndex, totalBytes);
    objectClassIndexes.set(objectIndex, classIndex);
    objectOffsets.set(objectIndex, offset);
    cursor.advance(totalBytes);
  }

  /**
   * Index type - 4 fits only codes 4 to 11; scanPrimArrayDump calls elementSize first, which
   * rejects any other code.
   */
  private long primArrayClassIndex(byte primType) {
    return primArrayClassIndexes[primType - 4];
  }

  private long primArrayObjectIndex(byte primType) {
    return primArrayObjectIndexes[primType - 4];
  }

  /**
   * Pass-1 handling of an object array, including the compressed-reference overlap check against
   * the previous array held in prevObjArray.
   */
  private void indexObjArrayDump(MemoryCursor cursor, long[] prevObjArray) {
    long arrayObjectId = cursor.readPointer();
    if (HprofUtil.isSpecial(arrayObjectId)) {
      st.unalignedObjArrays.increment();
    }
    objectIdSink().append(arrayObjectId);
    cursor.advance(4); // Stack trace serial number
    long length = cursor.readUnsignedInt();
    if (length >= Integer.MAX_VALUE) {
      throw new RuntimeException("Invalid element count for primitive array: " + length);
    }
    if (!sawCompressedOverlap && identifierSize == 8 && formatOverride == null) {
      if (prevObjArray[0] >= 0 && arrayObjectId > prevObjArray[0] && arrayObjectId < prevObjArray[1]) {
        sawCompressedOverlap = true;
      }
      prevObjArray[0] = arrayObjectId;
      prevObjArray[1] = arrayObjectId + 16L + (length << 3);
    }
    cursor.advancePointer(); // arrayClassId
    cursor.advance(length * cursor.getPointerSize());
  }

  /**
   * Pass 2 for an object array: resolves its class, records size, class index and offset, then
   * emits a flag-1 edge per non-null element; an unresolvable class aborts the segment.
   */
  private void scanObjArrayDump(MemoryCursor cursor) {
    long offset = cursor.getPosition();
    long arrayObjectId = cursor.readPointer();
    long objectIndex = objectIndexOf(arrayObjectId);
    cursor.readInt(); // Stack trace serial number
    long length = cursor.readUnsignedInt();
    long arrayClassId = cursor.readPointer();
    long classObjectIndex = -1L;
    long classIndex = -1L;
    // The cached common array classes are checked first; other array classes fall back to indexOf
    // lookups.
    for (int i = 0; i < OBJECT_ARRAY_CLASS_NAMES.length; i++) {
      if (objArrayTypeIds[i] == arrayClassId) {
        classObjectIndex = objArrayTypeObjectIndexes[i];
        classIndex = objArrayTypeIndexes[i];
        break;
      }
    }
    if (classIndex == -1L) {
      classObjectIndex = objectIndexOf(arrayClassId);
      classIndex = classIndexOf(arrayClassId);
    }
    if (classObjectIndex != -1L && classIndex != -1L) {
      // Size counts elements at the identifier width; e.g. 5 elements with 8-byte IDs give 40.
      long size = length * cursor.getPointerSize();
      RecordCursor sink = edgeSink();
      addEdge(sink, objectIndex, classObjectIndex, (byte) 32);
      objectSizes.set(objectIndex, size);
      objectClassIndexes.set(objectIndex, classIndex);
      objectOffsets.set(objectIndex, offset);
      for (long i = 0; i < length; i++) {
        long refId = cursor.readPointer();
        // Null elements are skipped; IDs missing from objectIds are logged and dropped instead of
        // failing the load.
        if (refId != 0) {
          long refIndex = objectIndexOf(refId);
          if (isDenseId(refIndex)) {
            writeEdge(sink, objectIndex, refIndex, (byte) 1);
          } else {
            warnMissingObject(arrayObjectId, refId);
          }
        }
      }
      return;
    }
    throw new RuntimeException("Array class 0x" + Long.toHexString(arrayClassId)
        + " not found for object array 0x" + Long.toHexString(arrayObjectId));
  }

  /**
   * Pass-1 handling of an instance: records its ID and skips the rest using the record's own data
   * length.
   */
  private void indexInstanceDump(MemoryCursor cursor) {
    long instanceObjectId = cursor.readPointer();
    if (HprofUtil.isSpecial(instanceObjectId)) {
      st.unalignedInstances.increment();
    }
    objectIdSink().append(instanceObjectId);
    cursor.advance(4 + cursor.getPointerSize()); // stack trace serial + classId
    cursor.advance(cursor.readUnsignedInt());
  }

  /**
   * Pass 2 for an instance: decodes its reference fields with the class decoder, emitting one edge
   * per non-null reference, and requires the bytes read to equal the record's data length.
   */
  private void scanInstanceDump(MemoryCursor cursor) {
    long offset = cursor.getPosition();
    long instanceObjectId = cursor.readPointer();
    long objectIndex = objectIndexOf(instanceObjectId);
    cursor.readInt(); // Stack trace serial number
    long classId = cursor.readPointer();
    long classObjectIndex = objectIndexOf(classId);
    long classIndex = classIndexOf(classId);
    // A negative class index or a missing decoder aborts the segment.
    HeapRecord decoder = classIndex >= 0 ? classDecoders[(int) classIndex] : null;
    if (decoder == null) {
      throw new RuntimeException("Class 0x" + Long.toHexString(classId) + " not found");
    }
    RecordCursor sink = edgeSink();
    addEdge(sink, objectIndex, classObjectIndex, (byte) 32);
    // The size is the decoder's instance size, the field layout beyond the object header.
    objectSizes.set(objectIndex, decoder.instanceSize());
    objectClassIndexes.set(objectIndex, classIndex);
    objectOffsets.set(objectIndex, offset);
    long dataLength = cursor.readUnsignedInt();
    long dataStart = cursor.getPosition();
    byte[] fieldTypes = decoder.fieldTypes();
    int referentIdx = decoder.referentIndex();
    // Field types are in the order collectClassChain built, leaf class first, which must match the
    // order of values in the record; only type 2 values are read as references.
    for (int i = 0; i < fieldTypes.length; i++) {
      byte fieldType = fieldTypes[i];
      if (fieldType == 2) {
        long refId = HprofUtil.readValue(fieldType, cursor);
        if (refId != 0) {
          long refIndex = objectIndexOf(refId);
          if (isDenseId(refIndex)) {
            // The referent field of a reference class gets the decoder's flavor (2, 4, 8 or 16) as
            // its edge flag; every other reference gets 1.
            writeEdge(sink, objectIndex, refIndex, i == referentIdx ? decoder.referenceType() : (byte) 1);
          } else {
            warnMissingObject(instanceObjectId, refId);
          }
        }
      } else {
        HprofUtil.skipValue(fieldType, cursor);
      }
    }
    // A mismatch means the decoder's field list disagrees with the record.
    if (dataStart + dataLength != cursor.getPosition()) {
      throw new RuntimeException("Old offset = " + dataStart + " ; sz = " + dataLength);
    }
  }

  /**
   * Pass-1 handling of a class dump: records the ID as both object and class, skips constant pool
   * and statics, and keeps superclass, instance size and instance field descriptors.
   */
  private void indexClassDump(MemoryCursor cursor) {
    long classObjectId = cursor.readPointer();
    if (HprofUtil.isSpecial(classObjectId)) {
      st.unalignedClassDumps.increment();
    }
    objectIdSink().append(classObjectId);
    classIdSink().append(classObjectId);
    cursor.advance(4); // Stack trace serial number
    long superClassId = cursor.readPointer();
    cursor.advancePointer(); // classLoaderId
    cursor.advancePointer(); // signersId
    cursor.advancePointer(); // protectionDomainId
    cursor.advancePointer(); // reserved1
    cursor.advancePointer(); // reserved2
    long instanceSize = cursor.readUnsignedInt();
    int constPoolCount = cursor.readUnsignedShort();
    st.constantPoolEntries.add(constPoolCount);
    for (int i = 0; i < constPoolCount; i++) {
      cursor.advance(2);
      HprofUtil.skipValue(cursor.readByte(), cursor);
    }
    int staticFieldCount = cursor.readUnsignedShort();
    for (int i = 0; i < staticFieldCount; i++) {
      cursor.advancePointer();
      HprofUtil.skipValue(cursor.readByte(), cursor);
    }
    int fieldCount = cursor.readUnsignedShort();
    byte[] fieldTypes;
    long[] fieldNameIds;
    if (fieldCount == 0) {
      fieldTypes = HprofUtil.EMPTY_BYTES;
      fieldNameIds = HprofUtil.EMPTY_LONGS;
    } else {
      fieldTypes = new byte[fieldCount];
      fieldNameIds = new long[fieldCount];
      for (int i = 0; i < fieldCount; i++) {
        long fieldNameId = cursor.readPointer();
        fieldTypes[i] = cursor.readByte();
        fieldNameIds[i] = fieldNameId;
      }
    }
    ClassDump classDump = new ClassDump(classObjectId, superClassId, fieldTypes, fieldNameIds, instanceSize);
    classDumpMap().put(classObjectId, classDump);
  }

  /**
   * Pass 2 for a class dump: emits superclass, loader, class and static-reference edges and sets
   * the class object's size to the width of its static fields.
   */
  private void scanClassDump(MemoryCursor cursor) {
    long offset = cursor.getPosition();
    long classObjectId = cursor.readPointer();
    long objectIndex = objectIndexOf(classObjectId);
    // The offset is set even when java/lang/Class is unknown, unlike the size and class index
    // below.
    objectOffsets.set(objectIndex, offset);
    cursor.readInt(); // Stack trace serial number
    long superClassId = cursor.readPointer();
    RecordCursor sink = edgeSink();
    // Superclass edges carry flag -128, which writeEdge stores as 0x80; an unresolvable superclass
    // is only logged.
    if (superClassId != 0) {
      long superIndex = objectIndexOf(superClassId);
      if (isDenseId(superIndex)) {
        addEdge(sink, objectIndex, superIndex, (byte) -128);
      } else {
        warnMissingObject(classObjectId, superClassId);
      }
    }
    long classLoaderId = cursor.readPointer();
    // Every non-zero loader ID is added to classLoaderIds whether or not it resolves; the loader
    // edge carries flag 64.
    if (classLoaderId != 0) {
      classLoaderIds.add(classLoaderId);
      long loaderIndex = objectIndexOf(classLoaderId);
      if (isDenseId(loaderIndex)) {
        addEdge(sink, objectIndex, loaderIndex, (byte) 64);
      } else {
        warnMissingObject(classObjectId, classLoaderId);
      }
    }
    if (classClassObjectIndex != -1L) {
      addEdge(sink, objectIndex, classClassObjectIndex, (byte) 32);
    }
    // signers, protection domain, two reserved IDs and the instance size
    cursor.advance(((long) cursor.getPointerSize() << 2) + 4L);
    int constPoolCount = cursor.readUnsignedShort();
    for (int i = 0; i < constPoolCount; i++) {
      cursor.readUnsignedShort();
      HprofUtil.skipValue(cursor.readByte(), cursor);
    }
    int staticFieldCount = cursor.readUnsignedShort();
    long staticSize = 0L;
    int staticRefCount = 0;
    long staticPrimBytes = 0L;
    for (int i = 0; i < staticFieldCount; i++) {
      cursor.advancePointer();
      byte fieldType = cursor.readByte();
      // Each static reference adds 4 or identifier-size bytes, and primitive statics add their
      // typeSize; e.g. with compressed references, two static references and one primitive of
      // typeSize 8 give 16.
      if (fieldType == 2) {
        staticRefCount++;
        staticSize += compressedOops ? 4L : cursor.getPointerSize();
        long refId = HprofUtil.readValue(fieldType, cursor);
        if (refId != 0) {
          long refIndex = objectIndexOf(refId);
          if (isDenseId(refIndex)) {
            writeEdge(sink, objectIndex, refIndex, (byte) 1);
          } else {
            warnMissingObject(classObjectId, refId);
          }
        }
      } else {
        long fieldSize = HprofUtil.typeSize(fieldType);
        staticPrimBytes += fieldSize;
        staticSize += fieldSize;
        HprofUtil.skipValue(fieldType, cursor);
      }
    }
    int fieldCount = cursor.readUnsignedShort();
    // Instance field descriptors were captured in Pass 1, so only the name ID and type byte are
    // skipped here.
    for (int i = 0; i < fieldCount; i++) {
      cursor.advancePointer();
      cursor.readByte();
    }
    // Size, class index and the decoder's static counts are only set when java/lang/Class was
    // found.
    if (classClassIndex != -1L) {
      objectClassIndexes.set(objectIndex, classClassIndex);
      objectSizes.set(objectIndex, staticSize);
      long decoderIndex = classIds.indexOf(classObjectId);
      // The bounds and null checks guard the array access when indexOf misses.
      if (decoderIndex >= 0 && decoderIndex < classDecoders.length && classDecoders[(int) decoderIndex] != null) {
        classDecoders[(int) decoderIndex].setStatics(staticRefCount, staticPrimBytes);
      }
    }
  }

  /**
   * Logs an unresolvable reference; callers drop the edge and continue.
   */
  private static void warnMissingObject(long fromObjectId, long toObjectId) {
    LOG.warn(
        "Object 0x{} referenced by object 0x{} not found",
        Long.toHexString(toObjectId),
        Long.toHexString(fromObjectId));
  }

  /**
   * Pass-1 skippers for root sub-records advance past the fields that follow the sub-tag without
   * recording anything.
   */
  private static void skipRootMonitorUsed(MemoryCursor cursor) {
    cursor.advancePointer();
  }

  /**
   * Pattern shared by the scanRoot handlers: a 0 ID or one Pass 1 never collected is dropped
   * silently; otherwise a flag-1 edge is added from the source node and a GC root of that type
   * recorded. Monitor-used roots hang off range node 9.
   */
  private void scanRootMonitorUsed(MemoryCursor cursor) {
    long objectId = cursor.readPointer();
    if (objectId == 0) {
      return;
    }
    long objectIndex = objectIndexOf(objectId);
    if (!isDenseId(objectIndex)) {
      return;
    }
    long rootRange = refRangeStart(9L);
    addEdge(rootRange, objectIndex, (byte) 1);
    addGcRoot(objectIndex, 9L);
  }

  private static void skipRootThreadBlock(MemoryCursor cursor) {
    cursor.advance(cursor.getPointerSize() + 4);
  }

  /**
   * Thread-based roots (this one, native stack, Java frame, JNI local) use the thread object as
   * the edge source when the serial resolves to a collected object, else the range node for their
   * type, here 8.
   */
  private void scanRootThreadBlock(MemoryCursor cursor) {
    long objectId = cursor.readPointer();
    int threadSerial = cursor.readInt();
    if (objectId == 0) {
      return;
    }
    long objectIndex = objectIndexOf(objectId);
    if (!isDenseId(objectIndex)) {
      return;
    }
    long threadId = threadIdForSerial(threadSerial);
    long threadIndex = threadId != 0 ? objectIndexOf(threadId) : -1L;
    long from = isDenseId(threadIndex) ? threadIndex : refRangeStart(8L);
    // Thread-block, Java-frame and JNI-local roots mark the object visited; native-stack roots do
    // not.
    visitedObjects.setAtomically(objectIndex);
    addEdge(from, objectIndex, (byte) 1);
    addGcRoot(objectIndex, 8L);
  }

  private static void skipRootStickyClass(MemoryCursor cursor) {
    cursor.advancePointer();
  }

  /**
   * Sticky-class roots hang off range node 7.
   */
  private void scanRootStickyClass(MemoryCursor cursor) {
    long objectId = cursor.readPointer();
    if (objectId == 0) {
      return;
    }
    long objectIndex = objectIndexOf(objectId);
    if (!isDenseId(objectIndex)) {
      return;
    }
    long rootRange = refRangeStart(7L);
    addEdge(rootRange, objectIndex, (byte) 1);
    addGcRoot(objectIndex, 7L);
  }

  private static void skipRootNativeStack(MemoryCursor cursor) {
    cursor.advance(cursor.getPointerSize() + 4);
  }

  /**
   * Native-stack roots fall back to range node 6 and do not mark the object visited.
   */
  private void scanRootNativeStack(MemoryCursor cursor) {
    long objectId = cursor.readPointer();
    int threadSerial = cursor.readInt();
    if (objectId == 0) {
      return;
    }
    long objectIndex = objectIndexOf(objectId);
    if (!isDenseId(objectIndex)) {
      return;
    }
    long threadId = threadIdForSerial(threadSerial);
    long threadIndex = threadId != 0 ? objectIndexOf(threadId) : -1L;
    long from = isDenseId(threadIndex) ? threadIndex : refRangeStart(6L);
    addEdge(from, objectIndex, (byte) 1);
    addGcRoot(objectIndex, 6L);
  }

  private static void skipRootJavaFrame(MemoryCursor cursor) {
    cursor.advance(cursor.getPointerSize() + 4 + 4);
  }

  /**
   * The frame number is skipped before the 0 check so the cursor stays aligned whatever the ID;
   * the fallback source is range node 5.
   */
  private void scanRootJavaFrame(MemoryCursor cursor) {
    long objectId = cursor.readPointer();
    int threadSerial = cursor.readInt();
    cursor.advance(4); // frame number
    if (objectId == 0) {
      return;
    }
    long objectIndex = objectIndexOf(objectId);
    if (!isDenseId(objectIndex)) {
      return;
    }
    long threadId = threadIdForSerial(threadSerial);
    long threadIndex = threadId != 0 ? objectIndexOf(threadId) : -1L;
    long from = isDenseId(threadIndex) ? threadIndex : refRangeStart(5L);
    visitedObjects.setAtomically(objectIndex);
    addEdge(from, objectIndex, (byte) 1);
    addGcRoot(objectIndex, 5L);
  }

  private static void skipRootJniLocal(MemoryCursor cursor) {
    cursor.advance(cursor.getPointerSize() + 4 + 4);
  }

  /**
   * Same layout as a Java-frame root; the fallback source is range node 4.
   */
  private void scanRootJniLocal(MemoryCursor cursor) {
    long objectId = cursor.readPointer();
    int threadSerial = cursor.readInt();
    cursor.advance(4); // frame number
    if (objectId == 0) {
      return;
    }
    long objectIndex = objectIndexOf(objectId);
    if (!isDenseId(objectIndex)) {
      return;
    }
    long threadId = threadIdForSerial(threadSerial);
    long threadIndex = threadId != 0 ? objectIndexOf(threadId) : -1L;
    long from = isDenseId(threadIndex) ? threadIndex : refRangeStart(4L);
    visitedObjects.setAtomically(objectIndex);
    addEdge(from, objectIndex, (byte) 1);
    addGcRoot(objectIndex, 4L);
  }

  private static void skipRootJniGlobal(MemoryCursor cursor) {
    cursor.advance(cursor.getPointerSize() + cursor.getPointerSize());
  }

  /**
   * The global reference ID is skipped before the 0 check to keep the cursor aligned; JNI globals
   * hang off range node 3.
   */
  private void scanRootJniGlobal(MemoryCursor cursor) {
    long objectId = cursor.readPointer();
    cursor.advancePointer(); // JNI global ref ID
    if (objectId == 0) {
      return;
    }
    long objectIndex = objectIndexOf(objectId);
    if (!isDenseId(objectIndex)) {
      return;
    }
    long rootRange = refRangeStart(3L);
    addEdge(rootRange, objectIndex, (byte) 1);
    addGcRoot(objectIndex, 3L);
  }

  /**
   * Pass 1 only maps the thread serial to its object; the root edge is added in Pass 2.
   */
  private void indexRootThreadObject(MemoryCursor cursor) {
    long objectId = cursor.readPointer();
    int threadSerial = cursor.readInt();
    cursor.advance(4); // Skip stackSerial
    if (objectId != 0) {
      threadIdsBySerial.put(threadSerial, objectId);
    }
  }

  /**
   * Thread-object roots hang off range node 10, and the thread and stack serials are kept in
   * threadRoots under the raw object ID.
   */
  private void scanRootThreadObject(MemoryCursor cursor) {
    long objectId = cursor.readPointer();
    int threadSerial = cursor.readInt();
    int stackSerial = cursor.readInt();
    if (objectId == 0) {
      return;
    }
    long objectIndex = objectIndexOf(objectId);
    if (!isDenseId(objectIndex)) {
      return;
    }
    long rootRange = refRangeStart(10L);
    addEdge(rootRange, objectIndex, (byte) 1);
    addGcRoot(objectIndex, 10L);
    threadRoots.put(objectId, new ClassRecord(objectId, threadSerial, stackSerial));
  }

  private static void skipRootUnknown(MemoryCursor cursor) {
    cursor.advancePointer();
  }

  /**
   * Unknown roots hang off range node 2.
   */
  private void scanRootUnknown(MemoryCursor cursor) {
    long objectId = cursor.readPointer();
    if (objectId == 0) {
      return;
    }
    long objectIndex = objectIndexOf(objectId);
    if (!isDenseId(objectIndex)) {
      return;
    }
    long rootRange = refRangeStart(2L);
    addEdge(rootRange, objectIndex, (byte) 1);
    addGcRoot(objectIndex, 2L);
  }

  /**
   * Same header step as in loadGraph: accepts only 4 or 8, sets the cursor width and resolves
   * format, header size and compressedOops; must precede any pointer read.
   */
  private void readIdentifierSize(MemoryCursor cursor) {
    int idSize = cursor.readInt();
    if (idSize != 4 && idSize != 8) {
      throw new RuntimeException(
          "Cannot read this heap dump file; Identifier size: " + idSize + " not supported");
    }
    identifierSize = idSize;
    cursor.setPointerSize(idSize);
    format = formatOverride != null ? formatOverride : HeapFormat.defaultFormat();
    objectHeaderSize = format.objectHeaderSize(identifierSize);
    compressedOops = format.compressedOops();
    LOG.info(
        "identifier size: {}; objectHeaderSize: {}; compressedOops: {}; jdk: {}",
        cursor.getPointerSize(),
        objectHeaderSize,
        compressedOops,
        format.jdkVersion());
  }

  /**
   * Reads the 8-byte header timestamp that follows the identifier size.
   */
  private void readTimestamp(MemoryCursor cursor) {
    heapDumpTimestamp = cursor.readLong();
  }

  /**
   * Position of a class ID among the merged class IDs; valid only after the merge, and callers
   * treat a negative result as not found.
   */
  private long classIndexOf(long classId) {
    return classIds.indexOf(classId);
  }

  /**
   * Dense index of an object ID; references read from records go through isDenseId before becoming
   * edge ends.
   */
  private long objectIndexOf(long objectId) {
    return objectIds.indexOf(objectId);
  }

  /**
   * Convenience overloads: without a sink they use the calling thread's sink, and without flags
   * they use 1.
   */
  private void addEdge(long from, long to) {
    addEdge(from, to, (byte) 1);
  }

  private void addEdge(long from, long to, byte flags) {
    addEdge(edgeSink(), from, to, flags);
  }

  private void addEdge(RecordCursor sink, long from, long to) {
    addEdge(sink, from, to, (byte) 1);
  }

  /** Validates both ends and appends the edge to {@code sink}. */
  private void addEdge(RecordCursor sink, long from, long to, byte flags) {
    // Sources may not be -1 or 0, targets may not be 0, and both must be below nodeCount(); e.g.
    // with nodeCount() 100, an end of 100 throws.
    if (from == -1) {
      throw new IllegalArgumentException("From object ID cannot be -1");
    }
    if (from == 0) {
      throw new IllegalArgumentException("From OD cannot be 0 (SYNTHETIC_ID_NONE)");
    }
    checkDenseId(from, "From");
    if (to == 0) {
      throw new IllegalArgumentException("To OD cannot be 0 (SYNTHETIC_ID_NONE)");
    }
    checkDenseId(to, "To");
    writeEdge(sink, from, to, flags);
  }

  /**
   * Only the upper bound is checked here; the callers handle the special low values.
   */
  private void checkDenseId(long id, String name) {
    if (id >= nodeCount()) {
      throw new IllegalArgumentException(
          name + " dense ID cannot be >= node count " + nodeCount() + ": " + id);
    }
  }

  /**
   * Delegates to HprofUtil.isDense with the object count; root and reference handlers use it to
   * drop IDs Pass 1 never collected.
   */
  private boolean isDenseId(long id) {
    return HprofUtil.isDense(objectIds.size(), id);
  }

  // Stores the flag byte in the top 8 bits of both ends of the edge.
  private static void writeEdge(RecordCursor sink, long from, long to, byte flags) {
    // e.g. flags 32 on from 5 and to 9 give (32 << 56) | 5 and (32 << 56) | 9; the & 0xFF keeps a
    // negative flag such as -128 from sign-extending over the index, which must fit in 56 bits.
    long fFlags = (long) (flags & 0xFF) << TAG_SHIFT;
    sink.add(from | fFlags, to | fFlags);
  }

  /**
   * Packs the root type over the dense index, e.g. type 5 on index 42 gives (5L << 56) | 42; the
   * index must fit in 56 bits.
   */
  private void addGcRoot(long objectIndex, long rootType) {
    long entry = (rootType << TAG_SHIFT) | objectIndex;
    gcRootSink().append(entry);
  }

  /**
   * Builds one HeapRecord per merged class dump at its class index; needs the loaded strings, the
   * resolved reference-name indexes and the final header size, and must run before Pass 2 and
   * before stringIds is released.
   */
  private void buildClassDecoders() {
    Map<Long, ClassDump> dumps = mergeClassDumps();
    LOG.info("Creating class decoders for {} classes; compressedOops={}; objectHeaderSize={}", dumps.size(), compressedOops, objectHeaderSize);
    classDecoders = new HeapRecord[dumps.size()];
    // Reusable chain buffer - cleared and refilled per class, avoids per-class allocation
    var chainBuffer = new ArrayList<ClassDump>();
    // [0] = total field count, [1] = total field name count
    int[] fieldCounts = new int[2];
    for (ClassDump dump : dumps.values()) {
      chainBuffer.clear();
      fieldCounts[0] = 0;
      fieldCounts[1] = 0;

      long classId = dump.id();
      final long decoderIndex = classIndexOf(classId);

      byte jlRefType = collectClassChain(dump, dumps, chainBuffer, fieldCounts);
      int totalFields = fieldCounts[0];
      int totalFieldNames = fieldCounts[1];

      int arrayType;
      if (decoderIndex == classClassIndex) {
        arrayType = 3;
      } else {
        String className = classNameOf(decoderIndex);
        if (PRIMITIVE_ARRAY_NAME_SET.contains(className)) {
          arrayType = 1;
        } else if (className.startsWith("[")) {
          arrayType = 2;
        } else {
          arrayType = 0;
        }
      }

      byte[] fieldTypes = totalFields > 0 ? new byte[totalFields] : HprofUtil.EMPTY_BYTES;
      int[] fieldNameIndexes = totalFieldNames > 0 ? new int[totalFieldNames] : HprofUtil.EMPTY_INTS;
      int[] chainArr = chainBuffer.isEmpty() ? null : new int[chainBuffer.size()];
      if (totalFields > 0) {
        fillBuffers(chainBuffer, fieldTypes, fieldNameIndexes, chainArr);
      }

      int idSize = compressedOops ? 4 : identifierSize;
      long size = computeAlignedOrFlat(chainBuffer, fieldTypes, idSize, (byte) arrayType);
      int rawFields = 0;
      if (arrayType == 0 && totalFields > 0) {
        rawFields = (int) (size - totalFieldSize(fieldTypes, idSize));
      }
      int referentIdx = findReferenceSlot(fieldNameIndexes, fieldTypes, jlRefType, referentIndex);
      int nameIdx = strings.indexOf(stringIds.getOrDefault(classId, 0L));
      classDecoders[(int) decoderIndex] =
              new HeapRecord(
                      nameIdx, fieldTypes, fieldNameIndexes, size, referentIdx, jlRefType, (byte) arrayType, rawFields, chainArr);
    }
  }

  /** Walks the superclass chain of {@code dump}, appending each class with fields to {@code out}
   *  (leaf first) and summing field counts into {@code counts[0]} and field name counts into
   *  {@code counts[1]}. Returns the reference flavor found on the chain (0 = none). */
  private byte collectClassChain(ClassDump dump, Map<Long, ClassDump> dumps, List<ClassDump> out, int[] counts) {
    int flavor = 0;
    ClassDump cd = dump;
    while (cd != null) {
      // Only the nearest matching class sets the flavor: 2 weak, 4 soft, 8 phantom, 16 final; e.g.
      // a subclass of SoftReference gets 4 when the walk reaches SoftReference.
      if (flavor == 0) {
        int nameIdx = strings.indexOf(stringIds.getOrDefault(cd.id(), 0L));
        if (nameIdx >= 0 && nameIdx == weakRefIndex) {
          flavor = 2;
        } else if (nameIdx >= 0 && nameIdx == softRefIndex) {
          flavor = 4;
        } else if (nameIdx >= 0 && nameIdx == phantomRefIndex) {
          flavor = 8;
        } else if (nameIdx >= 0 && nameIdx == finalRefIndex) {
          flavor = 16;
        }
      }
      // Classes without instance fields are left out, so the chain can be shorter than the
      // hierarchy.
      if (cd.fieldTypes().length > 0) {
        out.add(cd);
        counts[0] += cd.fieldTypes().length;
        counts[1] += cd.fieldNameIds().length;
      }
      // The walk also ends at a superclass with no class dump, since the map lookup then returns
      // null.
      if (cd.superId() == 0) {
        cd = null;
      } else {
        cd = dumps.get(cd.superId());
      }
    }
    return (byte) flavor;
  }

  /** Copies each chain class's field types into {@code fieldTypes}, resolves its field names into
   *  {@code fieldNameIndexes} and stores the running field count in {@code chainCumulativeSizes[i]}. */
  private void fillBuffers(List<ClassDump> chain, byte[] fieldTypes, int[] fieldNameIndexes,
                           int[] chainCumulativeSizes) {
    int typePos = 0;
    int namePos = 0;
    for (int i = 0; i < chain.size(); i++) {
      ClassDump cd = chain.get(i);
      System.arraycopy(cd.fieldTypes(), 0, fieldTypes, typePos, cd.fieldTypes().length);
      typePos += cd.fieldTypes().length;
      // e.g. a leaf with 2 fields above a superclass with 3 gives cumulative sizes [2, 5].
      chainCumulativeSizes[i] = typePos;
      long[] nameIds = cd.fieldNameIds();
      for (int j = 0; j < nameIds.length; j++) {
        // Field name IDs become string indexes, which findReferenceSlot compares against
        // referentIndex.
        fieldNameIndexes[namePos + j] = strings.indexOf(nameIds[j]);
      }
      namePos += nameIds.length;
    }
  }

  /** Sum of field widths: an object reference (type 2) counts {@code refsize} bytes. */
  private static long totalFieldSize(byte[] kinds, int refsize) {
    // e.g. two reference fields with refsize 4 add 8; every other kind adds HprofUtil.typeSize of
    // its code.
    long size = 0;
    for (byte kind : kinds) {
      size += kind == 2 ? (long) refsize : HprofUtil.typeSize(kind);
    }
    return size;
  }

  /**
   * Finds the index of the object field whose name has the string index {@code referentNameIndex}
   * in reference classes.
   *
   * @return the field index, or -1 if not a reference class or not found
   */
  private static int findReferenceSlot(int[] fieldNameIndexes, byte[] fieldTypes, byte refFlavor, int referentNameIndex) {
    if (refFlavor == 0 || referentNameIndex < 0) {
      return -1;
    }
    // Fields are searched leaf first, so the first object field named referent wins; fieldTypes and
    // fieldNameIndexes share one index per field.
    for (int j = 0; j < fieldNameIndexes.length; j++) {
      if (fieldNameIndexes[j] == referentNameIndex && fieldTypes[j] == 2) { // object field
        return j;
      }
    }
    return -1;
  }

  /**
   * Dense int[] indexed by class serial holding the name's string index, -1 for serials with no
   * LOAD_CLASS record; an empty map gives an empty array.
   */
  private int[] buildFrameIndex() {
    if (classNameIdsBySerial.size() == 0) return new int[0];
    long[] maxKey = {-1};
    classNameIdsBySerial.forEach((k, v) -> {
      if (k > maxKey[0]) maxKey[0] = k;
    });
    if (maxKey[0] < 0) return new int[0];
    int[] result = new int[(int) maxKey[0] + 1];
    Arrays.fill(result, -1);
    classNameIdsBySerial.forEach((k, v) -> result[(int) k] = strings.indexOf(v));
    return result;
  }

  /** Instance field size of a non-array class; 0 for arrays or classes without fields. */
  private long computeAlignedOrFlat(List<ClassDump> chain, byte[] fieldTypes, int refWidth, byte arrayType) {
    // Arrays and field-less classes report 0; array sizes are computed per record in Pass 2, and
    // instances of field-less classes get size 0.
    if (fieldTypes.length == 0 || arrayType != 0) return 0;
    // Before JDK 15 fields are laid out class by class, aligned per class; from 15 on they are
    // packed by width.
    if (format.legacyFieldLayout()) {
      return computeAlignedSize(chain, refWidth);
    }
    return computeFlatSize(fieldTypes, refWidth);
  }

  /**
   * Lays out the fields class by class from the root superclass down, aligning each class's
   * fields to {@code refWidth}, and returns the size beyond the object header.
   */
  private long computeAlignedSize(List<ClassDump> chain, int refWidth) {
    // Starts at the header size and processes the chain from the root superclass down to the leaf.
    long offset = objectHeaderSize;
    for (int i = chain.size() - 1; i >= 0; i--) {
      ClassDump cd = chain.get(i);
      int classSize = 0;
      for (byte fieldType : cd.fieldTypes()) {
        classSize += fieldType == 2 ? refWidth : HprofUtil.typeSize(fieldType);
      }
      if (classSize > 0) {
        // Rounds up to a multiple of refWidth after each class; e.g. header 12 and refWidth 8, a
        // superclass with one 4-byte field gives (12 + 4 + 7) & ~7 = 16, then a leaf with one
        // 8-byte field gives 24, so the result is 12.
        offset = offset + classSize + refWidth - 1L & ~(long) (refWidth - 1);
      }
    }
    return offset - objectHeaderSize;
  }

  /** Field size with 8-byte fields 8-aligned after the header; the alignment gap is filled with
   *  smaller fields first. Returns the size beyond the object header. */
  private long computeFlatSize(byte[] fieldTypes, int refWidth) {
    return HeapFormat.pack(objectHeaderSize, fieldTypes, 0, fieldTypes.length, refWidth) - objectHeaderSize;
  }

  /** The dotted class name for a class index, or the hex class ID when the name is unknown. */
  private String classNameOf(long classDecoderIdx) {
    long classId = classIds.get(classDecoderIdx);
    // Needs stringIds, so it is usable only until the class decoders are built.
    long strAddr = stringIds.getOrDefault(classId, 0L);
    String name;
    if (strAddr != 0 && (name = strings.getByAddress(strAddr)) != null) {
      return name.replace('/', '.');
    }
    return "0x" + Long.toHexString(classId);
  }

  @Override
  public void close() {
    // Nothing to release here; loadGraph closes its resources itself.
  }

  // --- cache-validity manifest ---

  private static String manifestText(long hprofLength) {
    // e.g. a 12345-byte dump gives hprof.size=12345;cache.layout=3;gz.index=1; changing
    // CACHE_LAYOUT_VERSION therefore invalidates every existing cache.
    return "hprof.size=" + hprofLength
        + ";cache.layout=" + CACHE_LAYOUT_VERSION
        + ";gz.index=1";
  }

  /** Returns the cached gz member index when the manifest matches this hprof's size and the index
   *  file exists; otherwise {@code null}. */
  private static Path cachedGzIndexFile(Path cacheDir, long hprofLength) {
    // A null dir, a missing or mismatched manifest, a missing index file or any I/O error all mean
    // starting without an index.
    if (cacheDir == null) return null;
    Path manifest = cacheDir.resolve("cache.manifest");
    try {
      if (!Files.isRegularFile(manifest)) return null;
      String existing = Files.readString(manifest, StandardCharsets.UTF_8).strip();
      if (!existing.equals(manifestText(hprofLength))) return null;
      Path gzIndex = cacheDir.resolve(GZ_INDEX_FILE_NAME);
      return Files.isRegularFile(gzIndex) ? gzIndex : null;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * When the manifest does not match this dump, deletes every file in the cache dir and then writes
   * a new manifest. A file that cannot be deleted fails with {@link IOException}.
   */
  private static void prepareCacheDir(Path cacheDir, long hprofLength) throws IOException {
    // Standalone form of the provisioning loadGraph performs inline; a matching manifest leaves
    // every file in place.
    Path manifest = cacheDir.resolve("cache.manifest");
    String expected = manifestText(hprofLength);
    boolean fresh = Files.exists(manifest)
        && Files.readString(manifest, StandardCharsets.UTF_8).strip().equals(expected);
    if (!fresh) {
      List<Path> stale = new ArrayList<>();
      // Reverse sorted order removes entries inside a subdirectory before the subdirectory itself.
      try (Stream<Path> walk = Files.walk(cacheDir)) {
        walk.filter(p -> !p.equals(cacheDir))
            .sorted(Comparator.reverseOrder())
            .forEach(p -> {
              try {
                Files.deleteIfExists(p);
              } catch (IOException ex) {
                LOG.warn("Could not delete stale cache file {}: {}", p, ex.getMessage());
                stale.add(p);
              }
            });
      }
      if (!stale.isEmpty()) {
        throw new IOException("Could not delete stale cache file(s) " + stale
            + "; refusing to reuse cache dir " + cacheDir
            + ": a stale-layout CSR cache would silently corrupt dominator/retained results");
      }
      Files.writeString(manifest, expected, StandardCharsets.UTF_8);
      LOG.info("CSR cache invalidated (hprof size changed); rebuilding under {}", cacheDir);
    }
  }

  /**
   * The calling thread's class-dump map, created on first use with room for 10,000 entries; only
   * its owning thread writes it, so it is a plain HashMap. Unusable once the maps are merged.
   */
  private Map<Long, ClassDump> classDumpMap() {
    return classDumpsByThread.computeIfAbsent(Thread.currentThread(), k -> new HashMap<>(10_000));
  }

  /**
   * The calling thread's object-ID collector; only that thread appends to it.
   */
  private SegmentedLongArray objectIdSink() {
    return objectIdsByThread.computeIfAbsent(
        Thread.currentThread(), k -> new SegmentedLongArray());
  }

  private SegmentedLongArray classIdSink() {
    return classIdsByThread.computeIfAbsent(
        Thread.currentThread(), k -> new SegmentedLongArray());
  }

  /**
   * The calling thread's GC-root collector, created with the same argument as segmentOffsets.
   */
  private SegmentedLongArray gcRootSink() {
    return gcRootsByThread.computeIfAbsent(
        Thread.currentThread(), k -> new SegmentedLongArray(SMALL_CHUNK_BITS));
  }

  /** Returns the calling thread's edge sink, creating it on first use. */
  private RecordCursor edgeSink() {
    // The sink's kind is fixed when it is created, so spillEdges must be decided before the first
    // call on any thread.
    return edgeSinksByThread.computeIfAbsent(Thread.currentThread(), this::newEdgeSink);
  }

  /**
   * Spill files are named from the thread ID, so each worker writes its own pair, e.g. from-31.bin
   * and to-31.bin.
   */
  private RecordCursor newEdgeSink(Thread t) {
    if (!spillEdges) {
      return new FileRecordCursor();
    }
    try {
      long tid = t.threadId();
      return new DualFileRecorder(
          spillDir.resolve("from-" + tid + ".bin"),
          spillDir.resolve("to-" + tid + ".bin"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Same merge as loadGraph's inline step; classDumpMap() can no longer be used afterwards.
   */
  private Map<Long, ClassDump> mergeClassDumps() {
    LOG.info("Merging {} thread-local ClassDump maps", classDumpsByThread.size());
    long startNanos = System.nanoTime();
    int totalSize = classDumpsByThread.values().stream().mapToInt(Map::size).sum();
    LOG.info("Total ClassDumps across all threads: {}", totalSize);
    Map<Long, ClassDump> merged = new HashMap<>(totalSize);
    for (Map<Long, ClassDump> threadMap : classDumpsByThread.values()) {
      merged.putAll(threadMap);
    }
    // Free thread-local maps
    classDumpsByThread = null;
    LOG.info("Merged {} ClassDumps in {} ms", merged.size(), (System.nanoTime() - startNanos) / 1E06);
    return merged;
  }

  private HeapBytes heapSource() {
    return heapSource;
  }

}
