/*
 * Maps single-bit reference-kind flags to names, and converts between name lists and bitmasks for
 * the four selectable kinds: weak, soft, phantom and finalizer. parseRefTypes builds a mask from
 * user-supplied names, and describeFlags renders such a mask back through flagName, so both depend
 * on the same private flag values.
 */
package io.ixdatra.reader;

import java.util.List;
import java.util.Locale;

/**
 * JVM reference type names and bit flags.
 */
public final class ReferenceTypes {

    // ── Individual reference type bits ──────────────────────────────────────
    /** Strong Reference. */
    private static byte strongFlag = 1;

    /** Weak Reference. */
    private static byte weakFlag = 2;

    /** Soft Reference. */
    private static byte softFlag = 4;

    /** Phantom Reference. */
    private static byte phantomFlag = 8;

    /** Finalizer Reference. */
    private static byte finalizerFlag = 0x10;

    /** Points to Class. */
    private static byte toClassFlag = 0x20;

    /** Points to class loader. */
    private static byte toLoaderFlag = 0x40;

    /** References superclass. */
    private static byte toSuperclassFlag = (byte) 0x80;

    private ReferenceTypes() {}

    // ── Formatting ──────────────────────────────────────────────────────────

    /**
     * Returns a human-readable name for a single reference type flag.
     *
     * @param r a single-bit reference type flag
     * @return the human-readable name
     */
    public static String flagName(byte r) {
        // The cases are literals matching the private flags; 0x80 needs the cast because as a byte
        // it is -128, and the int literal 128 could never match.
        return switch (r) {
            case 1          -> "strong";
            case 2          -> "weak";
            case 4          -> "soft";
            case 8          -> "phantom";
            case 0x10       -> "finalizer";
            case 0x20       -> "to_class";
            case 0x40       -> "to_loader";
            case (byte) 0x80 -> "to_superclass";
            // r & 0xFF prevents sign extension, so (byte) 0x90 prints as unknown(0x90) rather than
            // a negative hex string; 0 and multi-bit values like 3 also land here.
            default -> "unknown(0x" + Integer.toHexString(r & 0xFF) + ")";
        };
    }

    // ── Parsing ─────────────────────────────────────────────────────────────

    /**
     * Parses a list of reference-type names into a bitmask.
     *
     * <p>Accepts {@code weak}, {@code soft}, {@code phantom}, {@code finalizer};
     * blank and {@code null} names are ignored.
     *
     * @param names reference type names
     * @return bitmask of allowed reference types
     */
    public static int parseRefTypes(List<String> names) {
        // An empty list gives 0 at once; names itself must not be null, since isEmpty is called on
        // it.
        if (names.isEmpty()) return 0;
        int mask = 0;
        for (String name : names) {
            if (name == null) continue;
            // Names are trimmed and lower-cased with the root locale, so " Weak " maps to
            // weakFlag, and a blank string adds nothing.
            mask |= switch (name.strip().toLowerCase(Locale.ROOT)) {
                case ""          -> 0;
                case "weak"       -> weakFlag;
                case "soft"       -> softFlag;
                case "phantom"    -> phantomFlag;
                case "finalizer"  -> finalizerFlag;
                // strong and the to_* kinds are not selectable, so "strong" throws like any other
                // unrecognised name, and the first bad name aborts the whole parse.
                default -> throw new IllegalArgumentException(
                        "Unknown reference type '" + name.strip() + "'. Allowed: weak, soft, phantom, finalizer");
            };
        }
        return mask;
    }

    /**
     * Renders a bitmask of reference type flags as a comma-separated human-readable string.
     *
     * @param flags bitmask of allowed reference types
     * @return human-readable string
     */
    public static String describeFlags(int flags) {
        if (flags == 0) return "none";
        StringBuilder sb = new StringBuilder();
        // Only the four selectable bits are checked, in a fixed order, so flags = 6 gives "weak,
        // soft" and a strong bit (1) is ignored.
        for (byte r : new byte[]{weakFlag, softFlag, phantomFlag, finalizerFlag}) {
            if ((flags & (r & 0xFF)) != 0) {
                if (!sb.isEmpty()) sb.append(", ");
                sb.append(flagName(r));
            }
        }
        // A non-zero mask with none of those four bits, e.g. 1 or 0x20, is reported in hex instead
        // of as an empty string.
        if (sb.isEmpty()) return "unknown(0x" + Integer.toHexString(flags) + ")";
        return sb.toString();
    }
}
