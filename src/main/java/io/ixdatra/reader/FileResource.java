/*
 * One open file descriptor that FileResourceCollector finds, with the streams and channels that
 * use it.
 */
package io.ixdatra.reader;

import java.util.List;

/**
 * A FileDescriptor object: its address, fd number and handle, file path (null when unknown), mode
 * (READ, WRITE, APPEND, READ_WRITE or UNKNOWN) and its owners; no owner hints at a leak.
 */
record FileResource(long fdObjectId, int fd, long handle, String path, String mode, List<OwnerRef> owners) {

    /** An owner of the descriptor: its kind (simple class name) and address. */
    record OwnerRef(String kind, long objectId) {
    }
}
