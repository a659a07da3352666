/*
 * Routes each published line to the parsers registered under that channel name. Registration files
 * each parser under the name its own channel() returns. publish looks up that group and calls
 * receive on every parser in registration order. The concurrent map and copy-on-write lists let
 * registration run while delivery is in progress, and each delivery walks the list as it stood
 * when iteration began.
 */
package io.ixdatra.reader;

import com.kodewerk.gcsee.message.ChannelListener;
import com.kodewerk.gcsee.message.ChannelName;
import com.kodewerk.gcsee.message.DataSourceChannel;
import com.kodewerk.gcsee.message.DataSourceParser;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches raw source lines ({@code String}) published on a channel to
 * every {@link DataSourceParser} registered for that {@code ChannelName}.
 * A parser that throws is logged and skipped.
 */
final class LineDataSourceChannel implements DataSourceChannel {

	private static final Logger log = LoggerFactory.getLogger(LineDataSourceChannel.class);

	private final ConcurrentMap<ChannelName, List<DataSourceParser>> parsersByChannel = new ConcurrentHashMap<>();

	private void addParser(DataSourceParser parser) {
		// computeIfAbsent creates the list atomically the first time a channel is seen, so two
		// parsers registering at once for the same channel always share one list.
		parsersByChannel.computeIfAbsent(parser.channel(), name -> new CopyOnWriteArrayList<>()).add(parser);
	}

	private void deliverLine(ChannelName channel, String line) {
		List<DataSourceParser> parsers = parsersByChannel.get(channel);
		// With no parser registered for this channel, the line is dropped without any log entry.
		if (parsers == null) {
			return;
		}
		for (DataSourceParser parser : parsers) {
			try {
				parser.receive(line);
			} catch (Throwable t) {
				// One failing parser must not stop delivery to the others.
				log.warn("DataSourceParser {} threw on channel {} for line: {}",
						parser.getClass().getName(), channel, line, t);
			}
		}
	}

	@Override
	public void close() {
	}

	@Override
	public void publish(ChannelName channel, Object message) {
		// Messages must be Strings: anything else fails this cast before any parser sees it.
		deliverLine(channel, (String) message);
	}

	@Override
	public void registerListener(ChannelListener listener) {
		// Only DataSourceParser instances can be registered here; any other listener type fails
		// the cast.
		addParser((DataSourceParser) listener);
	}
}
