/*
 * Finds java.lang.String objects of equal content backed by separate arrays: deduplication
 * candidates. A first pass keys every String by its coder, array length and the hash of its
 * array's bytes; a second pass groups only the Strings whose key repeats by their exact content,
 * so only duplicated content is ever held in memory. The content itself never leaves this class.
 */
package io.ixdatra.reader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Groups of equal Strings with more than one backing array, and the bytes their extra copies take. */
public final class DuplicateStrings {
    private DuplicateStrings() {}

    /**
     * Equal Strings: the label of one of them, how many String objects and distinct backing arrays
     * hold the content, its length in chars, the arrays' total shallow size, the bytes of all
     * arrays but one (wasted), and the String.hash field (0 when no member's hashCode() ran).
     */
    public record Group(String example, int instances, int arrays, int length, long bytes, long wasted, int hash) {}

    /** The groups of a dump, most wasted bytes first; unreachable Strings only when asked. */
    public static List<Group> groups(final HeapGraph g, final boolean includeUnreachable) {
        long cls = g.findClassId("java.lang.String");
        if (cls < 0) return List.of();
        HeapRecord rec = g.records[(int) cls];
        int value = g.fieldIndex(rec, "value"), coder = g.fieldIndex(rec, "coder"), hash = g.fieldIndex(rec, "hash");
        // Pass 1: a key per String; a key seen twice marks candidates.
        long[] strings = new long[1024], keys = new long[1024];
        int count = 0;
        for (long d = 1, n = g.addressIndex.size(); d < n; d++) {
            if (g.typeIds.get(d) != cls || !(includeUnreachable || g.isLive(d))) continue;
            long[] fields = g.fieldValues(d);
            byte[] bytes = fields.length <= value || value < 0 ? null : g.readBytes(g.addressIndex.indexOf(fields[value]));
            if (bytes == null) continue;
            if (count == strings.length) {
                strings = Arrays.copyOf(strings, count * 2);
                keys = Arrays.copyOf(keys, count * 2);
            }
            strings[count] = d;
            keys[count++] = (long) Arrays.hashCode(bytes) << 32 | (long) bytes.length << 1 | (coder >= 0 && fields[coder] != 0 ? 1 : 0);
        }
        long[] sorted = Arrays.copyOf(keys, count);
        Arrays.sort(sorted);
        // Pass 2: the candidates grouped by exact content.
        Map<Content, Builder> byContent = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int at = Arrays.binarySearch(sorted, keys[i]);
            if (!(at > 0 && sorted[at - 1] == keys[i] || at < count - 1 && sorted[at + 1] == keys[i])) continue;
            long[] fields = g.fieldValues(strings[i]);
            long array = g.addressIndex.indexOf(fields[value]);
            boolean utf16 = coder >= 0 && fields[coder] != 0 || "[C".equals(g.classNameAt(g.typeIds.get(array)));
            byte[] bytes = g.readBytes(array);
            Content content = new Content(utf16, ByteBuffer.wrap(bytes));
            Builder b = byContent.get(content);
            if (b == null) {
                b = new Builder(strings[i], utf16 ? bytes.length / 2 : bytes.length, g.shallowSize(array));
                byContent.put(content, b);
            }
            b.instances++;
            b.arrays.add(array);
            if (hash >= 0 && fields[hash] != 0) b.hash = (int) fields[hash];
        }
        List<Group> groups = new ArrayList<>();
        for (Builder b : byContent.values()) {
            int arrays = b.arrays.size();
            if (arrays > 1) {
                groups.add(new Group(g.objectLabel(g.addressIndex.get(b.example)), b.instances, arrays,
                        b.length, arrays * b.arraySize, (arrays - 1) * b.arraySize, b.hash));
            }
        }
        groups.sort(Comparator.comparingLong(Group::wasted).reversed().thenComparing(Group::example));
        return groups;
    }

    /** Content key: the bytes of the backing array and whether they are UTF-16. */
    private record Content(boolean utf16, ByteBuffer bytes) {}

    /** A group being gathered. */
    private static final class Builder {
        final long example;
        final int length;
        final long arraySize;
        final Set<Long> arrays = new HashSet<>();
        int instances, hash;

        Builder(final long example, final int length, final long arraySize) {
            this.example = example;
            this.length = length;
            this.arraySize = arraySize;
        }
    }
}
