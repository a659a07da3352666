/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): something a channel delivers messages to.
 * Unlike GCToolKit's generic ChannelListener it takes any Object; the channel decides the type.
 */
package com.kodewerk.gcsee.message;

public interface ChannelListener {

    /** The channel this listener is registered under. */
    ChannelName channel();

    /** Takes one message: a line on DATA_SOURCE, a JVMEvent on an outbox. */
    void receive(Object message);
}
