/*
 * Reads a thread dump file into threads and header facts. Two formats are read, told apart by the
 * first non-blank character:
 * - '{': the JSON of `jcmd <pid> Thread.dump_to_file -format=json` (JDK 21+), read with the
 *   Jackson streaming API so that dumps of millions of virtual threads need no tree in memory.
 *   Threads take the name of their enclosing thread container; states and lock facts are read
 *   when the dump has them (JDK 25), otherwise the states stay null.
 * - anything else: jstack / `jcmd <pid> Thread.print` text (JDK 8 onwards). A thread starts at a
 *   line `"name" #tid ... prio=... tid=...`; VM-internal threads have no #tid and no state. The
 *   deadlock report at the end repeats threads and is skipped. When a file holds several dumps
 *   (a log of repeated kill -3), the last one is read. Its time line has no zone and is taken as
 *   the server's local time.
 * Frames without lock lines are shared between threads through a cache keyed by their text.
 */
package io.ixdatra.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.json.JsonMapper;

/** Parses jstack / Thread.print text and Thread.dump_to_file JSON thread dumps. */
final class DumpParser {

    /** A thread header: the name runs to the last quote; #tid is absent for VM-internal threads. */
    private static final Pattern THREAD_HEADER = Pattern.compile("^\"(.*)\"(?: #(\\d+))?[^\"]*(?:prio=|tid=)");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Map<String, StackFrame> frames = new HashMap<>();

    private DumpParser() {}

    /**
     * Parses the file.
     *
     * @throws IOException when it cannot be read, is malformed JSON or holds no thread dump
     */
    static DumpParseResult parse(final Path path) throws IOException {
        // InputStreamReader replaces malformed UTF-8 instead of failing; readLine handles CRLF.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8))) {
            in.mark(4096);
            int c;
            do {
                c = in.read();
            } while (c >= 0 && Character.isWhitespace(c));
            in.reset();
            return c == '{' ? new DumpParser().parseJson(in) : new DumpParser().parseText(in);
        }
    }

    private DumpParseResult parseText(final BufferedReader in) throws IOException {
        final List<ThreadDumpThread> threads = new ArrayList<>();
        String header = null;
        String version = null;
        String previous = null;
        long time = -1;
        boolean trailer = false;
        TextThread current = null;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("Full thread dump")) {
                // A new dump starts: the last one in the file wins.
                threads.clear();
                current = null;
                trailer = false;
                header = line.endsWith(":") ? line.substring(0, line.length() - 1) : line;
                final int open = header.indexOf('(');
                version = open < 0 ? null : header.substring(open + 1).split("[ )]")[0];
                time = localTime(previous);
                continue;
            }
            previous = line;
            if (line.startsWith("Found ") && line.contains("deadlock")) {
                trailer = true;
            }
            final Matcher m = THREAD_HEADER.matcher(line);
            if (trailer || m.find()) {
                if (current != null) {
                    threads.add(current.build());
                }
                current = trailer ? null : new TextThread(m.group(1), m.group(2));
            } else if (current != null) {
                current.line(line.strip());
            }
        }
        if (current != null) {
            threads.add(current.build());
        }
        if (header == null && threads.isEmpty()) {
            throw new IOException("No thread dump found: expected jstack / jcmd Thread.print text or the JSON of "
                    + "jcmd Thread.dump_to_file -format=json");
        }
        return new DumpParseResult(threads, "jstack", header, time, version);
    }

    /** The zone-less time line before "Full thread dump" in the server's zone, or -1. */
    private static long localTime(final String line) {
        try {
            return line == null ? -1
                    : LocalDateTime.parse(line.strip(), TIME_FORMAT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    /** The lines of one jstack thread seen so far. */
    private final class TextThread {
        private final String name;
        private final String tid;
        private String state;
        private final List<StackFrame> stack = new ArrayList<>();
        private boolean frameLocks = true;

        TextThread(final String name, final String tid) {
            this.name = name;
            this.tid = tid;
        }

        void line(final String line) {
            if (line.startsWith("java.lang.Thread.State: ")) {
                state = line.substring(24).split(" ")[0];
            } else if (line.startsWith("at ")) {
                stack.add(frame(line.substring(3)));
            } else if (line.startsWith("- ") && frameLocks && !stack.isEmpty()) {
                final StackFrame last = stack.getLast();
                final List<String> locks = new ArrayList<>(last.getLocks());
                locks.add(line.substring(2));
                stack.set(stack.size() - 1, last.withLocks(locks));
            } else if (line.startsWith("Locked ownable synchronizers:")) {
                frameLocks = false;
            }
        }

        ThreadDumpThread build() {
            return new ThreadDumpThread(name, tid, state, false, null, stack);
        }
    }

    private DumpParseResult parseJson(final BufferedReader in) throws IOException {
        final List<ThreadDumpThread> threads = new ArrayList<>();
        String pid = null;
        String time = null;
        String version = null;
        boolean dump = false;
        try (JsonParser p = JsonMapper.shared().createParser(in)) {
            if (p.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Not a JSON thread dump: the file is not a JSON object");
            }
            while (p.nextToken() == JsonToken.PROPERTY_NAME) {
                final boolean threadDump = "threadDump".equals(p.currentName());
                if (p.nextToken() != JsonToken.START_OBJECT || !threadDump) {
                    p.skipChildren();
                    continue;
                }
                dump = true;
                while (p.nextToken() == JsonToken.PROPERTY_NAME) {
                    final String field = p.currentName();
                    p.nextToken();
                    switch (field) {
                        case "processId" -> pid = p.getValueAsString();
                        case "time" -> time = p.getValueAsString();
                        case "runtimeVersion" -> version = p.getValueAsString();
                        case "threadContainers" -> containers(p, threads);
                        default -> p.skipChildren();
                    }
                }
            }
        } catch (JacksonException e) {
            throw new IOException("Malformed JSON thread dump: " + e.getOriginalMessage(), e);
        }
        if (!dump) {
            throw new IOException("Not a JSON thread dump: no \"threadDump\" object (expected the output of "
                    + "jcmd Thread.dump_to_file -format=json)");
        }
        long millis = -1;
        try {
            millis = time == null ? -1 : Instant.parse(time).toEpochMilli();
        } catch (DateTimeParseException e) {
            // An unreadable time stays unknown.
        }
        return new DumpParseResult(threads, "json", "Thread.dump_to_file JSON, pid " + pid + ", runtime " + version,
                millis, version);
    }

    /** Reads the threadContainers array; each thread takes its container's name. */
    private void containers(final JsonParser p, final List<ThreadDumpThread> threads) {
        if (p.currentToken() != JsonToken.START_ARRAY) {
            p.skipChildren();
            return;
        }
        while (p.nextToken() == JsonToken.START_OBJECT) {
            String container = null;
            while (p.nextToken() == JsonToken.PROPERTY_NAME) {
                final String field = p.currentName();
                if (p.nextToken() == JsonToken.START_ARRAY && field.equals("threads")) {
                    while (p.nextToken() == JsonToken.START_OBJECT) {
                        threads.add(thread(p, container));
                    }
                } else if (field.equals("container")) {
                    container = p.getValueAsString();
                } else {
                    p.skipChildren();
                }
            }
        }
    }

    /** Reads one thread object; lock facts become lock lines of the frames they belong to. */
    private ThreadDumpThread thread(final JsonParser p, final String container) {
        String tid = null;
        String name = null;
        String state = null;
        boolean virtual = false;
        final List<String> stack = new ArrayList<>();
        final Map<Integer, List<String>> locks = new HashMap<>();
        while (p.nextToken() == JsonToken.PROPERTY_NAME) {
            final String field = p.currentName();
            final JsonToken token = p.nextToken();
            switch (field) {
                case "tid" -> tid = p.getValueAsString();
                case "name" -> name = p.getValueAsString();
                case "state" -> state = p.getValueAsString();
                case "virtual" -> virtual = token == JsonToken.VALUE_TRUE;
                case "stack" -> strings(p, stack);
                case "waitingOn" -> lock(locks, 0, "waiting on <" + p.getValueAsString() + ">");
                case "blockedOn" -> lock(locks, 0, "waiting to lock <" + p.getValueAsString() + ">");
                case "parkBlocker" -> {
                    while (p.nextToken() == JsonToken.PROPERTY_NAME) {
                        p.nextToken();
                        if ("object".equals(p.currentName())) {
                            lock(locks, 0, "parking to wait for <" + p.getValueAsString() + ">");
                        }
                        p.skipChildren();
                    }
                }
                case "monitorsOwned" -> {
                    while (token == JsonToken.START_ARRAY && p.nextToken() == JsonToken.START_OBJECT) {
                        int depth = 0;
                        final List<String> owned = new ArrayList<>();
                        while (p.nextToken() == JsonToken.PROPERTY_NAME) {
                            final String key = p.currentName();
                            p.nextToken();
                            if (key.equals("depth")) {
                                depth = p.getValueAsInt();
                            } else if (key.equals("locks")) {
                                strings(p, owned);
                            } else {
                                p.skipChildren();
                            }
                        }
                        for (final String lock : owned) {
                            lock(locks, depth, "locked <" + lock + ">");
                        }
                    }
                }
                default -> p.skipChildren();
            }
        }
        final List<StackFrame> frameList = new ArrayList<>(stack.size());
        for (int i = 0; i < stack.size(); i++) {
            final StackFrame frame = frame(stack.get(i));
            frameList.add(locks.containsKey(i) ? frame.withLocks(locks.get(i)) : frame);
        }
        return new ThreadDumpThread(name, tid, state, virtual, container, frameList);
    }

    private static void strings(final JsonParser p, final List<String> into) {
        if (p.currentToken() != JsonToken.START_ARRAY) {
            p.skipChildren();
            return;
        }
        while (p.nextToken() != JsonToken.END_ARRAY) {
            into.add(p.getValueAsString());
        }
    }

    private static void lock(final Map<Integer, List<String>> locks, final int depth, final String line) {
        locks.computeIfAbsent(depth, k -> new ArrayList<>()).add(line);
    }

    /**
     * The shared frame for a frame's text, in either form: jstack's
     * {@code java.lang.Thread.sleep(java.base@25.0.3/Thread.java:540)} or dump_to_file's
     * {@code java.base/java.lang.Thread.sleep(Thread.java:540)}. A slash followed by "0x" belongs
     * to a hidden class name ({@code Busy$$Lambda/0x...}), not to a module prefix.
     */
    private StackFrame frame(final String text) {
        return frames.computeIfAbsent(text, t -> {
            final int open = t.indexOf('(');
            String head = open < 0 ? t : t.substring(0, open);
            String location = open < 0 ? null : t.substring(open + 1, t.endsWith(")") ? t.length() - 1 : t.length());
            String module = null;
            final int prefix = head.indexOf('/');
            if (prefix >= 0 && !head.startsWith("0x", prefix + 1)) {
                module = head.substring(0, prefix);
                head = head.substring(prefix + 1);
            }
            final int inner = location == null ? -1 : location.indexOf('/');
            if (inner >= 0) {
                module = location.substring(0, inner);
                location = location.substring(inner + 1);
            }
            final int dot = head.lastIndexOf('.');
            return new StackFrame(module, dot < 0 ? "" : head.substring(0, dot), head.substring(dot + 1), location,
                    List.of());
        });
    }
}
