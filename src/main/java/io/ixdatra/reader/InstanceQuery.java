/*
 * The instance finder of one heap dump: the objects of a set of classes (or of every class), live
 * only unless unreachable ones are asked for, passed through the field filters (string, numeric and
 * null ops on declared fields, String content, the @shallow/@retained pseudo-fields and two-segment
 * ref.tail paths), ranked by retained or shallow size or sampled at random, each with its fields
 * rendered and redacted as a HeapSnapshot.
 */
package io.ixdatra.reader;

import com.google.re2j.Pattern;
import io.ixdatra.core.SensitiveDataRedactor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/** Finds, filters, ranks and renders instances over a {@link HeapGraph}. */
public final class InstanceQuery {
    private InstanceQuery() {}

    private static final Set<String> STRING_OPS = Set.of("eq", "neq", "contains", "startsWith", "endsWith", "matches");
    private static final Set<String> NUMERIC_OPS = Set.of("eq", "neq", "gt", "gte", "lt", "lte");

    /**
     * One found object: its {@code <className> @ 0xHEX} label, its sizes and fields as a redacted
     * snapshot, the Type column label of each field, and the Value line of a well-known type or null.
     */
    public record Instance(String label, HeapSnapshot snapshot, List<String> fieldTypes, String value) {}

    /** The matching objects' count and the requested page of them. */
    public record Result(long matched, List<Instance> page) {}

    /** A compiled filter: whether the object at a dense index passes. */
    private interface Test {
        boolean pass(long dense);
    }

    /**
     * The instances of {@code classes} (null: every class), live only unless includeUnreachable,
     * passing every filter ({field, op, value} maps), sorted by "retained" or "shallow" (largest
     * first) or sampled with "random" (offset ignored). Malformed filters are refused.
     */
    public static Result find(final HeapGraph g, final List<Integer> classes, final boolean includeUnreachable,
            final List<?> filters, final String sortBy, final int offset, final int limit) {
        boolean[] wanted = null;
        if (classes != null) {
            wanted = new boolean[g.records.length];
            for (int c : classes) wanted[c] = true;
        }
        List<Test> tests = new ArrayList<>();
        for (Object f : filters) tests.add(compile(g, (Map<?, ?>) f));
        boolean random = "random".equals(sortBy), shallow = "shallow".equals(sortBy);
        long[] sample = new long[random ? limit : 0];
        PriorityQueue<long[]> top = new PriorityQueue<>(ObjectGraphQueries.BY_RETAINED.reversed());
        long matched = 0;
        for (long i = 1, n = g.addressIndex.size(); i < n; i++) {
            long c = g.typeIds.get(i);
            if (wanted != null && (c < 0 || !wanted[(int) c]) || !includeUnreachable && !g.isLive(i)) continue;
            if (!passes(tests, i)) continue;
            matched++;
            if (random) {
                // Reservoir sampling keeps a uniform sample of the matches.
                long slot = matched <= limit ? matched - 1 : ThreadLocalRandom.current().nextLong(matched);
                if (slot < limit) sample[(int) slot] = i;
            } else {
                long key = shallow ? g.shallowSize(i) : ObjectGraphQueries.retained(g, i);
                ObjectGraphQueries.keep(top, new long[] {key, i}, offset, limit);
            }
        }
        List<Instance> page = new ArrayList<>();
        if (random) {
            for (int r = 0; r < Math.min(matched, limit); r++) page.add(instance(g, sample[r]));
        } else {
            for (long[] r : ObjectGraphQueries.page(top, offset)) page.add(instance(g, r[1]));
        }
        return new Result(matched, page);
    }

    private static boolean passes(final List<Test> tests, final long dense) {
        for (Test t : tests) if (!t.pass(dense)) return false;
        return true;
    }

    /** An object's label, redacted fields with their type labels, and Value line, as get_object_detail renders them. */
    private static Instance instance(final HeapGraph g, final long dense) {
        long type = g.typeIds.get(dense);
        String cn = g.classNameAt(type);
        HeapRecord rec = type < 0 ? null : g.records[(int) type];
        byte kind = rec == null ? 0 : rec.getKind();
        List<HeapSnapshot.FieldValue> fields = new ArrayList<>();
        List<String> types = new ArrayList<>();
        long[] values = g.fieldValues(dense);
        for (int i = 0; i < values.length; i++) {
            ObjectGraphQueries.addField(g, fields, types, g.strings.stringAt(rec.fieldNames()[i]), rec.fieldTypes()[i],
                    values[i]);
        }
        HeapSnapshot snapshot = new HeapSnapshot(g.addressIndex.get(dense), cn, g.shallowSize(dense),
                ObjectGraphQueries.retained(g, dense), ObjectGraphQueries.arrayLength(g, dense, cn, kind), null, null,
                fields, List.of(), List.of());
        return new Instance(ObjectGraphQueries.label(g, dense), SensitiveDataRedactor.redactSnapshot(snapshot,
                g.addressSuffix()), types, ObjectGraphQueries.valueLine(g, dense, cn, kind));
    }

    /** Compiles one {field, op, value} filter; a malformed one is refused with the reason. */
    private static Test compile(final HeapGraph g, final Map<?, ?> f) {
        String field = f.get("field") == null ? null : f.get("field").toString();
        String op = f.get("op") == null ? null : f.get("op").toString();
        Object value = f.get("value");
        if (field == null || op == null) throw new IllegalArgumentException("each filter needs field and op: " + f);
        boolean nullOp = op.equals("isNull") || op.equals("notNull");
        if (!nullOp && !STRING_OPS.contains(op) && !NUMERIC_OPS.contains(op)) {
            throw new IllegalArgumentException("unknown filter op '" + op + "'; string ops: eq, neq, contains, "
                    + "startsWith, endsWith, matches; numeric ops: eq, neq, gt, gte, lt, lte; isNull, notNull");
        }
        if (!nullOp && value == null) throw new IllegalArgumentException("filter " + field + " " + op + " needs a value");
        if (field.startsWith("@")) {
            Num n = Num.of(field, op, value);
            return switch (field) {
                case "@shallow" -> d -> n.test(11, g.shallowSize(d));
                case "@retained" -> {
                    if (g.retainedSizes == null) {
                        throw new IllegalArgumentException("@retained needs retained sizes, not computed for this dump");
                    }
                    yield d -> n.test(11, g.retainedSizes.get(d));
                }
                case "@flattened" -> {
                    if (!g.valueFlattening()) {
                        throw new IllegalArgumentException("@flattened needs a dump whose value-flattening status is "
                                + "DETECTED_IMPLEMENTATION_HEURISTIC; " + g.key() + " is not one");
                    }
                    yield d -> n.test(11, HprofUtil.isSpecial(g.addressIndex.get(d)) ? 1 : 0);
                }
                default -> throw new IllegalArgumentException("unknown pseudo-field " + field
                        + "; known: @shallow, @retained, @flattened");
            };
        }
        int dot = field.indexOf('.');
        if (dot >= 0) return path(g, field, field.substring(0, dot), field.substring(dot + 1), Num.of(field, op, value));
        Pattern regex = op.equals("matches") ? regex(value.toString()) : null;
        // eq and neq compare numerically when the value is a number, else as text.
        Num num = NUMERIC_OPS.contains(op) && (!STRING_OPS.contains(op) || Num.parse(value) != null)
                ? Num.of(field, op, value) : null;
        return d -> {
            long type = g.typeIds.get(d);
            if (type < 0) return false;
            if (!nullOp && field.equals("value") && "java.lang.String".equals(g.classNameAt(type))) {
                return text(op, value, regex, g.stringOf(d));
            }
            HeapRecord rec = g.records[(int) type];
            int i = g.fieldIndex(rec, field);
            long[] v = i < 0 ? null : g.fieldValues(d);
            if (v == null || i >= v.length) return false;
            byte t = rec.fieldTypes()[i];
            if (nullOp) return op.equals("isNull") == (t == 2 && v[i] == 0);
            if (t == 2) return v[i] != 0 && text(op, value, regex, g.stringOf(g.addressIndex.indexOf(v[i])))
                    || v[i] == 0 && op.equals("neq");
            return num != null ? num.test(t, v[i]) : text(op, value, regex, ObjectGraphQueries.primitive(t, v[i]));
        };
    }

    /** A two-segment path: {@code ref.@length} or {@code ref.<int or long field>}, numeric ops only. */
    private static Test path(final HeapGraph g, final String field, final String ref, final String tail, final Num n) {
        if (ref.isEmpty() || tail.isEmpty() || tail.contains(".")) {
            throw new IllegalArgumentException("filter paths take two segments, <refField>.<tail>: " + field);
        }
        if (tail.startsWith("@") && !tail.equals("@length")) {
            throw new IllegalArgumentException("unknown path tail " + tail + " in " + field
                    + "; use @length or an int/long field name");
        }
        return d -> {
            long type = g.typeIds.get(d);
            int i = type < 0 ? -1 : g.fieldIndex(g.records[(int) type], ref);
            long[] v = i < 0 ? null : g.fieldValues(d);
            if (v == null || i >= v.length || g.records[(int) type].fieldTypes()[i] != 2 || v[i] == 0) return false;
            long target = g.addressIndex.indexOf(v[i]);
            long ttype = target <= 0 ? -1 : g.typeIds.get(target);
            if (ttype < 0) return false;
            String cn = g.classNameAt(ttype);
            if (tail.equals("@length")) {
                if (!cn.startsWith("[")) return false;
                boolean objects = cn.startsWith("[L") || cn.startsWith("[[");
                return n.test(11, g.sizes.get(target) / (objects ? g.identifierSize : ObjectFormatter.elementSize(cn)));
            }
            HeapRecord rec = g.records[(int) ttype];
            int j = g.fieldIndex(rec, tail);
            if (j < 0 || rec.fieldTypes()[j] != 10 && rec.fieldTypes()[j] != 11) return false;
            return n.test(11, g.fieldValues(target)[j]);
        };
    }

    /** A string op over a text (null for a null or non-String value). */
    private static boolean text(final String op, final Object value, final Pattern regex, final String s) {
        String v = value.toString();
        return switch (op) {
            case "eq" -> v.equals(s);
            case "neq" -> !Objects.equals(v, s);
            case "contains" -> s != null && s.contains(v);
            case "startsWith" -> s != null && s.startsWith(v);
            case "endsWith" -> s != null && s.endsWith(v);
            case "matches" -> s != null && regex.matches(s);
            default -> false;
        };
    }

    private static Pattern regex(final String regex) {
        try {
            return Pattern.compile(regex);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not a valid RE2 regex: " + regex + " (" + e.getMessage() + ")");
        }
    }

    /** A numeric comparison against an operand, exact for integral operands and values. */
    private record Num(String op, double dv, Long lv) {
        static Num of(final String field, final String op, final Object value) {
            if (!NUMERIC_OPS.contains(op)) {
                throw new IllegalArgumentException(field + " takes numeric ops only (eq, neq, gt, gte, lt, lte), not "
                        + op);
            }
            Double d = parse(value);
            if (d == null) {
                throw new IllegalArgumentException("filter " + field + " " + op + " needs a number, got " + value);
            }
            boolean integral = value instanceof Boolean
                    || value instanceof Number n && !(n instanceof Double || n instanceof Float)
                    || value instanceof String s && s.trim().matches("-?\\d+");
            return new Num(op, d, integral ? Long.valueOf(value instanceof Boolean b ? (b ? 1 : 0)
                    : Long.parseLong(value.toString().trim())) : null);
        }

        /** A JSON number, true/false (1/0) or numeric text as a double; null when it is none. */
        static Double parse(final Object value) {
            if (value instanceof Number n) return n.doubleValue();
            if (value instanceof Boolean b) return b ? 1.0 : 0.0;
            String s = value == null ? "" : value.toString().trim();
            if (s.equals("true") || s.equals("false")) return s.equals("true") ? 1.0 : 0.0;
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** Compares a value of basic type {@code t} (floats as bits) with the operand. */
        boolean test(final int t, final long bits) {
            int cmp = t == 6 ? Double.compare(Float.intBitsToFloat((int) bits), dv)
                    : t == 7 ? Double.compare(Double.longBitsToDouble(bits), dv)
                    : lv != null ? Long.compare(bits, lv) : Double.compare(bits, dv);
            return switch (op) {
                case "eq" -> cmp == 0;
                case "neq" -> cmp != 0;
                case "gt" -> cmp > 0;
                case "gte" -> cmp >= 0;
                case "lt" -> cmp < 0;
                default -> cmp <= 0;
            };
        }
    }
}
