package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds off-heap memory held by {@code DirectByteBuffer}, {@code NativeMemorySegmentImpl}
 * and {@code MappedMemorySegmentImpl} instances, resolving the source file of mapped
 * segments through {@code FileChannelImpl$Unmapper} and {@code FileDescriptor}. The
 * reported total counts overlapping segment ranges only once.
 */
final class NativeMemoryAnalyzer {

    /** One holder object as first collected; attached marks a buffer sharing another's memory. */
    private record RegionEntry(long address, String className, long shallowSize, String kind, long baseAddress,
            long byteSize, long owner, String sourceFile, boolean attached) {
    }

    /** A segment's native range [start, end) and its position in the region list. */
    private record AddressRange(int index, long start, long end) {
    }

    private NativeMemoryAnalyzer() {}

    static OffHeapReport analyzeNativeMemory(HeapGraph h, int flags) {
        // Identify native memory types, the unmapper type and FileDescriptor by class name.
        String[][] nativeTypeInfo = new String[h.records.length][];
        boolean hasNativeTypes = false;
        var unmapperTypeIds = new HashSet<Long>();
        long fileDescriptorTypeId = -1;

        for (int k = 0; k < h.records.length; k++) {
            HeapRecord rec = h.records[k];
            if (rec == null) continue;
            String cn = h.strings.stringAt(rec.nameIndex());
            if (cn == null) continue;

            // Nested classes such as DirectByteBuffer$Deallocator hold no buffer of their own.
            if (cn.contains("DirectByteBuffer") && !cn.contains("$")) {
                nativeTypeInfo[k] = new String[] { "DirectByteBuffer", "capacity", "address", "att" };
                hasNativeTypes = true;
            } else if (cn.contains("NativeMemorySegmentImpl")) {
                nativeTypeInfo[k] = new String[] { "NativeSegment", "length", "min", "" };
                hasNativeTypes = true;
            } else if (cn.contains("MappedMemorySegmentImpl")) {
                nativeTypeInfo[k] = new String[] { "MappedSegment", "length", "min", "" };
                hasNativeTypes = true;
            } else if (cn.contains("FileChannelImpl$") && cn.endsWith("Unmapper")) {
                // The abstract Unmapper's live instances are its subclasses (DefaultUnmapper, SyncUnmapper).
                unmapperTypeIds.add((long) k);
            } else if ("java/io/FileDescriptor".equals(cn)) {
                fileDescriptorTypeId = k;
            }
        }

        if (!hasNativeTypes) return new OffHeapReport(List.of(), 0, 0, Map.of(), Map.of(), 0);

        // Map each unmapper to its file descriptor, and each file descriptor to a path or fd number.
        var fdByUnmapper = new HashMap<Long, Long>();
        var fdNames = new HashMap<Long, String>();
        // Only build unmapper maps for mapped-segment analysis
        boolean hasMapped = nativeTypeInfo != null && Arrays.stream(nativeTypeInfo)
                .anyMatch(ti -> ti != null && "MappedSegment".equals(ti[0]));
        if (hasMapped && !unmapperTypeIds.isEmpty()) {
            long objCount = h.addressIndex.size();
            for (long i = 1; i < objCount; i++) {
                long tid = h.typeIds.get(i);
                if (unmapperTypeIds.contains(tid)) {
                    HeapRecord rec = h.records[(int) tid];
                    long[] fv = h.fieldValues(i);
                    int fdIdx = h.fieldIndex(rec, "fd");
                    if (fdIdx >= 0 && fdIdx < fv.length && fv[fdIdx] != 0) {
                        fdByUnmapper.put(h.addressIndex.get(i), fv[fdIdx]);
                    }
                } else if (fileDescriptorTypeId >= 0 && tid == fileDescriptorTypeId) {
                    HeapRecord rec = h.records[(int) tid];
                    long[] fv = h.fieldValues(i);
                    int pathIdx = h.fieldIndex(rec, "path");
                    int fdIdx = h.fieldIndex(rec, "fd");
                    String name = null;
                    if (pathIdx >= 0 && pathIdx < fv.length && fv[pathIdx] != 0) {
                        long pathObjIdx = h.addressIndex.indexOf(fv[pathIdx]);
                        if (pathObjIdx >= 0) {
                            name = h.stringOf(pathObjIdx);
                        }
                    }
                    if (name == null) {
                        int fd = fdIdx >= 0 && fdIdx < fv.length ? (int) fv[fdIdx] : -1;
                        name = fd >= 0 ? "fd=" + fd : "fd=?";
                    }
                    fdNames.put(h.addressIndex.get(i), name);
                }
            }
        }

        var region = new ArrayList<RegionEntry>();
        long cumulativeBytes = 0;
        var bytesByKind = new HashMap<String, Long>();
        var countByKind = new HashMap<String, Long>();
        long objCount = h.addressIndex.size();

        // Index 0 is the graph's sentinel, and objects of an unknown class have type -1.
        for (long i = 1; i < objCount; i++) {
            long tid = h.typeIds.get(i);
            String[] info = tid < 0 ? null : nativeTypeInfo[(int) tid];
            if (info == null) continue;

            String kind = info[0];
            String sizeField = info[1];
            String addrField = info[2];
            String attField = info[3];

            HeapRecord rec = h.records[(int) tid];
            long[] fv = h.fieldValues(i);
            int sizeIdx = h.fieldIndex(rec, sizeField);
            if (sizeIdx < 0 || sizeIdx >= fv.length) continue;
            long byteSize = fv[sizeIdx];
            if (byteSize < 0) continue;

            // Native base address (from 'min' or 'address' field)
            long baseAddr = 0;
            if (!addrField.isEmpty()) {
                int addrIdx = h.fieldIndex(rec, addrField);
                if (addrIdx >= 0 && addrIdx < fv.length) {
                    baseAddr = fv[addrIdx];
                }
            }

            // Buffers with an attachment share another buffer's memory
            boolean attached = false;
            if (!attField.isEmpty()) {
                int attIdx = h.fieldIndex(rec, attField);
                if (attIdx >= 0 && attIdx < fv.length) {
                    attached = fv[attIdx] != 0;
                }
            }

            // Look up source file for mapped segments via the unmapper's file descriptor
            String sourceFile = null;
            if ("MappedSegment".equals(kind)) {
                int uIdx = h.fieldIndex(rec, "unmapper");
                if (uIdx >= 0 && uIdx < fv.length && fv[uIdx] != 0) {
                    Long fdAddr = fdByUnmapper.get(fv[uIdx]);
                    if (fdAddr != null) {
                        sourceFile = fdNames.get(fdAddr);
                    }
                }
            }

            long objAddr = h.addressIndex.get(i);
            String cn = TypeNameFormatter.nameOfObject(h, i);
            // Header plus field bytes, rounded up to the JVM's 8-byte object alignment.
            long shallow = HeapFormat.align(h.objectHeaderSize + h.records[(int) tid].instanceSize(),
                    HeapFormat.ALIGNMENT);
            long owner = h.owners != null ? h.owners.get(i) : 0;

            region.add(new RegionEntry(objAddr, cn, shallow, kind, baseAddr, byteSize, owner, sourceFile, attached));
            cumulativeBytes += byteSize;
            bytesByKind.merge(kind, byteSize, Long::sum);
            countByKind.merge(kind, 1L, Long::sum);
        }

        // Sum capacities of DirectByteBuffers that do not share another buffer's memory
        long directBufferBytes = 0;
        for (var s : region) {
            if ("DirectByteBuffer".equals(s.kind()) && !s.attached())
                directBufferBytes += s.byteSize();
        }

        // Compute union of address ranges to avoid double-counting overlapping segments
        var ranges = new ArrayList<AddressRange>();
        for (int i = 0; i < region.size(); i++) {
            var s = region.get(i);
            if (("NativeSegment".equals(s.kind()) || "MappedSegment".equals(s.kind()))
                    && s.baseAddress() != 0 && s.byteSize() > 0) {
                ranges.add(new AddressRange(i, s.baseAddress(), s.baseAddress() + s.byteSize()));
            }
        }
        long segmentBytes = 0;
        // Created only when there are segment ranges
        Set<Integer> overlapping = null;
        if (!ranges.isEmpty()) {
            // Sweep to compute the union size
            ranges.sort(Comparator.comparingLong(AddressRange::start));
            long cs = ranges.getFirst().start(), ce = ranges.getFirst().end();
            for (int ri = 1; ri < ranges.size(); ri++) {
                var r = ranges.get(ri);
                if (r.start() <= ce) {
                    ce = Math.max(ce, r.end());
                } else {
                    segmentBytes += (ce - cs);
                    cs = r.start(); ce = r.end();
                }
            }
            segmentBytes += (ce - cs);

            // Find ranges contained in an earlier range
            ranges.sort(Comparator.comparingLong(AddressRange::start)
                    .thenComparingLong(r -> -r.end()));
            overlapping = new HashSet<>();
            long maxEndSeg = Long.MIN_VALUE;
            for (var range : ranges) {
                if (range.end() <= maxEndSeg) overlapping.add(range.index());
                else maxEndSeg = range.end();
            }
        }
        long total = directBufferBytes + segmentBytes;
        // Map overlap flags back to allocation entries before sorting by size.
        // overlapping is null when no segments existed.
        var allocations = new ArrayList<OffHeapAllocation>(region.size());
        for (int ai = 0; ai < region.size(); ai++) {
            var s = region.get(ai);
            boolean wasOverlapped = s.attached() || (overlapping != null && overlapping.contains(ai));
            allocations.add(new OffHeapAllocation(s.address(), s.className(), s.shallowSize(),
                    s.kind(), s.baseAddress(), s.byteSize(), s.owner(), wasOverlapped, s.sourceFile()));
        }
        long allocCount = allocations.size();
        allocations.sort((a, b) -> Long.compare(b.byteSize(), a.byteSize()));
        return new OffHeapReport(allocations, cumulativeBytes, total, bytesByKind, countByKind, allocCount);
    }
}
