/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a listener on a JVMEventChannel; its
 * messages are JVMEvents.
 */
package com.kodewerk.gcsee.message;

public interface JVMEventChannelListener extends ChannelListener {
}
