/*
 * Stands in for the gcsee library (com.kodewerk.gcsee): a parser that takes log lines from
 * DATA_SOURCE and publishes the events it finds. The runner hands it the Diary, keeps it only if it
 * accepts that Diary, tells it where to publish, then feeds it every line and finally
 * GcToolkitParser.END_OF_DATA_SENTINEL.
 */
package com.kodewerk.gcsee.message;

import com.kodewerk.gcsee.jvm.Diary;

public interface DataSourceParser extends ChannelListener {

    void publishTo(JVMEventChannel channel);

    void diary(Diary diary);

    boolean accepts(Diary diary);
}
