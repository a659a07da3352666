/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): one record of the JDK 8 safepoint
 * statistics (-XX:+PrintSafepointStatistics): the VM operation and how long it took.
 */
package com.kodewerk.gcsee.event.jvm;

import com.kodewerk.gcsee.time.DateTimeStamp;

public final class Safepoint extends JVMEvent {

    private final String vmOperation;

    public Safepoint(final DateTimeStamp dateTimeStamp, final double duration, final String vmOperation) {
        super(dateTimeStamp, duration);
        this.vmOperation = vmOperation;
    }

    /** The VM operation's name, or null. */
    public String getVmOperation() {
        return vmOperation;
    }
}
