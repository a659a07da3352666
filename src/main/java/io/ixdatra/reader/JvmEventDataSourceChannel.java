/*
 * Routes each published JVM event to the listeners registered under that channel name, the same
 * way the line channel routes text. Registration files each listener under the name its own
 * channel() returns. publish casts the message, looks up that list and calls receive on each
 * listener in registration order. The concurrent map and copy-on-write lists let registration and
 * delivery overlap, and each delivery iterates a snapshot of the list.
 */
package io.ixdatra.reader;

import com.kodewerk.gcsee.event.jvm.JVMEvent;
import com.kodewerk.gcsee.message.ChannelListener;
import com.kodewerk.gcsee.message.ChannelName;
import com.kodewerk.gcsee.message.JVMEventChannel;
import com.kodewerk.gcsee.message.JVMEventChannelListener;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fans each published {@code JVMEvent} out to every
 * {@link JVMEventChannelListener} registered on that channel via
 * {@link #registerListener}. A listener that throws is logged and skipped.
 */
final class JvmEventDataSourceChannel implements JVMEventChannel {

	private static final Logger log = LoggerFactory.getLogger(JvmEventDataSourceChannel.class);

	private final ConcurrentMap<ChannelName, List<JVMEventChannelListener>> listenersByChannel = new ConcurrentHashMap<>();

	private void addListener(JVMEventChannelListener listener) {
		// The list is created atomically on first use of a channel, so concurrent registrations
		// for one channel land in the same list.
		listenersByChannel.computeIfAbsent(listener.channel(), name -> new CopyOnWriteArrayList<>()).add(listener);
	}

	private void deliverEvent(ChannelName channel, JVMEvent event) {
		List<JVMEventChannelListener> listeners = listenersByChannel.get(channel);
		// Events for a channel with no listeners are discarded silently.
		if (listeners == null) {
			return;
		}
		for (JVMEventChannelListener listener : listeners) {
			try {
				// A null message passes the cast and reaches listeners as null, which is why the
				// warning below guards event before naming its class.
				listener.receive(event);
			} catch (Throwable t) {
				// One failing listener must not stop delivery to the others.
				log.warn("Listener {} threw on channel {} receiving {}",
						listener.getClass().getName(), channel,
						event == null ? "null" : event.getClass().getName(), t);
			}
		}
	}

	@Override
	public void close() {
	}

	@Override
	public void publish(ChannelName channel, Object message) {
		// Callers must publish JVMEvent instances; any other type fails this cast.
		deliverEvent(channel, (JVMEvent) message);
	}

	@Override
	public void registerListener(ChannelListener listener) {
		// Only JVMEventChannelListener instances are accepted; other listener types fail the cast.
		addListener((JVMEventChannelListener) listener);
	}
}
