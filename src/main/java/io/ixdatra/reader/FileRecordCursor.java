/*
 * The in-memory edge sink of one loader thread: the two ends of each edge go to two growable
 * arrays at the same position, which the loader concatenates across threads after Pass 2.
 */
package io.ixdatra.reader;

/**
 * Edge sink that keeps both ends in memory.
 */
final class FileRecordCursor implements RecordCursor {
    final SegmentedLongArray fromEdges = new SegmentedLongArray();
    final SegmentedLongArray toEdges = new SegmentedLongArray();

    @Override
    public void add(final long from, final long to) {
        fromEdges.append(from);
        toEdges.append(to);
    }

    @Override
    public long length() {
        return fromEdges.size();
    }

    @Override
    public void close() {
    }
}
