/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the CPU a pause used ("User=0.01s
 * Sys=0.00s"), in seconds.
 */
package com.kodewerk.gcsee.event;

public final class CPUSummary {

    private final double user;
    private final double kernel;

    public CPUSummary(final double user, final double kernel) {
        this.user = user;
        this.kernel = kernel;
    }

    public double getUser() {
        return user;
    }

    public double getKernel() {
        return kernel;
    }
}
