/*
 * Lets callers add to, measure and close either of its two permitted cursor types through one sealed
 * interface.
 */
package io.ixdatra.reader;

import java.io.IOException;

/**
 * Common access over {@link FileRecordCursor} and {@link DualFileRecorder}
 * so callers can handle both uniformly.
 */
sealed interface RecordCursor extends AutoCloseable permits FileRecordCursor, DualFileRecorder {

    void add(long from, long to);

    long length();

    @Override
    void close() throws IOException;
}
