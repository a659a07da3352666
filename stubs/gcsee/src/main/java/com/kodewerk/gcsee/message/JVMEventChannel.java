/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the channel that carries JVMEvents from
 * the parsers to the JVMEventChannelListeners registered on it.
 */
package com.kodewerk.gcsee.message;

public interface JVMEventChannel {

    void publish(ChannelName channel, Object message);

    void registerListener(ChannelListener listener);

    void close();
}
