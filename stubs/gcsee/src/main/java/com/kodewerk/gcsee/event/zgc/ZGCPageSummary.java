/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a ZGC cycle's large pages, read by the
 * stand-in from the "Large Pages:" line: their total size and the size of the empty ones, in bytes.
 */
package com.kodewerk.gcsee.event.zgc;

public final class ZGCPageSummary {

    private final long size;
    private final long empty;

    public ZGCPageSummary(final long size, final long empty) {
        this.size = size;
        this.empty = empty;
    }

    public long getSize() {
        return size;
    }

    public long getEmpty() {
        return empty;
    }
}
