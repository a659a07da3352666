/*
 * Turns an int thread status bitmask into text in two ways: describeFlags lists every known bit
 * that is set, and stateName picks one state name by a fixed precedence. Both ignore bits that
 * have no constant here.
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread status flag decoding.
 */
final class ThreadStates {

    private static int ALIVE_FLAG = 0x0001;
    private static int TERMINATED_FLAG = 0x0002;
    private static int RUNNABLE_FLAG = 0x0004;
    private static int WAITING_INDEFINITELY_FLAG = 0x0010;
    private static int WAITING_TIMEOUT_FLAG = 0x0020;
    private static int SLEEPING_FLAG = 0x0040;
    private static int WAITING_FLAG = 0x0080;
    private static int IN_OBJECT_WAIT_FLAG = 0x0100;
    private static int PARKED_FLAG = 0x0200;
    private static int BLOCKED_ON_MONITOR_FLAG = 0x0400;
    private static int SUSPENDED_FLAG = 0x100000;

    private static int INTERRUPTED_FLAG = 0x200000;

    private static int IN_NATIVE_FLAG = 0x400000;

    private ThreadStates() {
    }

    /**
     * Names follow the fixed order of the checks, not bit order. Example: 0x0211 gives alive,
     * waiting indefinitely, parked; a state with no known bit gives null.
     */
    static String describeFlags(int state) {
        List<String> parts = new ArrayList<>();
        if ((state & ALIVE_FLAG) != 0) {
            parts.add("alive");
        }
        if ((state & TERMINATED_FLAG) != 0) {
            parts.add("terminated");
        }
        if ((state & RUNNABLE_FLAG) != 0) {
            parts.add("runnable");
        }
        if ((state & SLEEPING_FLAG) != 0) {
            parts.add("sleeping");
        }
        if ((state & WAITING_FLAG) != 0) {
            parts.add("waiting");
        }
        if ((state & WAITING_INDEFINITELY_FLAG) != 0) {
            parts.add("waiting indefinitely");
        }
        if ((state & WAITING_TIMEOUT_FLAG) != 0) {
            parts.add("waiting with timeout");
        }
        if ((state & IN_OBJECT_WAIT_FLAG) != 0) {
            parts.add("in object wait");
        }
        if ((state & PARKED_FLAG) != 0) {
            parts.add("parked");
        }
        if ((state & BLOCKED_ON_MONITOR_FLAG) != 0) {
            parts.add("blocked on monitor enter");
        }
        if ((state & SUSPENDED_FLAG) != 0) {
            parts.add("suspended");
        }
        if ((state & INTERRUPTED_FLAG) != 0) {
            parts.add("interrupted");
        }
        if ((state & IN_NATIVE_FLAG) != 0) {
            parts.add("in native");
        }
        return parts.isEmpty() ? null : String.join(", ", parts);
    }

    /**
     * The first matching check wins, in the order TERMINATED, BLOCKED, WAITING, TIMED_WAITING,
     * RUNNABLE. Example: 0x0211 gives WAITING because that bit is checked before alive. The
     * sleeping, waiting and parked bits are never consulted, so 0x0041 gives RUNNABLE through the
     * alive bit.
     */
    static String stateName(int state) {
        if ((state & TERMINATED_FLAG) != 0) {
            return "TERMINATED";
        }
        if ((state & BLOCKED_ON_MONITOR_FLAG) != 0) {
            return "BLOCKED";
        }
        if ((state & WAITING_INDEFINITELY_FLAG) != 0) {
            return "WAITING";
        }
        if ((state & WAITING_TIMEOUT_FLAG) != 0) {
            return "TIMED_WAITING";
        }
        if ((state & RUNNABLE_FLAG) != 0) {
            return "RUNNABLE";
        }
        if ((state & ALIVE_FLAG) != 0) {
            return "RUNNABLE";
        }
        // Reached only when none of terminated, blocked, waiting, runnable or alive is set.
        return "NEW";
    }
}
