/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): puts an Aggregator on a JVMEventChannel
 * under one channel name, handing every event it receives to Aggregator.receive. Register one per
 * distinct channel name the aggregator's @Aggregates sources map to (EventSource.toChannel), so no
 * event arrives twice.
 */
package com.kodewerk.gcsee.message;

import com.kodewerk.gcsee.aggregator.Aggregator;
import com.kodewerk.gcsee.event.jvm.JVMEvent;

public final class JVMEventChannelAggregator implements JVMEventChannelListener {

    private final ChannelName channel;
    private final Aggregator<?> aggregator;

    public JVMEventChannelAggregator(final ChannelName channel, final Aggregator<?> aggregator) {
        this.channel = channel;
        this.aggregator = aggregator;
    }

    @Override
    public ChannelName channel() {
        return channel;
    }

    @Override
    public void receive(final Object message) {
        aggregator.receive((JVMEvent) message);
    }
}
