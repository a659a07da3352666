/*
 * Maps string object addresses to their text in two phases. add collects address, offset and
 * length triples in growable columns. load sorts them by address, keeps one entry per address, and
 * builds a sorted lookup with parallel offset and length arrays, so a lookup position is also an
 * index into those arrays and into the string cache. After load, stringAt reads each string on
 * first use through the supplier and caches it, and addExtra appends strings beyond the loaded
 * indices.
 */
package io.ixdatra.reader;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Compact String lookup: parallel primitive arrays sorted by address,
 * with string bytes read from the heap source on demand and cached.
 */
public final class StringTable implements Closeable {

    // Sorted unique addresses.
    private SortedLongArray lookup;
    private LongWordArray valueOffsets; // offset of the string bytes
    private IntTable lengths;           // byte length

    // Cached Strings, resolved on demand from the heap source.
    private String[] strings;
    // Strings added after load.
    // Indices >= strings.length map to extraStrings[index - strings.length].
    private final List<String> extraStrings = new ArrayList<>();

    /**
     * Set by load to return the load source, and replaceable through setSupplier. Every value it
     * returns is released after use, so each get must yield something that may be released.
     */
    private Supplier<HeapBytes> sourceSupplier;

    // Temporary column arrays, freed after load().
    private SegmentedLongArray addresses;
    private SegmentedLongArray offsets;
    /**
     * Holds the byteLength values from add, which readString later uses as the number of bytes to
     * read.
     */
    private IntList byteLengths;

    public StringTable() {
        addresses = new SegmentedLongArray();
        offsets = new SegmentedLongArray();
        byteLengths = new IntList();
    }

    /**
     * Duplicate addresses are accepted here and collapsed in load.
     */
    public void add(long stringHashTableAddress, long valueDataOffset, int byteLength) {
        addresses.append(stringHashTableAddress);
        offsets.append(valueDataOffset);
        byteLengths.add(byteLength);
    }

    private static void noOp() {
    }

    public void load(HeapBytes source, long[] preResolveStringAddresses) {
        int n = (int) addresses.size();
        long[] tmpAddr = new long[n];
        long[] tmpVo = new long[n];
        int[] tmpLen = new int[n];

        for (int i = 0; i < n; i++) {
            tmpAddr[i] = addresses.get(i);
            tmpVo[i] = offsets.get(i);
            tmpLen[i] = byteLengths.get(i);
        }

        // Dropped once copied so the columns can be reclaimed; any add after this point throws
        // NullPointerException.
        this.addresses = null;
        this.offsets = null;
        this.byteLengths = null;

        // Sorts by address, carrying each offset and length along with its address. Example:
        // addresses 30, 10, 30, 20 become 10, 20, 30, 30.
        quickSort(tmpAddr, tmpVo, tmpLen, 0, n - 1);

        SegmentedLongArray uniqAddr = new SegmentedLongArray();
        // For the example this keeps 10, 20, 30. Of the two entries at 30, only the one that
        // sorted first survives, and because the sort is not stable that need not be the one added
        // first.
        long prev = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            if (tmpAddr[i] != prev) {
                uniqAddr.append(tmpAddr[i]);
                prev = tmpAddr[i];
            }
        }

        lookup = uniqAddr.toSorted();

        int count = (int) lookup.size();
        valueOffsets = LongWordArray.create(count);
        lengths = IntTable.create(count);

        // Repeats the same unique pass, so slot idx here matches position idx in lookup: 10 goes
        // to 0, 20 to 1 and 30 to 2.
        int idx = -1;
        prev = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            if (tmpAddr[i] != prev) {
                idx++;
                valueOffsets.set(idx, tmpVo[i]);
                lengths.set(idx, tmpLen[i]);
                prev = tmpAddr[i];
            }
        }

        strings = new String[count];
        sourceSupplier = () -> source;

        // Pre-resolve string values eagerly.
        if (preResolveStringAddresses != null) {
            resolveAll(preResolveStringAddresses);
        }
    }

    public void setSupplier(Supplier<HeapBytes> supplier) {
        this.sourceSupplier = supplier;
    }

    public int indexOf(long hashTableAddress) {
        // Returns -1 before load, after close, for address 0, and for any address never added.
        if (lookup == null || hashTableAddress == 0L) return -1;
        long idx = lookup.indexOf(hashTableAddress);
        return idx >= 0 ? (int) idx : -1;
    }

    public String stringAt(int index) {
        if (index < 0 || strings == null) return null;
        // Indices >= strings.length are extra strings added after load.
        if (index >= strings.length) {
            int extraIdx = index - strings.length;
            return extraIdx < extraStrings.size() ? extraStrings.get(extraIdx) : null;
        }
        String val = strings[index];
        if (val != null) return val;
        // On a cache miss, takes a fresh source and releases it in finally, even if the read
        // fails.
        HeapBytes src = sourceSupplier.get();
        try {
            return readString(index, src);
        } finally {
            src.release();
        }
    }

    /**
     * Reads the stored number of bytes at the stored offset and decodes them as UTF-8 into the
     * cache; index must be below strings.length.
     */
    private String readString(int index, HeapBytes src) {
        long vo = valueOffsets.get(index);
        int len = (int) lengths.get(index);
        byte[] buf = new byte[len];
        src.copyTo(vo, buf, 0, len);
        String s = new String(buf, StandardCharsets.UTF_8);
        strings[index] = s;
        return s;
    }

    /**
     * Add a string that is not in the heap dump and return its index.
     */
    int addExtra(String value) {
        // Example: with 100 loaded strings, the first extra gets index 100 and the second gets
        // 101, which stringAt maps to extraStrings[1]. Requires load first.
        int index = strings.length + extraStrings.size();
        extraStrings.add(value);
        return index;
    }

    /**
     * Extra strings have no address, so this lookup never finds them; an unknown address gives
     * null.
     */
    public String getByAddress(long address) {
        return stringAt(indexOf(address));
    }

    public int size() {
        // Counts only the loaded unique addresses, not extras.
        return strings == null ? -1 : strings.length;
    }

    private void resolveAll(long[] stringAddresses) {
        if (stringAddresses == null || stringAddresses.length == 0 || strings == null)
            return;

        // Convert addresses to indices and collect
        int[] indices = new int[stringAddresses.length];
        int cnt = 0;
        for (long addr : stringAddresses) {
            int idx = indexOf(addr);
            if (idx >= 0) indices[cnt++] = idx;
        }
        if (cnt == 0) return;

        // Sort by value offset
        long[] tmpVo = new long[cnt];
        for (int i = 0; i < cnt; i++) {
            tmpVo[i] = valueOffsets.get(indices[i]);
        }
        // Orders the indices by value offset so the batch reads the source in ascending offset
        // order; arr2 is null because nothing else has to move.
        quickSort(tmpVo, null, indices, 0, cnt - 1);

        HeapBytes src = sourceSupplier.get();
        try {
            for (int i = 0; i < cnt; i++) {
                int idx = indices[i];
                // Entries already cached, including repeats of the same address, are not read
                // again.
                if (strings[idx] == null) {
                    readString(idx, src);
                }
            }
        } finally {
            src.release();
        }
    }

    /**
     * Sorts arr1 ascending and applies each swap to arr3 and, when present, arr2, keeping rows
     * aligned. Ranges under 16 use insertion sort. Larger ranges take a median-of-three pivot,
     * recurse on the left part and loop on the right.
     */
    private static void quickSort(long[] arr1, long[] arr2, int[] arr3, int lo, int hi) {
        while (hi > lo) {
            if (hi - lo < 16) {
                insertionSort(arr1, arr2, arr3, lo, hi);
                return;
            }
            int mid = lo + (hi - lo) / 2;
            if (arr1[lo] > arr1[mid]) swap(arr1, arr2, arr3, lo, mid);
            if (arr1[lo] > arr1[hi]) swap(arr1, arr2, arr3, lo, hi);
            if (arr1[mid] > arr1[hi]) swap(arr1, arr2, arr3, mid, hi);

            long pivot = arr1[mid];
            int i = lo, j = hi;
            while (i <= j) {
                while (arr1[i] < pivot) i++;
                while (arr1[j] > pivot) j--;
                if (i <= j) {
                    swap(arr1, arr2, arr3, i++, j--);
                }
            }
            quickSort(arr1, arr2, arr3, lo, j);
            lo = i;
        }
    }

    private static void insertionSort(long[] arr1, long[] arr2, int[] arr3, int lo, int hi) {
        for (int i = lo + 1; i <= hi; i++) {
            long v1 = arr1[i];
            long v2 = arr2 != null ? arr2[i] : 0;
            int v3 = arr3[i];
            int j = i - 1;
            while (j >= lo && arr1[j] > v1) {
                arr1[j + 1] = arr1[j];
                if (arr2 != null) arr2[j + 1] = arr2[j];
                arr3[j + 1] = arr3[j];
                j--;
            }
            arr1[j + 1] = v1;
            if (arr2 != null) arr2[j + 1] = v2;
            arr3[j + 1] = v3;
        }
    }

    private static void swap(long[] arr1, long[] arr2, int[] arr3, int i, int j) {
        long t1 = arr1[i];
        arr1[i] = arr1[j];
        arr1[j] = t1;
        if (arr2 != null) {
            long t2 = arr2[i];
            arr2[i] = arr2[j];
            arr2[j] = t2;
        }
        int t3 = arr3[i];
        arr3[i] = arr3[j];
        arr3[j] = t3;
    }

    @Override
    public void close() {
        // Each field is nulled after closing, so a second close does nothing. Afterwards indexOf
        // returns -1 and stringAt returns null for every index, extras included.
        if (lookup != null) {
            lookup.close();
            lookup = null;
        }
        if (valueOffsets != null) {
            valueOffsets.close();
            valueOffsets = null;
        }
        if (lengths != null) {
            lengths.close();
            lengths = null;
        }
        strings = null;
    }
}
