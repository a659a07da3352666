/*
 * Static helpers that decide what heap-dump output may show. Name checks sort thread and pool
 * names into runtime infrastructure, and redactIdentifiers masks the rest of a name while keeping
 * its delimiters, numbers and common pool words. Field names, quoted collection keys and -D
 * property keys go through isSensitiveKey. Matching values are replaced by a placeholder of the
 * form (kind, REDACTED), followed by " @ 0x<hex>" and a location suffix when a non-zero address is
 * known. The snapshot and summary rewriters return the very same object when nothing matches, and
 * otherwise copy into a fresh list from the first match onward.
 */
package io.ixdatra.core;

import io.ixdatra.reader.HeapSnapshot;
import io.ixdatra.reader.JvmArgument;
import io.ixdatra.reader.ObjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Redaction policy for heap dump output.
 *
 * <ul>
 *   <li>Field values whose field name contains a known sensitive substring
 *       (password, secret, …), or that belong to a known key-holding class,
 *       are replaced with a placeholder. The field name is kept.</li>
 *   <li>JVM argument values are redacted per kind ({@code -D} /
 *       {@code -XX:} / {@code -agentpath:} / {@code -javaagent:} / {@code -agentlib:}), see
 *       {@link #redactArgs}.</li>
 *   <li>Identifier runs in thread and pool names are masked with
 *       {@code ***}, see {@link #redactIdentifiers}.</li>
 * </ul>
 */
public final class SensitiveDataRedactor {

    /**
     * Everything here is static, so no instance is ever created.
     */
    private SensitiveDataRedactor() {
    }

    // ─── JVM-thread recogniser ───────────────────────────────────────────
    // JVM-internal threads (GC workers, compiler threads, VM thread,
    // finalizer, signal dispatcher, etc.) are infrastructure, not
    // application code.

    /**
     * Exact-match JVM thread names.
     */
    private static Set<String> JVM_THREAD_NAMES = Set.of(
        "main",
        "Reference Handler",
        "Finalizer",
        "Signal Dispatcher",
        "Attach Listener",
        "Common-Cleaner",
        "Notification Thread",
        "Service Thread",
        "Monitor Ctrl-Break",
        "Sweeper thread",
        "VM Thread",
        "VM Periodic Task Thread",
        "DestroyJavaVM",
        "Process reaper"
    );

    /**
     * Regex patterns for JVM thread names that carry a trailing
     * counter. Patterns are anchored at both ends.
     */
    private static final List<Pattern> THREAD_NAME_PATTERNS = List.of(
        Pattern.compile("^Thread-\\d+$"),
        Pattern.compile("^pool-\\d+-thread-\\d+$"),
        Pattern.compile("^ForkJoinPool\\.commonPool-worker-\\d+$"),
        Pattern.compile("^ForkJoinPool-\\d+-worker-\\d+$"),
        Pattern.compile("^RMI TCP (?:Connection|Accept)(?:-\\d+)?(?:\\(\\d+\\)-\\d+(?:\\.\\d+\\.\\d+\\.\\d+)?)?$"),
        Pattern.compile("^RMI Scheduler\\(\\d+\\)$"),
        Pattern.compile("^GC Thread#\\d+$"),
        Pattern.compile("^G1 (?:Main|Conc|Refine|Service|Young)(?: \\w+)?#\\d+$"),
        Pattern.compile("^Parallel (?:Marker|GC) Thread#\\d+$"),
        Pattern.compile("^C[12] CompilerThread\\d*$"),
        Pattern.compile("^Sweeper thread \\d+$"),
        // Common Tomcat thread names.
        Pattern.compile("^http-nio-\\d+-exec-\\d+$"),
        Pattern.compile("^http-nio-\\d+-(?:Acceptor|ClientPoller|BlockPoller)$"),
        Pattern.compile("^AsyncFileHandlerWriter-\\d+$"),
        Pattern.compile("^Catalina-utility-\\d+$")
    );

    /**
     * Returns {@code true} when {@code threadName} is a known JVM or
     * container infrastructure thread.
     *
     * <p>This is a best-effort name/pattern match, not a guarantee.
     * Additional internal threads can be added to {@link #JVM_THREAD_NAMES}
     * or {@link #THREAD_NAME_PATTERNS}.</p>
     */
    public static boolean isJvmThread(String threadName) {
        // A null name is never a JVM thread. The exact-name set is checked first, then each
        // pattern in order, and the first hit returns true.
        if (threadName == null) return false;
        if (JVM_THREAD_NAMES.contains(threadName)) return true;
        for (Pattern pattern : THREAD_NAME_PATTERNS) {
            // matches() must cover the whole name, so "GC Thread#3" matches but "GC Thread#3-x"
            // and "pool-3-thread" do not.
            if (pattern.matcher(threadName).matches()) return true;
        }
        return false;
    }

    // ─── Infrastructure-pool recogniser ──────────────────────────────────

    /** Exact-match pool names that are always infrastructure. */
    private static Set<String> UNNAMED_POOLS = Set.of(
        "<none>",                   // threads with no group
        "ForkJoinPool.commonPool"   // JDK shared pool
    );

    /** Regex patterns for generated pool names. */
    private static final List<Pattern> POOL_NAME_PATTERNS = List.of(
        // ThreadPoolExecutor default name (hex hashcode of the executor).
        Pattern.compile("^java\\.util\\.concurrent\\.ThreadPoolExecutor@[0-9a-f]+$"),
        // ForkJoinPool instances constructed without an explicit name.
        Pattern.compile("^ForkJoinPool@[0-9a-f]+$"),
        Pattern.compile("^ForkJoinPool-\\d+$")
    );

    /**
     * Returns {@code true} when {@code poolName} is a known
     * infrastructure thread-pool name; {@code false} for {@code null}.
     */
    public static boolean isPoolThreadName(String poolName) {
        // Same two-step check as isJvmThread. For example, "ForkJoinPool-2" is infrastructure, but
        // "ForkJoinPool-2-worker-1" is not, because patterns must match the whole name.
        if (poolName == null) return false;
        if (UNNAMED_POOLS.contains(poolName)) return true;
        for (Pattern pattern : POOL_NAME_PATTERNS) {
            if (pattern.matcher(poolName).matches()) return true;
        }
        return false;
    }

    /**
     * The two alternatives cover complementary character classes and each takes a maximal run, so
     * successive find() calls split the input into alternating word and delimiter tokens with no
     * gaps or overlaps. The delimiters are - . _ space # @.
     */
    private static final Pattern IDENTIFIER_PATTERN =
        Pattern.compile("[^\\-._ #@]+|[\\-._ #@]+");

    /**
     * Walks {@code input} token-by-token and replaces every maximal run
     * of non-delimiter characters with {@code ***}, unless the run is
     * a number or a known pool-naming word. Delimiter runs are emitted
     * verbatim.
     *
     * <p>The output preserves the structure of the name (where the
     * delimiters sit) without leaking company- or user-specific
     * strings.</p>
     */
    public static String redactIdentifiers(String input) {
        // Null and empty input are returned as they are, without allocating.
        if (input == null || input.isEmpty()) return input;
        Matcher matcher = IDENTIFIER_PATTERN.matcher(input);
        StringBuilder builder = new StringBuilder(input.length());
        while (matcher.find()) {
            String token = matcher.group();
            // Tokens are never empty because both alternatives use +, so charAt(0) cannot fail.
            char first = token.charAt(0);
            // Delimiter runs are emitted verbatim; other runs keep only numbers and known pool words.
            if (first == '-' || first == '.' || first == '_' || first == '#' || first == ' ' || first == '@') {
                builder.append(token);
                continue;
            }
            // Trace for "billing-pool-3": the tokens billing, -, pool, - and 3 become
            // "***-pool-3". For "Worker@1A", "worker" is a pool word and 1A is not a number,
            // giving "Worker@***". A '.' or '-' is a delimiter, so "1.5" is kept as 1, ., 5.
            if (isNumber(token) || POOL_WORDS.contains(token.toLowerCase(Locale.ROOT))) {
                builder.append(token);
            } else {
                builder.append("***");
            }
        }
        return builder.toString();
    }

    /**
     * Common framework / runtime words used in pool naming conventions
     * and therefore not user-identifying. Lowercase forms: callers
     * lower-case the token before checking membership.
     */
    private static final Set<String> POOL_WORDS = Set.of(
        "aggregator", "alarm", "alert", "async", "background", "batch",
        "check", "client", "collector", "common", "connection", "connector",
        "consumer", "core", "cron",
        "daemon", "default", "deployment", "dispatcher",
        "event", "exec", "executor",
        "grpc",
        "handler", "health", "http",
        "io",
        "jdbc", "job", "jmx",
        "kafka",
        "listener",
        "management", "monitor",
        "netty", "nio",
        "pool", "postgresql", "producer", "processor", "queue",
        "reader", "receiver", "refresh", "runner",
        "scanner", "sender", "server", "service", "statsd", "stream",
        "task", "thread", "threads", "timer",
        "validator",
        "watcher", "worker", "writer"
    );

    /**
     * JVM system property keys that are always safe to expose
     * (version, encoding, separators).
     */
    public static final Set<String> SAFE_SYSTEM_PROPERTIES = Set.of(
        "java.version",
        "java.vm.name",
        "java.vm.vendor",
        "java.vm.version",
        "java.vm.info",
        "java.runtime.name",
        "java.runtime.version",
        "java.specification.version",
        "java.specification.name",
        "java.specification.vendor",
        "java.class.version",
        "os.name",
        "os.arch",
        "os.version",
        "file.separator",
        "path.separator",
        "line.separator",
        "file.encoding",
        "sun.jnu.encoding",
        "native.encoding",
        "stdout.encoding",
        "stderr.encoding"
    );

    /**
     * Internal class + field names that hold key material.
     * Fields with these names have their values redacted even when
     * the field name itself doesn't match {@link #SENSITIVE_KEYS} (e.g.
     * {@code SecretKeySpec.key}).
     *
     * <p>Match is on JVM-internal class name (e.g. "javax/crypto/spec/SecretKeySpec")
     * and exact field name.</p>
     */
    private static final Map<String, Set<String>> SECRET_FIELDS = Map.of(
        // Symmetric keys.
        "javax/crypto/spec/SecretKeySpec",
        Set.of("key"),
        // RSA private keys.
        "sun/security/rsa/RSAPrivateCrtKeyImpl",
        Set.of("d", "p", "q", "pe", "qe", "coeff"),
        "sun/security/rsa/RSAPrivateKeyImpl",
        Set.of("d"),
        // EC private keys.
        "sun/security/ec/ECPrivateKeyImpl",
        Set.of("s", "arrayS"),
        // PKCS#8 encoded keys.
        "sun/security/pkcs/PKCS8Key",
        Set.of("key", "encodedKey")
    );

    /** Normalizes a key name: lowercase, strip everything except a-z. */
    private static String lettersOnly(String s) {
        // Non-ASCII letters and digits are dropped, so "DB_Password2" becomes "dbpassword".
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            if (c >= 'a' && c <= 'z') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The pattern allows an optional minus, digits, an optional fraction and an optional exponent,
     * and matches() requires the whole string. So "1e5" and "-3.25" pass, while ".5", "+1" and
     * "0x1F" do not.
     */
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("-?[0-9]+(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    /** Returns {@code true} if the given string is a valid number. */
    public static boolean isNumber(String str) {
        // Null and empty strings are not numbers, so they are not kept by this test.
        if (str == null || str.isEmpty()) {
            return false;
        }
        return NUMERIC_PATTERN.matcher(str).matches();
    }

    /**
     * Substrings that mark a key as sensitive. Keys are reduced to the
     * lowercase letters a-z before matching, so the underscore spellings
     * never match; the compact forms cover them.
     */
    private static final String[] SENSITIVE_KEYS = {
        "password", "passwd",
        "secret",
        "credential",
        "apikey", "api_key",
        "accesskey", "access_key",
        "accesstoken", "access_token",
        "secretkey", "secret_key",
        "privatekey", "private_key",
        "authtoken", "auth_token",
        "bearertoken", "bearer_token",
        "refreshtoken", "refresh_token",
    };

    /**
     * Short, generic tokens that must match the whole key
     * (case-insensitive) rather than a substring, since as substrings
     * they would hit many harmless names.
     */
    private static final Set<String> SENSITIVE_TOKENS = Set.of(
        "token",
        "passphrase"
    );

    /**
     * Returns {@code true} if the given field or property name looks like it could hold
     * a sensitive value.
     */
    public static boolean isSensitiveKey(String key) {
        // Keys are checked in two tiers. "Token" and "PASSPHRASE" match the whole-name set
        // case-insensitively, while "tokenCount" does not. The substring tier then runs on the
        // letters-only form: "db.password" becomes "dbpassword" and "ACCESS_TOKEN" becomes
        // "accesstoken", and both hit.
        if (key == null) return false;
        // Exact whole-name match for short tokens.
        if (SENSITIVE_TOKENS.contains(key.toLowerCase(Locale.ROOT))) return true;
        // Substring match against letters-only form.
        String letters = lettersOnly(key);
        for (String sensitive : SENSITIVE_KEYS) {
            if (letters.contains(sensitive)) return true;
        }
        return false;
    }

    /** Returns {@code true} when ({@code ownerJvmName}, {@code fieldName})
     *  is listed in {@link #SECRET_FIELDS}. */
    private static boolean isSensitiveField(String ownerJvmName, String fieldName) {
        // The owner may be given in dotted or slash form. The class must be listed exactly, and
        // the field name is compared case-sensitively. For example,
        // ("javax.crypto.spec.SecretKeySpec", "key") returns true.
        if (ownerJvmName == null || fieldName == null) return false;
        // Normalise dotted class names to slash form.
        String slashed = ownerJvmName.replace('.', '/');
        Set<String> secretFields = SECRET_FIELDS.get(slashed);
        return secretFields != null && secretFields.contains(fieldName);
    }

    /** Returns a redaction placeholder describing the kind of value that was hidden. */
    public static String redact(String kind) {
        // For example, redact("String") gives "(String, REDACTED)".
        return "(" + kind + ", " + REDACTED + ")";
    }

    /**
     * Renders the redaction placeholder with a {@code @ 0x...} suffix for a
     * non-zero {@code address}; an address of {@code 0} gives the plain
     * {@code (kind, REDACTED)} form.
     */
    public static String redactAddress(String kind, long address) {
        // The empty location means nothing follows the hex. For example, ("int[]", 0x1f0) gives
        // "(int[], REDACTED) @ 0x1f0".
        return redactAddressWith(kind, address, "");
    }

    /**
     * Redacts a String value if it's not a pure number.
     * Pure numbers are kept; everything else is hidden.
     *
     * @param value the value to check
     * @return {@code "(String, REDACTED)"} if not numeric, or the original value
     */
    public static String redactIfNotNumber(String value) {
        // Null is returned unchanged. "42" and "-3.5e2" are kept, while "abc" becomes "(String,
        // REDACTED)".
        if (value == null || isNumber(value)) {
            return value;
        }
        return redact("String");
    }

    // ─── Snapshot-level redaction ─────────────────────────────────────────────

    private static final String REDACTED       = "REDACTED";

    /** Convenience overload with an empty location suffix. */
    private static HeapSnapshot redactSnapshotDefault(HeapSnapshot snapshot) {
        return redactSnapshot(snapshot, "");
    }

    /**
     * Redacts sensitive field values of a {@link HeapSnapshot}.
     *
     * <p>A field's value is replaced with a placeholder when its name is a
     * sensitive key or when it is a listed secret field of the snapshot's
     * class. The field name is always kept.</p>
     *
     * @param snapshot the snapshot to redact
     * @param location suffix appended to placeholders that carry an address
     * @return the original snapshot when nothing changed, else a new snapshot
     */
    public static HeapSnapshot redactSnapshot(HeapSnapshot snapshot, String location) {
        // A snapshot with no fields is returned as the same instance.
        if (snapshot.fields().isEmpty()) return snapshot;

        List<HeapSnapshot.FieldValue> redactedFields = null;
        List<HeapSnapshot.FieldValue> fields = snapshot.fields();
        for (int i = 0; i < fields.size(); i++) {
            HeapSnapshot.FieldValue field = fields.get(i);
            boolean sensitiveByName = isSensitiveKey(field.name());
            // The secret-class test uses the snapshot's own className, not field.declaringClass(),
            // so only fields of a snapshot whose class is listed are caught this way.
            boolean sensitiveBySecretClass = isSensitiveField(snapshot.className(), field.name());
            if (sensitiveByName || sensitiveBySecretClass) {
                if (redactedFields == null) {
                    // The copy is made lazily on the first hit: it takes the untouched fields
                    // before it. For fields [a, password, b], the copy starts as [a], gets the
                    // placeholder, and then b is appended.
                    redactedFields = new ArrayList<>(fields.subList(0, i));
                }
                // The address parsed from the old value goes into the placeholder;
                // the three numeric columns are cleared.
                redactedFields.add(new HeapSnapshot.FieldValue(field.name(),
                    field.type(), redactAddressWith(field.type(), parseAddress(field.value()), location),
                    -1L, -1L, -1L, field.declaringClass()));
                continue;
            }
            // Once copying has started, every later field is appended, so the original order is
            // kept.
            if (redactedFields != null) {
                redactedFields.add(field);
            }
        }

        // Nothing changed — return the original to avoid a needless allocation
        if (redactedFields == null) return snapshot;

        // All other components, including references and referrers, are carried over as they are;
        // only the field list is replaced, with an unmodifiable copy.
        return new HeapSnapshot(
            snapshot.objectId(), snapshot.className(), snapshot.shallowSize(), snapshot.retainedSize(),
            snapshot.arrayLength(), snapshot.gcRoot(), snapshot.superclassName(),
            List.copyOf(redactedFields),
            snapshot.references(), snapshot.referrers()
        );
    }

    /** Parses a leading {@code 0x}-prefixed hex address from a value;
     *  {@code 0} when there is none or it does not fit in a long. */
    private static long parseAddress(String value) {
        // Scans hex digits after a lowercase "0x" and stops at the first non-hex character, so
        // "0x1fz" gives 0x1f. "0x" alone, "0X1f" or more than 16 digits give 0. Parsing is
        // unsigned, so 16 f's give -1L, which toHexString renders back as ffffffffffffffff.
        if (value == null || !value.startsWith("0x")) return 0L;
        int end = 2;
        while (end < value.length() && isHexDigit(value.charAt(end))) end++;
        if (end == 2) return 0L;
        try {
            return Long.parseUnsignedLong(value.substring(2, end), 16);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Both letter cases are accepted.
     */
    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /** Redacts with value redaction on and key redaction off. */
    private static List<String> redactArgsDefault(List<JvmArgument> args) {
        return redactArgs(args, true, false, "");
    }

    /** Redacts with value redaction on and key redaction off; both flags are ignored. */
    private static List<String> redactArgsWith(List<JvmArgument> args, boolean redactValues, boolean redactByKey) {
        return redactArgs(args, true, false, "");
    }

    /**
     * JVM-argument redaction.
     *
     * <p>A {@code -D} value is replaced when {@code redactByKey} is set and
     * the property key is a sensitive key, or when {@code redactValues} is
     * set and the value is not a number.</p>
     *
     * <p>With {@code redactValues}, {@code -XX:} values that look like file
     * paths and everything after the colon of {@code -agentpath:} /
     * {@code -javaagent:} / {@code -agentlib:} are replaced as well. All other arguments pass
     * through unchanged.</p>
     *
     * <p>The placeholder carries {@code @ 0xHEX} of the argument's address
     * followed by {@code location} when the address is non-zero.</p>
     */
    public static List<String> redactArgs(
            List<JvmArgument> args,
            boolean redactValues,
            boolean redactByKey,
            String location) {
        // The output has one string per argument in the same order, so entries line up with the
        // input list.
        List<String> result = new ArrayList<>(args.size());
        for (JvmArgument entry : args) {
            String raw = entry.text();
            // -D arguments are examined even when redactValues is false, because key-based
            // redaction applies to them alone.
            if (raw.startsWith("-D")) {
                int eq = raw.indexOf('=');
                // The argument passes through unchanged when it has no '=' (eq is -1) or an empty
                // key, as in "-D=x" (eq is 2). "-Dx=1" has eq 3 and is checked.
                if (eq < 3) { result.add(raw); continue; }
                String value = raw.substring(eq + 1);
                // The key lies between "-D" and the first '=', and the value is everything after
                // that '=', so "-Da=b=c" has key "a" and value "b=c". For example, "-Dport=8080"
                // survives value redaction, while "-Dapp.name=demo" becomes "-Dapp.name=(String,
                // REDACTED)" when the address is 0.
                boolean redact = (redactByKey && isSensitiveKey(raw.substring(2, eq)))
                    || (redactValues && !isNumber(value));
                if (redact) {
                    result.add(raw.substring(0, eq + 1)
                        + redactAddressWith("String", entry.address(), location));
                    // An unredacted -D argument skips this continue and is added unchanged at the
                    // end of the loop.
                    continue;
                }
            } else if (redactValues && raw.startsWith("-XX:")) {
                // -XX:Key=Value or boolean flag -XX:+Key. Only redact values
                // (after '=') that look like file paths.
                int eq = raw.indexOf('=');
                // At least one key character is needed after "-XX:". Boolean flags like
                // "-XX:+UseG1GC" have no '=' and are kept, and so is "-XX:MaxHeapSize=512m".
                // "-XX:HeapDumpPath=/tmp/d.hprof" is redacted.
                if (eq > 4) {
                    String value = raw.substring(eq + 1);
                    if (isFilePath(value)) {
                        result.add(raw.substring(0, eq + 1)
                            + redactAddressWith("String", entry.address(), location));
                        continue;
                    }
                }
            } else if (redactValues && (raw.startsWith("-agentpath:") || raw.startsWith("-javaagent:")
                    || raw.startsWith("-agentlib:"))) {
                // Agent paths are filesystem locations by definition.
                // Everything up to the first ':' is kept, including any agent options, so
                // "-javaagent:/opt/a.jar=opts" becomes "-javaagent:(String, REDACTED)".
                result.add(raw.substring(0, raw.indexOf(':') + 1)
                    + redactAddressWith("String", entry.address(), location));
                continue;
            }
            result.add(raw);
        }
        // Returns an unmodifiable copy of the result.
        return List.copyOf(result);
    }

    /**
     * Matches a drive letter, a colon, then a forward slash or backslash.
     */
    private static final Pattern WINDOWS_PATH_PATTERN =
        Pattern.compile("^[A-Za-z]:[/\\\\].*");

    /**
     * Three tests apply: a leading '/', a backslash anywhere, or a drive prefix. "C:/x" and "a\b"
     * count as paths, while "C:x" and relative "logs/gc.log" do not.
     */
    private static boolean isFilePath(String value) {
        if (value == null || value.isEmpty()) return false;
        char c0 = value.charAt(0);
        if (c0 == '/') return true;
        if (value.indexOf('\\') >= 0) return true;
        return WINDOWS_PATH_PATTERN.matcher(value).matches();
    }

    /**
     * Renders {@code (kind, REDACTED)}; a non-zero {@code address} adds
     * {@code " @ 0xHEX"} followed by {@code location}.
     */
    public static String redactAddressWith(String kind, long address, String location) {
        // A zero address means no offset is known, so no suffix is emitted.
        if (address == 0L) return "(" + kind + ", " + REDACTED + ")";
        // Long.toHexString gives lowercase digits with no padding, and a null location adds
        // nothing.
        return "(" + kind + ", " + REDACTED + ")"
            + " @ 0x" + Long.toHexString(address)
            + orEmpty(location);
    }

    /**
     * Returns {@code value} as-is when non-null, otherwise the empty string.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** Convenience overload backing {@link #redactObject(ObjectSummary, String)}. */
    private static ObjectSummary redactObjectDefault(ObjectSummary summary) {
        return redactObject(summary, "");
    }

    /**
     * Redacts the values of summary entries whose key is a quoted
     * sensitive name. Only map summaries with entries are touched;
     * the placeholder carries the entry's value reference.
     *
     * @param summary  the summary to redact
     * @param location suffix appended to placeholders that carry an address
     * @return the original summary when nothing changed, else a new summary
     */
    public static ObjectSummary redactObject(ObjectSummary summary, String location) {
        // Returns the same instance for non-map summaries and for null or empty entry
        // lists.
        if (!summary.isMap() || summary.entries() == null || summary.entries().isEmpty()) return summary;
        List<ObjectSummary.SummaryEntry> redacted = null;
        List<ObjectSummary.SummaryEntry> entries = summary.entries();
        for (int i = 0; i < entries.size(); i++) {
            ObjectSummary.SummaryEntry entry = entries.get(i);
            // Only keys wrapped in double quotes are tested, so "\"apiKey\"" is redacted but an
            // unquoted key "password" is not. The entry keeps its key and both references, and the
            // value reference also appears in the "value" placeholder.
            if (isQuotedSensitive(entry.key())) {
                if (redacted == null) {
                    redacted = new ArrayList<>(entries.subList(0, i));
                }
                redacted.add(new ObjectSummary.SummaryEntry(
                    entry.key(), redactAddressWith("value", entry.valueRef(), location), entry.keyRef(), entry.valueRef()));
            } else if (redacted != null) {
                redacted.add(entry);
            }
        }
        if (redacted == null) return summary;
        // The new summary keeps the type name, count and map flag, with an unmodifiable entry
        // list.
        return new ObjectSummary(summary.typeName(), summary.count(), summary.isMap(), List.copyOf(redacted));
    }

    /**
     * Returns {@code true} if {@code key} is enclosed in double quotes and
     * its inner content is a sensitive key (see {@link #isSensitiveKey}).
     */
    private static boolean isQuotedSensitive(String key) {
        // The length check excludes "" and a lone quote. "\"\"" reaches isSensitiveKey with an
        // empty inner key and is not redacted.
        if (key == null || key.length() < 2) return false;
        if (key.charAt(0) != '"' || key.charAt(key.length() - 1) != '"') return false;
        String inner = key.substring(1, key.length() - 1);
        return isSensitiveKey(inner);
    }
}
