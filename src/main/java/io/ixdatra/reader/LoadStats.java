/*
 * Counts of one heap-dump load: record counts and phase times, written by the record loop, and
 * root and sub-record counts, bumped concurrently by the segment tasks.
 */
package io.ixdatra.reader;

import java.util.concurrent.atomic.LongAdder;

/**
 * Statistics of a load.
 */
final class LoadStats {
    long startNanos, pass2Nanos, endNanos, fileLength;
    long utf8Records, utf8Bytes, loadClassRecords, unloadClassRecords, stackFrameRecords, stackTraceRecords,
            allocSiteRecords, heapSummaryRecords, startThreadRecords, endThreadRecords, heapDumpRecords,
            cpuSampleRecords, controlRecords, segmentRecords, segmentEndRecords;

    final LongAdder rootUnknownCount = new LongAdder(), rootJniGlobalCount = new LongAdder(),
            rootJniLocalCount = new LongAdder(), rootJavaFrameCount = new LongAdder(),
            rootNativeStackCount = new LongAdder(), rootStickyClassCount = new LongAdder(),
            rootThreadBlockCount = new LongAdder(), rootMonitorUsedCount = new LongAdder(),
            rootThreadObjectCount = new LongAdder();
    final LongAdder classDumpCount = new LongAdder(), instanceDumpCount = new LongAdder(),
            objArrayDumpCount = new LongAdder(), primArrayDumpCount = new LongAdder();
    /** Sub-records whose ID is not 8-byte aligned, per kind. */
    final LongAdder unalignedClassDumps = new LongAdder(), unalignedInstances = new LongAdder(),
            unalignedObjArrays = new LongAdder(), unalignedPrimArrays = new LongAdder();
    /** Total of the constant-pool entry counts of the class dumps. */
    final LongAdder constantPoolEntries = new LongAdder();
}
