/*
 * The class-level view of one heap dump: a histogram row per class (instances, shallow, retained and
 * static-retained bytes) in the live, garbage or both scopes, class lookup by name fragment, RE2
 * regex or object ID, and the class hierarchy (super-chain and subclasses) with the same figures.
 */
package io.ixdatra.reader;

import com.google.re2j.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Class histogram, class matching and class hierarchy over a {@link HeapGraph}. */
public final class ClassHistogram {
    private ClassHistogram() {}

    /**
     * One class (or, grouped, one package; then name and label are the package name).
     * label is {@code <className> @ 0x<class object ID>}; retained is the class's retained total;
     * flattened counts the instances with an unaligned ID (Valhalla flattened values).
     */
    public record Row(String name, String label, long count, long shallow, long retained,
            long staticRetained, long flattened) {}

    /** One subclass entry of a hierarchy, depth 1 for a direct subclass. */
    public record SubclassEntry(int depth, Row row) {}

    /** Super-chain root first (the class itself last), the subclasses listed and how many exist in all. */
    public record Hierarchy(List<Row> superChain, List<SubclassEntry> subclasses, int subclassTotal) {}

    /**
     * Histogram rows of the classes in {@code classes} (null: all) with instances in the scope; outside
     * the garbage-only scope a class whose statics retain bytes is listed even with no instance.
     * Filler classes (jdk.vm.internal.Filler*, jdk.internal.vm.Filler*) are dropped with excludeFiller.
     */
    public static List<Row> rows(final HeapGraph g, final boolean live, final boolean garbage,
            final boolean excludeFiller, final List<Integer> classes) {
        Totals t = totals(g, live, garbage);
        List<Row> out = new ArrayList<>();
        for (int c : classes == null ? allClasses(g) : classes) {
            Row row = t.row(g, c);
            if (row.count() == 0 && (!live || row.staticRetained() == 0)) continue;
            if (excludeFiller && (row.name().startsWith("jdk.vm.internal.Filler")
                    || row.name().startsWith("jdk.internal.vm.Filler"))) continue;
            out.add(row);
        }
        return out;
    }

    private static final Set<String> PRIMITIVES = Set.of("boolean", "byte", "char", "short", "int",
            "long", "float", "double");

    /** The rows summed per package (of the element type for arrays; "(default package)" for none). */
    public static List<Row> byPackage(final List<Row> rows) {
        Map<String, long[]> sums = new LinkedHashMap<>();
        for (Row r : rows) {
            String type = r.name().replace("[]", "");
            String pkg = type.lastIndexOf('.') >= 0 ? type.substring(0, type.lastIndexOf('.'))
                    : PRIMITIVES.contains(type) ? "(primitive arrays)" : "(default package)";
            long[] s = sums.computeIfAbsent(pkg, k -> new long[5]);
            s[0] += r.count();
            s[1] += r.shallow();
            s[2] += r.retained();
            s[3] += r.staticRetained();
            s[4] += r.flattened();
        }
        List<Row> out = new ArrayList<>();
        sums.forEach((pkg, s) -> out.add(new Row(pkg, pkg, s[0], s[1], s[2], s[3], s[4])));
        return out;
    }

    /**
     * Class indexes whose internal name (java/lang/String, [C) or pretty name (java.lang.String,
     * char[]) contains {@code className}, or with {@code useRegex} where an RE2 find() succeeds;
     * every class when className is null. An invalid regex is refused.
     */
    public static List<Integer> matchClasses(final HeapGraph g, final String className, final boolean useRegex) {
        if (className == null) return allClasses(g);
        Pattern regex;
        try {
            regex = useRegex ? Pattern.compile(className) : null;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("className is not a valid RE2 regex: " + e.getMessage());
        }
        List<Integer> out = new ArrayList<>();
        for (int c = 0; c < g.records.length; c++) {
            String dotted = g.classNameAt(c), internal = dotted.replace('.', '/');
            String pretty = TypeNameFormatter.typeName(dotted);
            boolean hit = regex != null ? regex.matcher(internal).find() || regex.matcher(pretty).find()
                    : internal.contains(className) || pretty.contains(className);
            if (hit) out.add(c);
        }
        out.sort(Comparator.comparing(c -> TypeNameFormatter.typeName(g.classNameAt(c))));
        return out;
    }

    /** The class an objectId (hex, or decimal without 0x) names: a class object's class, else the object's class. */
    public static int classOfObject(final HeapGraph g, final String objectId) {
        long dense = g.objectIndex(objectId, true);
        long c = g.classRefs.indexOf(g.addressIndex.get(dense));
        c = c >= 0 ? c : g.typeIds.get(dense);
        if (c < 0) throw new IllegalArgumentException("The class of " + objectId + " is not in the dump");
        return (int) c;
    }

    /** "pretty.Name @ 0x<class object ID>" of a class index. */
    public static String label(final HeapGraph g, final int classIndex) {
        return g.classLabel(classIndex);
    }

    /** Whether the dump's Valhalla value-flattening status is DETECTED_IMPLEMENTATION_HEURISTIC. */
    public static boolean valueFlattening(final HeapGraph g) {
        return g.valueFlattening();
    }

    /** {@code bytes} as a percentage of the live heap ("12.34%"), or "—" before the analysis has run. */
    public static String percentLive(final HeapGraph g, final long bytes) {
        return g.liveBytes <= 0 ? "—" : String.format(Locale.ROOT, "%.2f%%", 100.0 * bytes / g.liveBytes);
    }

    /** Every class index plus each class of {@code classes}' subclasses (extends chain), without repeats. */
    public static List<Integer> withSubclasses(final HeapGraph g, final List<Integer> classes) {
        boolean[] in = new boolean[g.records.length];
        for (int c : classes) in[c] = true;
        List<Integer> out = new ArrayList<>();
        for (int c = 0; c < in.length; c++) {
            for (int s = c; s >= 0; s = g.superIndexes[s]) {
                if (in[s]) {
                    out.add(c);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * The hierarchy of a class with live figures: its super-chain, and its subclasses by name, none
     * ("none"), direct ("direct") or down to depthLimit levels ("recursive"), at most maxSubclasses.
     */
    public static Hierarchy hierarchy(final HeapGraph g, final int classIndex, final String mode,
            final int depthLimit, final int maxSubclasses) {
        Totals t = totals(g, true, false);
        List<Row> chain = new ArrayList<>();
        for (int c = classIndex; c >= 0; c = g.superIndexes[c]) chain.addFirst(t.row(g, c));
        List<List<Integer>> children = new ArrayList<>();
        for (int c = 0; c < g.records.length; c++) children.add(new ArrayList<>());
        for (int c = 0; c < g.records.length; c++) if (g.superIndexes[c] >= 0) children.get(g.superIndexes[c]).add(c);
        for (List<Integer> list : children) list.sort(Comparator.comparing(c -> g.classNameAt(c)));
        int depth = switch (mode) {
            case "none" -> 0;
            case "recursive" -> depthLimit;
            default -> 1;
        };
        List<SubclassEntry> subs = new ArrayList<>();
        int total = walk(g, t, children, classIndex, 1, depth, maxSubclasses, subs);
        return new Hierarchy(chain, subs, total);
    }

    /** Adds the subclasses of {@code c} depth-first, at most {@code max}; returns how many there are to depthLimit. */
    private static int walk(final HeapGraph g, final Totals t, final List<List<Integer>> children, final int c,
            final int depth, final int depthLimit, final int max, final List<SubclassEntry> out) {
        if (depth > depthLimit) return 0;
        int n = 0;
        for (int sub : children.get(c)) {
            if (out.size() < max) out.add(new SubclassEntry(depth, t.row(g, sub)));
            n += 1 + walk(g, t, children, sub, depth + 1, depthLimit, max, out);
        }
        return n;
    }

    private static List<Integer> allClasses(final HeapGraph g) {
        List<Integer> all = new ArrayList<>(g.records.length);
        for (int c = 0; c < g.records.length; c++) all.add(c);
        return all;
    }

    /** Per-class count, shallow, static-retained and flattened figures of one scope; retained only with live objects. */
    private record Totals(boolean live, long[] count, long[] shallow, long[] staticRetained, long[] flattened) {
        Row row(final HeapGraph g, final int c) {
            HeapRecord rec = g.records[c];
            return new Row(TypeNameFormatter.typeName(g.classNameAt(c)), label(g, c), count[c], shallow[c],
                    rec == null || !live ? 0 : rec.retainedSize, staticRetained[c], flattened[c]);
        }
    }

    /**
     * One pass over the objects. The static retained bytes of a class are the retained sizes of the
     * objects its class object immediately dominates: what its static fields alone keep alive.
     */
    private static Totals totals(final HeapGraph g, final boolean live, final boolean garbage) {
        int classes = g.records.length;
        long[] count = new long[classes], shallow = new long[classes];
        long[] statics = new long[classes], flat = new long[classes];
        long[] classObjects = new long[classes];
        for (int c = 0; c < classes; c++) classObjects[c] = g.addressIndex.indexOf(g.classRefs.get(c));
        Arrays.sort(classObjects);
        for (long i = 1, n = g.addressIndex.size(); i < n; i++) {
            long c = g.typeIds.get(i);
            if (c >= 0 && (g.isLive(i) ? live : garbage)) {
                count[(int) c]++;
                shallow[(int) c] += g.shallowSize(i);
                if (HprofUtil.isSpecial(g.addressIndex.get(i))) flat[(int) c]++;
            }
            long owner = g.owners == null || !live ? 0 : g.owners.get(i);
            if (owner > 0 && g.retainedSizes != null && Arrays.binarySearch(classObjects, owner) >= 0) {
                statics[(int) g.classRefs.indexOf(g.addressIndex.get(owner))] += g.retainedSizes.get(i);
            }
        }
        return new Totals(live, count, shallow, statics, flat);
    }
}
