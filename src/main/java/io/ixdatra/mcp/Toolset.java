/*
 * Defines the three toolsets that can be served and turns the --toolsets command-line value into
 * the set to serve. parseToolsets walks the comma-separated tokens and resolves each one through
 * fromWireName. It builds a mutable EnumSet that is created only on the first keyword or toolset
 * token. validChoices and wireNames supply the names shown in its error messages. allToolsets and
 * defaultToolsets return fresh sets on each call, so callers may change them without affecting
 * later calls.
 */
package io.ixdatra.mcp;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Named groups of MCP tools, gated at startup by the {@code --toolsets} option.
 *
 * <p>The operator can shrink the served surface by selecting which toolsets are served.
 */
enum Toolset {
    HEAP_DUMP("heap-dump"),
    THREAD_DUMP("thread-dump"),
    GC_LOG("gc-log");

    /**
     * fromWireName lowercases its input before comparing against this field, so these values must
     * stay lowercase to be found.
     */
    private final String wireName;

    Toolset(final String wireName) {
        this.wireName = wireName;
    }

    /**
     * Returns the spelling used on the command line and in diagnostics.
     *
     * @return the kebab-case wire name
     */
    final String getWireName() {
        return wireName;
    }

    /**
     * Resolves a wire name to its toolset.
     *
     * @param value    candidate name
     * @return the matching toolset, or {@code null} when it is not a real toolset
     */
    private static Toolset fromWireName(final String value) {
        // Case is ignored, so "GC-LOG" resolves to GC_LOG. Surrounding whitespace is not removed
        // here; parseToolsets trims tokens beforehand.
        final String normalized = value.toLowerCase(Locale.ROOT);
        for (final Toolset toolset : values()) {
            if (toolset.wireName.equals(normalized)) {
                return toolset;
            }
        }
        return null;
    }

    /**
     * Returns every toolset, in declaration order.
     *
     * @return all toolsets
     */
    static EnumSet<Toolset> allToolsets() {
        return EnumSet.allOf(Toolset.class);
    }

    /**
     * Parses the comma-separated {@code --toolsets} value into the served set.
     *
     * <p>Grammar: tokens split on {@code ","}; each token is trimmed of whitespace and empty
     * tokens are skipped; a token beginning with {@code -} removes that toolset; a token
     * beginning with {@code +} or a bare token adds it. The first toolset token starts from
     * every toolset when signed, or from the empty set when bare. The bare keywords
     * {@code all} and {@code default} reset the set to every toolset or to the default set. A
     * {@link IllegalArgumentException} is thrown when a toolset is unknown, when {@code all} or
     * {@code default} is sign-prefixed, when no toolset is given, or when the resulting set is
     * empty.
     *
     * @param value the value of {@code --toolsets}
     * @return the served set
     */
    static EnumSet<Toolset> parseToolsets(final String value) {
        // Stays null until a keyword or toolset token is seen, which lets the method tell "no
        // toolset given" apart from "every toolset removed".
        EnumSet<Toolset> serving = null;
        // The limit of -1 keeps trailing empty tokens, which are then skipped, so "gc-log," and
        // ",gc-log" both parse like "gc-log".
        for (final String rawToken : value.split(",", -1)) {
            final String token = rawToken.trim();
            if (token.isEmpty()) {
                continue;
            }
            final boolean signed = token.startsWith("+") || token.startsWith("-");
            // A bare token and a '+' token both add; only '-' removes.
            final boolean adding = !token.startsWith("-");
            final String body = signed ? token.substring(1) : token;
            final String keyword = body.toLowerCase(Locale.ROOT);
            if (keyword.equals("all") || keyword.equals("default")) {
                if (signed) {
                    throw new IllegalArgumentException("Keyword '" + keyword
                            + "' cannot be signed in --toolsets: " + token);
                }
                // The keyword replaces whatever was built so far, and later tokens still apply:
                // "heap-dump,all" serves every toolset, "all,-gc-log" serves heap-dump and
                // thread-dump, and "default,+heap-dump" serves all three.
                serving = keyword.equals("all") ? EnumSet.allOf(Toolset.class) : defaultToolsets();
                continue;
            }
            final Toolset toolset = fromWireName(keyword);
            if (toolset == null) {
                throw new IllegalArgumentException(
                        "Unknown toolset in --toolsets: " + token + " (valid: " + validChoices() + ")");
            }
            // The first toolset token picks the starting set: "-heap-dump" begins from all and
            // leaves thread-dump and gc-log, while "gc-log" begins empty and serves only gc-log.
            if (serving == null) {
                serving = signed ? EnumSet.allOf(Toolset.class) : EnumSet.noneOf(Toolset.class);
            }
            if (adding) {
                serving.add(toolset);
            } else {
                serving.remove(toolset);
            }
        }
        // Reached for inputs such as "" or " , ", where every token was empty.
        if (serving == null) {
            throw new IllegalArgumentException(
                    "--toolsets requires at least one toolset (valid: " + validChoices() + ")");
        }
        // For example, "gc-log,-gc-log" ends with an empty set and is rejected here.
        if (serving.isEmpty()) {
            throw new IllegalArgumentException(
                    "--toolsets removed every toolset; nothing to serve");
        }
        return serving;
    }

    /**
     * Returns the default toolset set.
     *
     * @return a fresh mutable set of the default toolsets
     */
    static EnumSet<Toolset> defaultToolsets() {
        return EnumSet.of(THREAD_DUMP, GC_LOG);
    }

    /**
     * Returns the comma-separated list of valid toolset names for diagnostics.
     *
     * @return the toolset choices
     */
    static String wireNames() {
        // Follows declaration order, giving "heap-dump, thread-dump, gc-log".
        return Arrays.stream(values()).map(Toolset::getWireName)
                .collect(Collectors.joining(", "));
    }

    /**
     * Adds the two keywords accepted by parseToolsets to the toolset names for its error messages.
     */
    private static String validChoices() {
        return wireNames() + ", all, default";
    }
}
