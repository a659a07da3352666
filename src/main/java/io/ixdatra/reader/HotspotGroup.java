/*
 * A cluster of threads whose stacks start with the same frames, as ThreadDump.summarize reports
 * it: how many threads share the stack, the representative frames and a few member names.
 */
package io.ixdatra.reader;

import java.util.List;

/**
 * Threads sharing their top frames.
 *
 * @param frames      the first member's frames that make up the signature, top first
 * @param sampleNames up to three member names ("" for unnamed threads)
 */
public record HotspotGroup(int threadCount, List<StackFrame> frames, List<String> sampleNames) {
}
