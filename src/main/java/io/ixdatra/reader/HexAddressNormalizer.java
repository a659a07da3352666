/*
 * Rewrites hexadecimal runs after .0x, after /0x or +0x and after the CGLIB proxy markers to one
 * asterisk, so names differing only in those addresses compare equal.
 */
package io.ixdatra.reader;

import com.google.re2j.Pattern;

/**
 * Normalizes volatile hex addresses (hex suffixes after {@code .0x} or
 * {@code /0x} and CGLIB/Enhancer proxy suffixes) to {@code *}, so that the
 * same name from two snapshots produces the same canonical string.
 *
 * <p>Rules (applied in order):
 * <ol>
 *   <li>{@code .0xHEX} → {@code .0x*}</li>
 *   <li>{@code /0xHEX} → {@code /0x*}, and {@code +0xHEX} → {@code +0x*} (hidden-class names as heap dumps write them)</li>
 *   <li>{@code $$(Enhancer|FastClass)By(Spring)?CGLIB$$HEX} → {@code $$...CGLIB$$*}</li>
 * </ol>
 */
public final class HexAddressNormalizer {

    private static final Pattern DOT_HEX_PATTERN =
            Pattern.compile("\\.0x[0-9a-fA-F]+");

    private static final Pattern SLASH_HEX_PATTERN =
            Pattern.compile("([/+])0x[0-9a-fA-F]+");

    /**
     * Group 1 captures the marker text so the replacement can put it back before the asterisk.
     */
    private static final Pattern CGLIB_PATTERN =
            Pattern.compile("(\\$\\$(?:Enhancer|FastClass)By(?:Spring)?CGLIB\\$\\$)[0-9a-fA-F]+");

    private HexAddressNormalizer() {
        // utility class
    }

    /**
     * Normalizes all hex addresses in the input string.
     *
     * @param input The input string, or null.
     * @return The normalized string, or null if input was null.
     */
    public static String normalize(String input) {
        if (input == null) {
            return null;
        }

        String result = input;
        // Each pass works on the previous result, and the whole hex run is replaced: a.0x7f3a.b
        // becomes a.0x*.b.
        result = DOT_HEX_PATTERN.matcher(result).replaceAll(".0x*");
        result = SLASH_HEX_PATTERN.matcher(result).replaceAll("$10x*");
        // $1 restores the captured marker: Foo$$EnhancerBySpringCGLIB$$1a2b becomes
        // Foo$$EnhancerBySpringCGLIB$$*.
        result = CGLIB_PATTERN.matcher(result).replaceAll("$1*");
        return result;
    }
}
