/*
 * Finds open-file objects in a parsed heap and groups them by the FileDescriptor instance they
 * point to. A single pass over all instances records every kept FileDescriptor with its fd number,
 * handle, path and access value. In the same pass, each stream, RandomAccessFile or
 * FileChannelImpl instance is filed as an owner under the object id held in its fd field, along
 * with a mode and a fallback path. A second pass turns each recorded FileDescriptor into a
 * FileResource, joining those owners, modes and paths by that shared object id, and the list is
 * then ordered by descriptor number. Descriptors that socket implementations hold are left out.
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans a {@link HeapGraph} for file-handle instances ({@code java.io.FileDescriptor},
 * {@code FileInputStream}, {@code FileOutputStream}, {@code sun.nio.ch.FileChannelImpl},
 * {@code java.io.RandomAccessFile}) and assembles {@link FileResource} entries
 * that aggregate all owners for the same file descriptor. Results are sorted by
 * file descriptor number.
 */
final class FileResourceCollector {

    /** What a FileDescriptor object holds: fd number, handle, path and access mode (-1 if absent). */
    private record FdInfo(int fd, long handle, String path, int access) {
    }

    private FileResourceCollector() {
    }

    /**
     * Scan heap objects for file-related instances and return aggregated resources.
     */
    static List<FileResource> collectFiles(HeapGraph graph) {
        // Every branch below requires its class id to be non-negative, so a negative lookup result
        // turns that branch off instead of matching instances whose type id happens to equal it.
        long fileDescriptorClassId = graph.findClassId("java/io/FileDescriptor");
        // Stdio streams are subclasses (System$In, System$Out), so the stream checks take subclasses too.
        List<Integer> fileInputStreamClassIds = graph.classIdsByName("java/io/FileInputStream");
        List<Integer> fileOutputStreamClassIds = graph.classIdsByName("java/io/FileOutputStream");
        // Descriptors of sockets are not files; they are left out.
        List<Long> socketClassIds = List.of("sun/nio/ch/NioSocketImpl", "sun/nio/ch/SocketChannelImpl",
                "sun/nio/ch/ServerSocketChannelImpl", "sun/nio/ch/DatagramChannelImpl").stream().map(graph::findClassId).toList();
        Set<Long> socketFds = new HashSet<>();
        long randomAccessFileClassId = graph.findClassId("java/io/RandomAccessFile");
        long fileChannelImplClassId = graph.findClassId("sun/nio/ch/FileChannelImpl");

        // Step 1: Collect FileDescriptor instances and the streams/channels that reference them
        Map<Long, FdInfo> fdObjectMap = new HashMap<>(); // objectId -> fd info
        // FileDescriptor object id -> owners, -> mode, -> path
        Map<Long, List<FileResource.OwnerRef>> fdToOwners = new HashMap<>();
        // All three owner-side maps are keyed by the FileDescriptor's object id, read from the
        // owner's fd field. fdObjectMap uses the same key, so an owner can be visited before or
        // after its descriptor in this one pass.
        Map<Long, String> fdToMode = new HashMap<>();
        Map<Long, String> fdToPath = new HashMap<>();

        // i is an index into the parallel addressIndex/typeIds lists, not an object id; the helpers
        // below (fieldValues, stringField, fdOf) all take this index. Index 0 is the sentinel.
        for (long i = 1, n = graph.addressIndex.size(); i < n; i++) {
            long cid = graph.typeIds.get(i);
            if (fileDescriptorClassId >= 0 && cid == fileDescriptorClassId) {
                long objectId = graph.addressIndex.get(i);
                // Field values come back as a flat long array with each field's slot looked up by
                // name; a negative or out-of-range slot is replaced by a default below instead of
                // being read.
                HeapRecord rec = graph.records[(int) cid];
                long[] refs = graph.fieldValues(i);
                int fdIdx = graph.fieldIndex(rec, "fd");
                int handleIdx = graph.fieldIndex(rec, "handle");
                int pathIdx = graph.fieldIndex(rec, "path");
                int accessIdx = graph.fieldIndex(rec, "access");

                int fd = fdIdx >= 0 && fdIdx < refs.length ? (int) refs[fdIdx] : -1;
                long handle = handleIdx >= 0 && handleIdx < refs.length ? refs[handleIdx] : -1L;
                // A descriptor is kept when fd is non-negative or handle is positive, e.g. fd = -1
                // with handle = 0 is dropped, while fd = -1 with handle = 4660 is kept and later
                // sorts last.
                if (fd < 0 && handle <= 0) continue; // Skip invalid FileDescriptors

                String path = null;
                if (pathIdx >= 0 && pathIdx < refs.length && refs[pathIdx] != 0L) {
                    // indexOf maps the referenced String's object id back to an instance index,
                    // which stringOf needs; a negative result leaves path null.
                    long pathStringIdx = graph.addressIndex.indexOf(refs[pathIdx]);
                    if (pathStringIdx >= 0) path = graph.stringOf(pathStringIdx);
                }
                int access = accessIdx >= 0 && accessIdx < refs.length ? (int) refs[accessIdx] : -1;
                // access defaults to -1 when the field is absent, which step 2 turns into UNKNOWN
                // for RandomAccessFile owners.
                fdObjectMap.put(objectId, new FdInfo(fd, handle, path, access));
            } else if (cid >= 0 && fileInputStreamClassIds.contains((int) cid)) {
                long fdRef = fdOf(graph, i);
                if (fdRef != 0L) {
                    // Several owners can share one descriptor, so they accumulate in a list
                    // instead of replacing each other.
                    List<FileResource.OwnerRef> owners = fdToOwners.computeIfAbsent(fdRef, k -> new ArrayList<>());
                    owners.add(new FileResource.OwnerRef("FileInputStream", graph.addressIndex.get(i)));
                    // Because merge keeps the old value, whichever owner of a descriptor comes
                    // first in heap order fixes its mode, e.g. a FileInputStream seen before a
                    // READ_WRITE FileChannelImpl on the same descriptor leaves READ.
                    fdToMode.merge(fdRef, "READ", (oldVal, newVal) -> oldVal); // Don't overwrite existing
                    // Try to get path from FileInputStream.path if not already set
                    if (!fdToPath.containsKey(fdRef)) {
                        String path = graph.stringField(i, "path");
                        if (path != null) fdToPath.put(fdRef, path);
                    }
                }
            } else if (cid >= 0 && fileOutputStreamClassIds.contains((int) cid)) {
                long fdRef = fdOf(graph, i);
                if (fdRef != 0L) {
                    // Determine write/append mode for FileOutputStream
                    HeapRecord rec = graph.records[(int) cid];
                    long[] refs = graph.fieldValues(i);
                    int appendIdx = graph.fieldIndex(rec, "append");
                    // Since JDK 9 the flag sits on the FileDescriptor itself.
                    if (appendIdx < 0) {
                        long fdObjIdx = graph.addressIndex.indexOf(fdRef);
                        rec = fdObjIdx > 0 ? graph.records[(int) graph.typeIds.get(fdObjIdx)] : null;
                        refs = fdObjIdx > 0 ? graph.fieldValues(fdObjIdx) : refs;
                        appendIdx = graph.fieldIndex(rec, "append");
                    }
                    // Any non-zero stored value counts as true, so append = 1 gives APPEND, and 0
                    // or a missing field gives WRITE.
                    boolean isAppend = appendIdx >= 0 && appendIdx < refs.length && refs[appendIdx] != 0L;
                    String mode = isAppend ? "APPEND" : "WRITE";

                    List<FileResource.OwnerRef> owners = fdToOwners.computeIfAbsent(fdRef, k -> new ArrayList<>());
                    owners.add(new FileResource.OwnerRef("FileOutputStream", graph.addressIndex.get(i)));
                    fdToMode.merge(fdRef, mode, (oldVal, newVal) -> oldVal);
                    if (!fdToPath.containsKey(fdRef)) {
                        String path = graph.stringField(i, "path");
                        if (path != null) fdToPath.put(fdRef, path);
                    }
                }
            } else if (cid >= 0 && socketClassIds.contains(cid)) {
                socketFds.add(fdOf(graph, i));
            } else if (randomAccessFileClassId >= 0 && cid == randomAccessFileClassId) {
                long fdRef = fdOf(graph, i);
                if (fdRef != 0L) {
                    List<FileResource.OwnerRef> owners = fdToOwners.computeIfAbsent(fdRef, k -> new ArrayList<>());
                    owners.add(new FileResource.OwnerRef("RandomAccessFile", graph.addressIndex.get(i)));
                    // The file's own rw flag gives the mode; without one, RAF_PENDING is a placeholder
                    // resolved in step 2 from the descriptor's access field. If another owner set
                    // the mode first, neither is consulted.
                    int rwIdx = graph.fieldIndex(graph.records[(int) cid], "rw");
                    long[] rafValues = graph.fieldValues(i);
                    String rafMode = rwIdx < 0 || rwIdx >= rafValues.length ? "RAF_PENDING"
                            : rafValues[rwIdx] != 0 ? "READ_WRITE" : "READ";
                    fdToMode.merge(fdRef, rafMode, (oldVal, newVal) -> oldVal);
                    if (!fdToPath.containsKey(fdRef)) {
                        String path = graph.stringField(i, "path");
                        if (path != null) fdToPath.put(fdRef, path);
                    }
                }
            } else if (fileChannelImplClassId >= 0 && cid == fileChannelImplClassId) {
                long fdRef = fdOf(graph, i);
                // Same rule as the other owner kinds: a 0 reference or missing fd field means no
                // owner entry is recorded.
                if (fdRef == 0L) continue;

                HeapRecord rec = graph.records[(int) cid];
                long[] refs = graph.fieldValues(i);
                int readableIdx = graph.fieldIndex(rec, "readable");
                int writableIdx = graph.fieldIndex(rec, "writable");
                int appendIdx = graph.fieldIndex(rec, "append");

                boolean readable = readableIdx >= 0 && readableIdx < refs.length
                        && refs[readableIdx] != 0L;
                boolean writable = writableIdx >= 0 && writableIdx < refs.length
                        && refs[writableIdx] != 0L;
                boolean append = appendIdx >= 0 && appendIdx < refs.length
                        && refs[appendIdx] != 0L;

                String mode;
                // Readable wins over append: readable, writable and append all true gives
                // READ_WRITE; append only matters for a write-only channel, e.g. readable=false,
                // writable=true, append=true gives APPEND.
                if (readable && writable) {
                    mode = "READ_WRITE";
                } else if (readable) {
                    mode = "READ";
                } else if (writable && append) {
                    mode = "APPEND";
                } else if (writable) {
                    mode = "WRITE";
                } else {
                    mode = "UNKNOWN";
                }

                List<FileResource.OwnerRef> owners = fdToOwners.computeIfAbsent(fdRef, k -> new ArrayList<>());
                owners.add(new FileResource.OwnerRef("FileChannelImpl", graph.addressIndex.get(i)));
                fdToMode.merge(fdRef, mode, (oldVal, newVal) -> oldVal);
                if (!fdToPath.containsKey(fdRef)) {
                    // As with the stream owners, a path is stored only when non-null and only if
                    // no earlier owner of this descriptor supplied one.
                    String path = graph.stringField(i, "path");
                    if (path != null) fdToPath.put(fdRef, path);
                }
            }
        }

        // Step 2: Aggregate resources (group streams by file descriptor)
        List<FileResource> results = new ArrayList<>(fdObjectMap.size());
        // Only descriptors kept in step 1 produce results; owner entries whose fd reference points
        // to a skipped or unrecorded descriptor are dropped here.
        for (var entry : fdObjectMap.entrySet()) {
            long fdObjectId = entry.getKey();
            if (socketFds.contains(fdObjectId)) continue;
            FdInfo fdInfo = entry.getValue();
            // A descriptor with no owners gets an empty owner list and, having no mode entry, the
            // mode UNKNOWN.
            List<FileResource.OwnerRef> owners = fdToOwners.getOrDefault(fdObjectId, List.of());
            String mode = fdToMode.get(fdObjectId);
            if (mode == null) {
                mode = "UNKNOWN";
            } else if ("RAF_PENDING".equals(mode)) {
                // For RandomAccessFile use the access value: 0=READ, 1=WRITE, 2=READ_WRITE
                mode = switch (fdInfo.access()) {
                    // access comes from the FileDescriptor itself, not from the RandomAccessFile
                    // owner; the -1 default falls to UNKNOWN.
                    case 0 -> "READ";
                    case 1 -> "WRITE";
                    case 2 -> "READ_WRITE";
                    default -> "UNKNOWN";
                };
            }
            // Prefer path from FileDescriptor, fall back to owner path
            String path = fdInfo.path() != null ? fdInfo.path() : fdToPath.get(fdObjectId);
            // The descriptor's own path wins, e.g. descriptor path a.txt with stream path b.txt
            // yields a.txt; only a null descriptor path falls back to the first owner path stored.
            results.add(new FileResource(fdObjectId, fdInfo.fd(), fdInfo.handle(), path, mode, owners));
        }

        // Sort by fd number, placing handle-only entries last
        results.sort(Comparator.comparingInt(f -> f.fd() < 0 ? Integer.MAX_VALUE : f.fd()));
        // Negative fd values sort as Integer.MAX_VALUE, so fds 3, -1, 0 come out as 0, 3, -1.
        // List.sort is stable, so ties keep the HashMap iteration order, which is unspecified.
        return results;
    }

    /**
     * Get the {@code fd} field reference of a stream or channel object.
     */
    private static long fdOf(HeapGraph graph, long instanceIdx) {
        // Reads the fd slot by name from the instance's own class record; a missing or
        // out-of-range slot gives 0, which every caller treats like a null reference and skips.
        HeapRecord rec = graph.records[(int) graph.typeIds.get(instanceIdx)];
        long[] refs = graph.fieldValues(instanceIdx);
        int fdIdx = graph.fieldIndex(rec, "fd");
        return (fdIdx >= 0 && fdIdx < refs.length) ? refs[fdIdx] : 0L;
    }
}
