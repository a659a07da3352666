/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a ZGC cycle's "NMethods: N registered, M
 * unregistered" counts, read by the stand-in from the line.
 */
package com.kodewerk.gcsee.event.zgc;

public final class ZGCNMethodSummary {

    private final long registered;
    private final long unregistered;

    public ZGCNMethodSummary(final long registered, final long unregistered) {
        this.registered = registered;
        this.unregistered = unregistered;
    }

    public long getRegistered() {
        return registered;
    }

    public long getUnregistered() {
        return unregistered;
    }
}
