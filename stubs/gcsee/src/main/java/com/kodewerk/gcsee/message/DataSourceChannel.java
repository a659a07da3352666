/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): the channel that carries log lines
 * (Strings) to the DataSourceParsers registered on it.
 */
package com.kodewerk.gcsee.message;

public interface DataSourceChannel {

    void publish(ChannelName channel, Object message);

    void registerListener(ChannelListener listener);

    void close();
}
