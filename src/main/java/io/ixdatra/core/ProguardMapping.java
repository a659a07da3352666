/*
 * Parses a name-mapping text file into two lookup tables and uses them to turn renamed class and
 * field names back into the names they stand for. load reads the file line by line and remembers
 * the class header seen most recently, so that the indented field lines after it are filed under
 * that class; lines with parentheses (methods) are dropped. Both tables are keyed by the renamed
 * dotted name and are never changed after construction, so lookups only read them. The class
 * lookup peels off array brackets and lambda suffixes, converts slash form to dots, and restores
 * the caller's notation on the way out. Names with no mapping come back unchanged.
 */
package io.ixdatra.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps obfuscated R8/ProGuard class and member names back to their original names.
 *
 * <p>The mapping file is the standard R8/ProGuard text format:
 * <pre>
 * original.ClassName -> obfuscatedClassName:
 *     int fieldName -> a
 *     void methodName(int, java.lang.String) -> b
 * </pre>
 * Class names are stored in dotted form; {@link #deobfuscateClassName} handles
 * both dotted ({@code com.example.Foo}) and JVM internal slash form
 * ({@code com/example/Foo}, {@code [Lcom/example/Foo;}) and the
 * {@code $$Lambda} suffix of synthesised lambda classes.</p>
 */
public final class ProguardMapping {

    /**
     * classMap maps a renamed dotted class name to its mapped-to dotted name. memberMap maps a
     * renamed class name to a map from renamed field name to field name.
     */
    private final Map<String, String>              classMap;
    private final Map<String, Map<String, String>> memberMap;

    private ProguardMapping(Map<String, String> classMap,
                             Map<String, Map<String, String>> memberMap) {
        this.classMap  = classMap;
        this.memberMap = memberMap;
    }

    /**
     * Loads and parses a ProGuard/R8 mapping file.
     */
    public static ProguardMapping load(Path path) throws IOException {
        Map<String, String> classMap = new HashMap<>();
        Map<String, Map<String, String>> memberMap = new HashMap<>();

        // Holds the renamed name of the last class header. It stays null until the first header,
        // so field lines that appear before any header are skipped.
        String currentObf = null;

        try (BufferedReader reader = Files.newBufferedReader(path)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Blank lines and '#' comment lines carry no mapping.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }

                if (trimmed.endsWith(":")) {
                    // Class entry: "original.ClassName -> obfuscatedName:"
                    int arrow = trimmed.indexOf(" -> ");
                    if (arrow == -1) {
                        continue;
                    }
                    String original = trimmed.substring(0, arrow).trim();
                    // Takes the text after " -> " without the trailing colon: "com.app.Cart ->
                    // a.b:" maps "a.b" to "com.app.Cart". A repeated header overwrites the earlier
                    // entry.
                    currentObf = trimmed.substring(arrow + 4, trimmed.length() - 1).trim();
                    classMap.put(currentObf, original);
                } else if (currentObf != null && !trimmed.contains("(")) {
                    // Field entry: "    type fieldName -> obfuscatedFieldName"
                    // (Method entries contain "(" and are ignored.)
                    int arrow = trimmed.indexOf(" -> ");
                    if (arrow == -1) {
                        continue;
                    }
                    String member = trimmed.substring(0, arrow).trim();
                    String obfName = trimmed.substring(arrow + 4).trim();
                    // The field name is the last space-separated word on the left side: "int count
                    // -> c" stores "count" under "c". A left side with no space is skipped.
                    int lastSpace = member.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        continue;
                    }
                    String origName = member.substring(lastSpace + 1).trim();
                    memberMap.computeIfAbsent(currentObf, k -> new HashMap<>())
                             .put(obfName, origName);
                }
            }
        }

        // An empty file, or one with no header lines, fails here instead of producing a mapping
        // that translates nothing.
        if (classMap.isEmpty()) {
            throw new IOException(
                "No class mappings found in \"" + path + "\" — is this a valid ProGuard/R8 "
                + "mapping file? Expected lines of the form: " +
                "original.ClassName -> obfuscated.ClassName:");
        }

        return new ProguardMapping(classMap, memberMap);
    }

    /**
     * Returns the original class name for an obfuscated class name, or the
     * input unchanged if no mapping exists.
     *
     * <p>Accepts three input shapes: dotted, JVM internal slash form, and
     * {@code [L...;} array-descriptor form. A {@code $$Lambda} suffix is
     * kept while the part before it is looked up.</p>
     */
    public final String deobfuscateClassName(String className) {
        if (className == null) {
            return null;
        }

        if (className.startsWith("[")) {
            int i = 0;
            // After this loop, i is the array depth, the number of leading brackets.
            while (i < className.length() && className.charAt(i) == '[') {
                i++;
            }
            // Only reference arrays are rewritten; "[I" falls through unchanged. For example,
            // "[[La/b;" gives inner "a.b", which maps to "com.app.Cart" and is returned as
            // "[[Lcom/app/Cart;".
            if (i < className.length() && className.charAt(i) == 'L' && className.endsWith(";")) {
                String inner = className.substring(i + 1, className.length() - 1);
                String dotted = inner.replace('/', '.');
                String mapped = deobfuscateClassName(dotted);
                if (mapped.equals(dotted)) {
                    return className;
                }
                return className.substring(0, i) + "L" + mapped.replace('.', '/') + ";";
            }
            return className;
        }

        // "a.b$$Lambda$3" looks up "a.b" and returns "com.app.Cart$$Lambda$3". The recursive call
        // also handles a base in slash form.
        int lambdaIdx = className.indexOf("$$Lambda");
        if (lambdaIdx >= 0) {
            String base      = className.substring(0, lambdaIdx);
            String suffix    = className.substring(lambdaIdx);
            String mappedBase = deobfuscateClassName(base);
            if (mappedBase.equals(base)) {
                return className;
            }
            return mappedBase + suffix;
        }

        boolean isSlash = className.contains("/");
        String  dotted   = isSlash ? className.replace('/', '.') : className;
        // Lookups always use dots: "a/b" becomes "a.b", maps to "com.app.Cart", and is returned as
        // "com/app/Cart". A nested name containing '$' is looked up whole and needs its own entry.
        String  mapped   = classMap.getOrDefault(dotted, dotted);
        return isSlash ? mapped.replace('.', '/') : mapped;
    }

    /**
     * Returns the original member name for a member on an obfuscated class,
     * or the input unchanged if no mapping exists.
     */
    public final String deobfuscateMemberName(String obfClassName, String obfMemberName) {
        if (obfClassName == null || obfMemberName == null) {
            return obfMemberName;
        }
        // The class name is normalised to dots to match the stored keys. The member name must
        // match exactly, including case.
        String dotted = obfClassName.replace('/', '.');
        Map<String, String> members = memberMap.get(dotted);
        if (members == null) {
            return obfMemberName;
        }
        return members.getOrDefault(obfMemberName, obfMemberName);
    }
}
