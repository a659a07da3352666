/*
 * Checks SensitiveDataRedactor on hand-built summaries, snapshots and JVM argument lists, with no
 * heap dump involved. Key matching is tested on bare names. The rewriting methods are tested by
 * comparing untouched entries for equality and redacted ones against the exact replacement text,
 * which carries the raw reference and the suffix passed in.
 */
package io.ixdatra.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.ixdatra.reader.HeapSnapshot;
import io.ixdatra.reader.JvmArgument;
import io.ixdatra.reader.ObjectSummary;
import io.ixdatra.reader.ObjectSummary.SummaryEntry;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The redaction rules the heap-dump output rests on. */
class SensitiveDataRedactorTest {

    @Test
    void sensitiveKeysMatchWholeTokensOrLetterSubstrings() {
        assertTrue(SensitiveDataRedactor.isSensitiveKey("db.password"));
        assertTrue(SensitiveDataRedactor.isSensitiveKey("ACCESS_TOKEN"));
        assertTrue(SensitiveDataRedactor.isSensitiveKey("Token"));
        // "tokenCount" must stay visible although it begins with "token", while "Token" on its own
        // is sensitive, so a sensitive word inside a longer camel-case name is not enough.
        assertFalse(SensitiveDataRedactor.isSensitiveKey("tokenCount"));
        assertFalse(SensitiveDataRedactor.isSensitiveKey("java.version"));
    }

    @Test
    void mapSummaryRedactsOnlyQuotedSensitiveKeys() {
        ObjectSummary props = new ObjectSummary("java.util.Properties", 2, true, List.of(
                new SummaryEntry("\"user\"", "\"bob\"", 0, 0),
                new SummaryEntry("\"api.secret\"", "\"s3cr3t\"", 0x10, 0x20)));
        ObjectSummary out = SensitiveDataRedactor.redactObject(props, "@a");
        assertEquals(props.entries().get(0), out.entries().get(0));
        // The value becomes "(value, REDACTED) @ 0x20", built from valueRef 0x20, followed by the
        // suffix "@a" given to redactObject; the key and both references are kept.
        assertEquals(new SummaryEntry("\"api.secret\"", "(value, REDACTED) @ 0x20@a", 0x10, 0x20),
                out.entries().get(1));
        // The count stays the container size and is not reduced to the number of redacted entries.
        assertEquals(2, out.count());
        ObjectSummary list = new ObjectSummary("java.util.ArrayList", 1, false,
                List.of(new SummaryEntry("\"password\"", "x", 0, 0)));
        // A non-map summary comes back as the very same instance, even with a "password" element.
        assertSame(list, SensitiveDataRedactor.redactObject(list, ""));
    }

    @Test
    void keyMaterialFieldsOfListedClassesAreRedacted() {
        List<HeapSnapshot.FieldValue> fields = List.of(
                new HeapSnapshot.FieldValue("n", "java.math.BigInteger", "0x10", 0x10, 40, 184, null),
                new HeapSnapshot.FieldValue("d", "java.math.BigInteger", "0x20", 0x20, 40, 184, null));
        // In this key class field "d" is redacted and "n" is kept; the replacement shows the
        // field's type and its address 0x20.
        HeapSnapshot out = SensitiveDataRedactor.redactSnapshot(new HeapSnapshot(1, "sun.security.rsa.RSAPrivateCrtKeyImpl",
                80, 80, -1, null, null, fields, List.of(), List.of()), "");
        assertEquals(fields.get(0), out.fields().get(0));
        assertEquals("(java.math.BigInteger, REDACTED) @ 0x20", out.fields().get(1).value());
    }

    @Test
    void jvmArgumentsKeepNumbersAndFlagsAndHideValuesAndPaths() {
        List<String> out = SensitiveDataRedactor.redactArgs(List.of(
                new JvmArgument("-Dport=8080", 0), new JvmArgument("-Dapp.name=demo", 0x40),
                new JvmArgument("-XX:+UseG1GC", 0), new JvmArgument("-XX:HeapDumpPath=/tmp/d.hprof", 0),
                new JvmArgument("-javaagent:/opt/a.jar=opts", 0)), true, false, "");
        // The numeric value 8080 and the flag are kept, while string values and paths are
        // replaced; only the argument with a nonzero reference (0x40) gets an "@ 0x40" suffix.
        assertEquals(List.of("-Dport=8080", "-Dapp.name=(String, REDACTED) @ 0x40", "-XX:+UseG1GC",
                "-XX:HeapDumpPath=(String, REDACTED)", "-javaagent:(String, REDACTED)"), out);
    }
}
