/*
 * What DumpParser read from one file: the threads, in dump order, and the dump's header facts.
 * sourceFormat names the format read ("jstack" for jstack and jcmd Thread.print text, "json" for
 * jcmd Thread.dump_to_file -format=json). An unknown dump time is -1, an unknown version null.
 */
package io.ixdatra.reader;

import java.util.List;

/** The threads and header facts of a parsed thread dump. */
final class DumpParseResult {
    private final List<ThreadDumpThread> threads;
    private final String sourceFormat;
    private final String dumpHeader;
    private final long dumpTimeMillis;
    private final String jvmVersion;

    DumpParseResult(final List<ThreadDumpThread> threads, final String sourceFormat, final String dumpHeader,
                    final long dumpTimeMillis, final String jvmVersion) {
        this.threads = List.copyOf(threads);
        this.sourceFormat = sourceFormat;
        this.dumpHeader = dumpHeader;
        this.dumpTimeMillis = dumpTimeMillis;
        this.jvmVersion = jvmVersion;
    }

    List<ThreadDumpThread> getThreads() {
        return threads;
    }

    String getSourceFormat() {
        return sourceFormat;
    }

    String getDumpHeader() {
        return dumpHeader;
    }

    /** Epoch milliseconds of the dump, or -1 when the dump gives no time. */
    long getDumpTimeMillis() {
        return dumpTimeMillis;
    }

    String getJvmVersion() {
        return jvmVersion;
    }
}
