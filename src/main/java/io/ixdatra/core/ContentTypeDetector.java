/*
 * Classifies a string into one short content label by running ordered checks and returning the
 * first that matches, so the order of the branches in detect settles every overlap between shapes.
 * Cheap terminal cases come first: null, empty, blank and numeric. Next come checks on at most the
 * first 128 characters for markup, PEM, JSON, JWT, URI, SQL and date shapes. After those,
 * whole-text regexes and character scans test for email, UUID, class name, path, hex and base64,
 * and a printable-ASCII test comes last. The helpers are stateless scans used only by detect, and
 * the compiled patterns are shared immutable constants.
 */
package io.ixdatra.core;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Detects whether a string contains structured or recognizable content such as XML, JSON,
 * JWT, URI, email, SQL, date, class name, or filesystem path.
 */
public final class ContentTypeDetector {

    private static final String EMPTY_TYPE = "empty";
    private static final String WHITESPACE_TYPE = "whitespace";
    private static final String NUMERIC_TYPE = "numeric";
    private static final String XML_TYPE = "xml";
    private static final String HTML_TYPE = "html";
    private static final String JSON_OBJECT_TYPE = "json-object";
    private static final String JSON_ARRAY_TYPE = "json-array";
    private static final String JWT_TYPE = "jwt";
    private static final String URI_TYPE = "uri";
    private static final String EMAIL_TYPE = "email";
    private static final String UUID_TYPE = "uuid";
    private static final String ISO_DATE_TYPE = "iso-date";
    private static final String PEM_TYPE = "pem";
    private static final String BASE64_TYPE = "base64";
    private static final String HEX_TYPE = "hex";
    private static final String PATH_TYPE = "path";
    private static final String CLASS_NAME_TYPE = "class-name";
    private static final String SQL_TYPE = "sql";
    private static final String ASCII_TEXT_TYPE = "ascii-text";
    private static final String UNICODE_TEXT_TYPE = "unicode-text";

    /**
     * Long values are cut to this many characters before the leading-shape checks: a 500-character
     * value yields a 128-character prefix, while shorter values are used whole.
     */
    private static final int PREFIX_MAX_LENGTH = 128;

    /**
     * Used with matches(), so the whole string must be a decimal number: "-1.5e10" and "42" pass,
     * while "+1", ".5" and "1." do not. Because it runs before the hex check, an all-digit value
     * such as "12345678" is labelled numeric, never hex.
     */
    private static final Pattern NUMBER_PATTERN = Pattern
            .compile("-?[0-9]+(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private static final Pattern URI_PATTERN =
            Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*://.*");
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * With matches(), the value must be four digits, dash, two digits, dash, two digits,
     * optionally followed by 'T', hour, colon, minute and any tail. A date followed by a space and
     * a time therefore does not match.
     */
    private static final Pattern ISO_DATE_PATTERN =
            Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}(T[0-9]{2}:[0-9]{2}.*)?");
    /**
     * Needs at least one lowercase package segment ending in a dot, then a capitalised simple
     * name, so "java.util.List" matches while "List", "Java.util.List" and names containing '$' do
     * not.
     */
    private static final Pattern CLASS_NAME_PATTERN =
            Pattern.compile("^([a-z][a-z0-9_]*\\.)+[A-Z][A-Za-z0-9_]*$");
    private static final Pattern HEX_PATTERN = Pattern.compile("^[0-9a-fA-F]+$");

    private ContentTypeDetector() {
    }

    /**
     * Returns a compact label describing the content shape of {@code text}.
     *
     * @param text text to inspect
     * @return one of the content-type labels, or {@link #UNICODE_TEXT_TYPE} when none match
     */
    public static String detect(final String text) {
        // A null reference and the empty string get the same label, so callers need no separate
        // null check.
        if (text == null || text.isEmpty()) {
            return EMPTY_TYPE;
        }
        // Whitespace-only and numeric values are terminal cases — no structure follows.
        if (isBlank(text)) {
            return WHITESPACE_TYPE;
        }
        if (NUMBER_PATTERN.matcher(text).matches()) {
            return NUMERIC_TYPE;
        }
        // Every prefix-matched branch below only looks at the leading characters, so capping the
        // input keeps those checks cheap on large values. Branches that need the whole value
        // (regex matches, isJwtShaped) still run on the full text where it matters.
        final String prefix = text.length() > PREFIX_MAX_LENGTH
                ? text.substring(0, PREFIX_MAX_LENGTH) : text;
        // Locale.ROOT keeps the lowercasing independent of the default locale, so the markup and
        // SQL keyword tests behave the same everywhere. The unlowered prefix is kept for the
        // case-sensitive PEM, JSON and JWT checks.
        final String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        // Explicit XML and HTML openings are tested before the generic tag rule below, which would
        // otherwise label HTML pages as xml.
        if (lowerPrefix.startsWith("<?xml") || lowerPrefix.startsWith("<!doctype xml")) {
            return XML_TYPE;
        }
        if (lowerPrefix.startsWith("<!doctype html")
                || lowerPrefix.startsWith("<html")
                || lowerPrefix.startsWith("<head")
                || lowerPrefix.startsWith("<body")
                || lowerPrefix.startsWith("<div ")
                || lowerPrefix.startsWith("<div>")) {
            return HTML_TYPE;
        }
        // Any other value starting with '<' and a letter counts as XML, so "<span>" or "<root>"
        // become xml. The length test guards the charAt(1) read for a lone "<".
        if (prefix.charAt(0) == '<' && prefix.length() > 1
                && Character.isLetter(prefix.charAt(1))) {
            return XML_TYPE;
        }
        if (prefix.startsWith("-----BEGIN ")) {
            return PEM_TYPE;
        }
        // Mirror the JSON-object shape: lenient about what follows '{' (whitespace allowed
        // before the first key) but strict about what follows (a closing '}' or a JSON key
        // string). This keeps obviously corrupt values like "{broken" / "{(()" / "{)" from
        // being classified as JSON.
        final int objectStart = prefix.startsWith("{")
                ? indexOfNonWhitespaceFrom(prefix, 1) : -1;
        // Worked cases: "{}" and "{ \"a\":1}" have '}' or '"' as the first non-blank character
        // after the brace, and "{" alone or "{   " gives -1, so all four return json-object.
        if (prefix.startsWith("{")
                && (objectStart < 0 || prefix.charAt(objectStart) == '"'
                        || prefix.charAt(objectStart) == '}')) {
            return JSON_OBJECT_TYPE;
        }
        // Same lenient/strict rule for JSON arrays: whitespace allowed after '[', but the
        // first non-whitespace character must look like a JSON value start or the close
        // bracket. Rejects forms like "[)" / "[(" / "[*".
        if (prefix.startsWith("[")) {
            // A result of -1 means '[' followed only by whitespace, which is still taken as an
            // array.
            final int arrayStart = indexOfNonWhitespaceFrom(prefix, 1);
            if (arrayStart < 0) {
                return JSON_ARRAY_TYPE;
            }
            final char first = prefix.charAt(arrayStart);
            // The letters 'n', 't' and 'f' cover null, true and false. '-' counts only when a
            // digit follows, so "[-1]" is an array, while "[-x" falls through to the later checks.
            if (first == ']'
                    || first == '"'
                    || first == '{'
                    || first == '['
                    || first == 'n'
                    || first == 't'
                    || first == 'f'
                    || Character.isDigit(first)
                    || (first == '-' && arrayStart + 1 < prefix.length()
                            && Character.isDigit(prefix.charAt(arrayStart + 1)))) {
                return JSON_ARRAY_TYPE;
            }
        }
        // The "eyJ" prefix must be present before isJwtShaped scans the whole text for dots.
        if (prefix.startsWith("eyJ") && isJwtShaped(text)) {
            return JWT_TYPE;
        }
        // "jdbc:" is accepted on its own, since such values need not contain the "://" that
        // URI_PATTERN requires.
        if (prefix.startsWith("jdbc:") || URI_PATTERN.matcher(prefix).matches()) {
            return URI_TYPE;
        }
        // Runs on the lowercased prefix, so "SELECT * FROM t" is labelled sql as well.
        if (startsWithSqlKeyword(lowerPrefix)) {
            return SQL_TYPE;
        }
        if (ISO_DATE_PATTERN.matcher(prefix).matches()) {
            return ISO_DATE_TYPE;
        }
        // The email, UUID and class-name patterns are anchored and run on the full text, so any
        // trailing characters reject the match.
        if (EMAIL_PATTERN.matcher(text).matches()) {
            return EMAIL_TYPE;
        }
        if (UUID_PATTERN.matcher(text).matches()) {
            return UUID_TYPE;
        }
        if (CLASS_NAME_PATTERN.matcher(text).matches()) {
            return CLASS_NAME_TYPE;
        }
        // A leading '/' also needs a second '/' later, so "/usr/lib" is a path but "/tmp" is not.
        // The drive form needs a letter, ':' and a slash or backslash, as in "C:\dir", and the
        // length test guards the charAt(2) read.
        if ((text.charAt(0) == '/' && text.indexOf('/', 1) >= 0)
                || (text.length() >= 3 && Character.isLetter(text.charAt(0))
                    && text.charAt(1) == ':'
                    && (text.charAt(2) == '\\' || text.charAt(2) == '/'))) {
            return PATH_TYPE;
        }
        // Hex is checked before base64 because even-length hex strings are also made only of
        // base64's alphabet — without this check they would be labelled base64.
        if (text.length() >= 8
                && text.length() % 2 == 0
                && HEX_PATTERN.matcher(text).matches()) {
            return HEX_TYPE;
        }
        // The length is counted including any '=' padding and must be a multiple of 4: "abcdXYZ="
        // (8 characters) is base64, while "abcdXYZ" (7) falls through to the text checks.
        if (text.length() >= 8
                && text.length() % 4 == 0
                && isBase64(text)) {
            return BASE64_TYPE;
        }
        // A tab or newline fails this test, so multi-line ASCII text is reported as unicode-text.
        if (isAsciiPrintable(text)) {
            return ASCII_TEXT_TYPE;
        }
        return UNICODE_TEXT_TYPE;
    }

    /**
     * Returns {@code true} when the input contains only whitespace characters.
     *
     * @param text text to inspect
     * @return whether the input is blank
     */
    private static boolean isBlank(final String text) {
        // Stops at the first non-whitespace character. detect has already returned for empty
        // input, so this never sees an empty string and never labels one as whitespace.
        for (int index = 0; index < text.length(); index++) {
            if (!Character.isWhitespace(text.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns {@code true} when every character is in the printable ASCII range
     * (space through tilde, inclusive of both ends). Control characters and any
     * character above 0x7E make the string non-ASCII.
     *
     * @param text text to inspect
     * @return whether the input is pure printable ASCII
     */
    private static boolean isAsciiPrintable(final String text) {
        for (int index = 0; index < text.length(); index++) {
            final char current = text.charAt(index);
            if (current < 0x20 || current > 0x7E) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index of the first non-whitespace character after the first character,
     * or {@code -1} if only whitespace follows.
     *
     * @param text      text to inspect
     * @param fromIndex index to start at
     * @return absolute index of the first non-whitespace character, or {@code -1}
     */
    private static int indexOfNonWhitespaceFrom(final String text, final int fromIndex) {
        // The callers pass 1 to step over the opening '{' or '[' that they have already tested.
        for (int index = fromIndex; index < text.length(); index++) {
            if (!Character.isWhitespace(text.charAt(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns {@code true} when the input starts with a common SQL statement keyword
     * clause (plus whitespace) or {@code with} + whitespace (CTE form).
     *
     * <p>The trailing whitespace is required so that identifiers like {@code with_foo}
     * or {@code dropdown_value} are not misclassified as SQL statements.</p>
     *
     * @param lowerCaseInput the input already converted to lower case
     * @return whether the input looks like a SQL statement
     */
    private static boolean startsWithSqlKeyword(final String lowerCaseInput) {
        // Matching is a plain prefix test on input that is already lowercased, so a keyword counts
        // only when a literal space follows it.
        for (final String keyword : new String[] {
                "select ", "insert ", "update ", "delete ", "create ",
                "alter ", "drop ", "with "
        }) {
            if (lowerCaseInput.startsWith(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {@code true} when the input has the three-segment, dot-separated structure
     * of a JSON Web Token with a non-empty last segment.
     *
     * @param text text to inspect
     * @return whether the input looks like a JWT
     */
    private static boolean isJwtShaped(final String text) {
        final int firstDot = text.indexOf('.');
        if (firstDot < 0) {
            return false;
        }
        final int secondDot = text.indexOf('.', firstDot + 1);
        if (secondDot < 0) {
            return false;
        }
        final int thirdDot = text.indexOf('.', secondDot + 1);
        // Exactly two dots are required, and the second may not be the last character: "eyJa.b.c"
        // passes, while "eyJa.b." and "eyJa.b.c.d" do not.
        return thirdDot < 0 && secondDot < text.length() - 1;
    }

    /**
     * Returns {@code true} when the input consists only of base64-alphabet characters and
     * any trailing {@code '='} padding.
     *
     * @param text text to inspect
     * @return whether the input is base64
     */
    private static boolean isBase64(final String text) {
        int length = text.length();
        int index = 0;
        // Trailing '=' characters are excluded from the scanned length, so padding is allowed only
        // at the end. "ab=c" fails because '=' is not in the alphabet checked below.
        while (length > 0 && text.charAt(length - 1) == '=') {
            length--;
        }
        while (index < length) {
            final char current = text.charAt(index);
            // Both '+' and '/' and the URL-safe '-' and '_' are accepted, so either base64
            // alphabet passes.
            final boolean inAlphabet = (current >= 'A' && current <= 'Z')
                    || (current >= 'a' && current <= 'z')
                    || (current >= '0' && current <= '9')
                    || current == '+' || current == '/' || current == '-' || current == '_';
            if (!inAlphabet) {
                return false;
            }
            index++;
        }
        return true;
    }
}
