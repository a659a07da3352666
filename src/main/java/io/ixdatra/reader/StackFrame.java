/*
 * One frame of a thread's stack as a thread dump prints it, split into module, class, method and
 * the text inside the parentheses (file and line, "Native Method" or "Unknown Source"). The lock
 * lines a dump writes under a frame ("locked <...>", "waiting to lock <...>") travel with it.
 * Frames are immutable, so DumpParser shares one instance among all threads that print the same
 * frame text without lock lines.
 */
package io.ixdatra.reader;

import java.util.List;

/** A stack frame of a thread dump, with the lock lines printed under it. */
public final class StackFrame {
    private final String moduleName;
    private final String className;
    private final String methodName;
    private final String location;
    private final List<String> locks;

    StackFrame(final String moduleName, final String className, final String methodName, final String location,
               final List<String> locks) {
        this.moduleName = moduleName;
        this.className = className;
        this.methodName = methodName;
        this.location = location;
        this.locks = List.copyOf(locks);
    }

    /** The class name; empty when the frame text has no class part. */
    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    /** Lock lines printed under the frame, without their leading "- ". */
    public List<String> getLocks() {
        return locks;
    }

    /** This frame with the given lock lines in place of its own. */
    StackFrame withLocks(final List<String> lockLines) {
        return new StackFrame(moduleName, className, methodName, location, lockLines);
    }

    /** The frame in the dump_to_file form: {@code module/class.method(location)}. */
    @Override
    public String toString() {
        return (moduleName == null ? "" : moduleName + "/") + (className.isEmpty() ? "" : className + ".")
                + methodName + (location == null ? "" : "(" + location + ")");
    }
}
