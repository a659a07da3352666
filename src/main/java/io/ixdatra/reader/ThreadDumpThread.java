/*
 * One thread of a parsed thread dump: its name, Java thread id, state, whether it is virtual,
 * the thread container it belongs to (JSON dumps only) and its stack, top frame first. Fields a
 * dump does not record are null: VM-internal threads of a jstack dump have no id and no state,
 * and JSON dumps written before JDK 25 have no states at all.
 */
package io.ixdatra.reader;

import java.util.List;

/** A thread of a thread dump. */
public final class ThreadDumpThread {
    private final String name;
    private final String tid;
    private final String state;
    private final boolean virtual;
    private final String container;
    private final List<StackFrame> stackTrace;

    ThreadDumpThread(final String name, final String tid, final String state, final boolean virtual,
                     final String container, final List<StackFrame> stackTrace) {
        this.name = name;
        this.tid = tid;
        this.state = state;
        this.virtual = virtual;
        this.container = container;
        this.stackTrace = List.copyOf(stackTrace);
    }

    public String getName() {
        return name;
    }

    /** The Java thread id ({@code #N} in text, "tid" in JSON), or null for VM-internal threads. */
    public String getTid() {
        return tid;
    }

    /** The bare {@link Thread.State} name, such as TIMED_WAITING, or null when the dump records none. */
    public String getState() {
        return state;
    }

    public boolean isRunnable() {
        return "RUNNABLE".equals(state);
    }

    public boolean isVirtual() {
        return virtual;
    }

    /** The thread container's name in a JSON dump, or null. */
    public String getContainer() {
        return container;
    }

    /** The stack, top frame first; never null, empty when the dump prints no frames. */
    public List<StackFrame> getStackTrace() {
        return stackTrace;
    }

    /** {@code class.method} of the top frame, or null when the stack is empty. */
    public String getTopFrame() {
        if (stackTrace.isEmpty()) {
            return null;
        }
        final StackFrame top = stackTrace.getFirst();
        return top.getClassName() + "." + top.getMethodName();
    }
}
