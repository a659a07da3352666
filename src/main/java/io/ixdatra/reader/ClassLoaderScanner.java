/*
 * Builds a class-loader report from a parsed heap graph. scan first gathers the type ids found
 * under the ClassLoader class name and notes which of them has a ucp field. It then counts, per
 * type, the loader reached through the first tag-64 edge of that type's class object. Finally it
 * walks every object in the address index, keeping those whose type is among those ids, and reads
 * their name, parent and class path. The other helpers follow chains of reference fields through
 * the address index and return empty or null as soon as one link is missing.
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Extracts per-classloader info from a {@link HeapGraph} by walking
 * {@code java.lang.ClassLoader} instances and reading their fields
 * by name via the class definitions present in the dump.
 *
 * <p>Fields read (each independently; a missing one is skipped):
 * <ul>
 *   <li><b>name</b> — {@code java.lang.String}; {@code null} if absent</li>
 *   <li><b>parent</b> — {@code ClassLoader}; may be null</li>
 *   <li><b>ucp</b> — its {@code path} list is read into a list of the
 *       URLs' {@code file} strings; empty if absent.</li>
 * </ul>
 *
 * @see ClassLoaderReport
 */
final class ClassLoaderScanner {

    private ClassLoaderScanner() {
    }

    static ClassLoaderReport scan(HeapGraph g) {
        // Build type id → has-ucp lookups, then iterate ClassLoader objects.
        var loaderTypeIds = new HashSet<>(g.classIdsByName("java/lang/ClassLoader"));
        // Computing hasUcp once per type lets the per-object loop below skip the field-name lookup
        // for each loader instance.
        var hasUcp = new HashMap<Integer, Boolean>();
        for (var typeId : loaderTypeIds) {
            HeapRecord cls = g.records[typeId];
            hasUcp.put(typeId, g.fieldIndex(cls, "ucp") >= 0);
        }

        // For each type, take the first tag-64 edge of its class object
        // and count one for the loader at that edge's target.
        var definedClassesByLoader = new HashMap<Long, Integer>();
        // Without a reference index these counts stay empty, and every loader then reports zero
        // defined classes.
        if (g.forward != null) {
            for (int i = 0; i < g.records.length; i++) {
                if (g.records[i] == null) continue;
                long loaderSlot = definingLoader(g, i);
                if (loaderSlot > 0) definedClassesByLoader.merge(g.addressIndex.get(loaderSlot), 1, Integer::sum);
            }
        }

        var list = new ArrayList<ClassLoaderInfo>();
        long n = g.addressIndex.size();
        // Visits every object slot (slot 0 is the graph's sentinel), so the cost grows with the
        // whole heap, not just with the number of loaders.
        for (long obj = 1; obj < n; obj++) {
            int ti = (int) g.typeIds.get(obj);
            if (!loaderTypeIds.contains(ti)) continue;

            HeapRecord rec = g.records[ti];
            // The field values come back positioned by fieldIndex, and a zero entry means a null
            // reference.
            long[] fields = g.fieldValues(obj);

            String name = null;
            int nIdx;
            // The index is range-checked against the actual value array. A null or unresolvable
            // name reference leaves name null.
            if ((nIdx = g.fieldIndex(rec, "name")) >= 0 && nIdx < fields.length
                    && fields[nIdx] != 0L) {
                long slot = g.addressIndex.indexOf(fields[nIdx]);
                if (slot >= 0) name = g.stringOf(slot);
            }

            long parentAddr = 0L;
            int pIdx;
            // parentAddr stays 0 when the field is absent, the same value a null parent is stored
            // as.
            if ((pIdx = g.fieldIndex(rec, "parent")) >= 0 && pIdx < fields.length)
                parentAddr = fields[pIdx];

            // Only types flagged with a ucp field are followed; all others get an immutable empty
            // class path.
            var classPath = hasUcp.getOrDefault(ti, false)
                    ? readClassPath(g, rec, fields)
                    : List.<String>of();

            // Retained sizes may not have been computed yet; 0 is reported in that case.
            long retained = g.retainedSizes != null ? g.retainedSizes.get(obj) : 0L;
            long addr = g.addressIndex.get(obj);
            // classObjAddr comes from the loader's type index, so every loader of the same type
            // shares it.
            long classObjAddr = g.classRefs.get(ti);
            // Keyed by address, matching the keys written in the counting loop above; a loader
            // with no counted type gets 0.
            int definedClasses = definedClassesByLoader.getOrDefault(addr, 0);

            list.add(new ClassLoaderInfo(addr, TypeNameFormatter.nameOfObject(g, obj), classObjAddr, name,
                    parentAddr, classPath, retained, definedClasses));
        }
        return new ClassLoaderReport(List.copyOf(list));
    }

    /**
     * Dense index of the loader that defined a class, 0 for the bootstrap loader or without a
     * reference index: the target of the first tag-64 edge of its class object.
     */
    static long definingLoader(final HeapGraph g, final int classIndex) {
        // classRefs maps a type index to its class object's address. Types whose class object is
        // not in the address index count as the bootstrap loader's.
        long cls = g.addressIndex.indexOf(g.classRefs.get(classIndex));
        if (cls <= 0 || g.forward == null) return 0;
        // The offsets table bounds each slot's edges: slot s owns targets a up to but excluding b.
        // For example, offsets 10 and 14 give four edges, k = 10 through 13.
        for (long k = g.forward.offsets().get(cls), end = g.forward.offsets().get(cls + 1); k < end; k++) {
            long target = g.forward.targets().get(k);
            if (GraphBuilder.tagOf(target) == 64) return GraphBuilder.payloadOf(target);
        }
        return 0;
    }

    /**
     * Reads a URLClassPath's {@code path} ArrayList and returns each
     * URL's {@code file} string. Defensive on every step — bails with
     * an empty list if any field is missing or null.
     */
    private static List<String> readClassPath(HeapGraph g, HeapRecord cls, long[] fields) {
        int uIdx;
        if ((uIdx = g.fieldIndex(cls, "ucp")) < 0 || uIdx >= fields.length
                || fields[uIdx] == 0L) return List.of();
        long ucpSlot;
        if ((ucpSlot = g.addressIndex.indexOf(fields[uIdx])) < 0) return List.of();
        // Field indexes come from the ucp object's own type, because its layout differs from the
        // loader's.
        HeapRecord ucpCls = g.records[(int) g.typeIds.get(ucpSlot)];
        long[] ucpFields = g.fieldValues(ucpSlot);

        int pIdx;
        if ((pIdx = g.fieldIndex(ucpCls, "path")) < 0 || pIdx >= ucpFields.length
                || ucpFields[pIdx] == 0L) return List.of();
        long pathSlot;
        if ((pathSlot = g.addressIndex.indexOf(ucpFields[pIdx])) < 0) return List.of();
        HeapRecord pathCls = g.records[(int) g.typeIds.get(pathSlot)];
        long[] pathFields = g.fieldValues(pathSlot);

        // ArrayList internal state — elementData + size
        int edIdx = g.fieldIndex(pathCls, "elementData");
        int sizeIdx = g.fieldIndex(pathCls, "size");
        if (edIdx < 0 || edIdx >= pathFields.length || pathFields[edIdx] == 0L) return List.of();
        // When the size field is absent, MAX_VALUE leaves the backing array's length as the only
        // bound, so every slot is scanned.
        int size = (sizeIdx >= 0 && sizeIdx < pathFields.length)
                ? (int) pathFields[sizeIdx] : Integer.MAX_VALUE;

        long edSlot;
        if ((edSlot = g.addressIndex.indexOf(pathFields[edIdx])) < 0) return List.of();
        long[] elements = g.arrayElements(edSlot);

        var out = new ArrayList<String>();
        // For example, size 3 with an elementData array of length 10 reads only slots 0 to 2 and
        // ignores the unused tail.
        var limit = Math.min(size, elements.length);
        for (var i = 0; i < limit; i++) {
            long urlAddr = elements[i];
            long urlSlot;
            // Null entries and URLs whose address is not in the index are skipped rather than
            // ending the scan.
            if (urlAddr == 0L || (urlSlot = g.addressIndex.indexOf(urlAddr)) < 0) continue;
            String file;
            // Empty or absent file strings are dropped, so the result can be shorter than size.
            if ((file = g.stringField(urlSlot, "file")) != null && !file.isEmpty()) out.add(file);
        }
        return out;
    }

    /**
     * Reads the version of the object's {@code descriptor}: its
     * {@code rawVersionString}, else the {@code version} string of its
     * {@code version} object. Returns {@code null} if none is found.
     */
    static String readModuleVersion(HeapGraph g, HeapRecord cls, long[] fields) {
        // cls must be the type of the object whose values are in fields, since the index is
        // resolved against it.
        int descIdx = g.fieldIndex(cls, "descriptor");
        if (descIdx < 0 || descIdx >= fields.length || fields[descIdx] == 0L) return null;
        long descSlot = g.addressIndex.indexOf(fields[descIdx]);
        if (descSlot < 0) return null;
        // rawVersionString is a String field on the descriptor.
        String raw = g.stringField(descSlot, "rawVersionString");
        // Any non-null raw string is returned, including an empty one, without consulting the
        // version object.
        if (raw != null) return raw;
        // Fall back to the descriptor's version object and read its version string.
        HeapRecord descCls = g.records[(int) g.typeIds.get(descSlot)];
        long[] descFields = g.fieldValues(descSlot);
        int verIdx = g.fieldIndex(descCls, "version");
        if (verIdx < 0 || verIdx >= descFields.length || descFields[verIdx] == 0L) return null;
        long verSlot = g.addressIndex.indexOf(descFields[verIdx]);
        if (verSlot < 0) return null;
        return g.stringField(verSlot, "version");
    }

    /**
     * Reads the {@code provides} entries of the object's {@code descriptor}:
     * each entry's {@code service} name and its {@code providers} strings,
     * sorted by service name.
     *
     * <p>Returns an empty list if any step of the chain is missing.
     */
    static List<ServiceBinding> readServices(HeapGraph g, HeapRecord cls, long[] fields) {
        // readRef returns 0 both for a missing field and for a null reference, so both cases end
        // here.
        var desc = RecordFieldReader.readRef(g, cls, fields, "descriptor");
        if (desc == 0L) return List.of();
        long descSlot;
        if ((descSlot = g.addressIndex.indexOf(desc)) < 0) return List.of();
        HeapRecord descCls = g.records[(int) g.typeIds.get(descSlot)];
        long[] dFields = g.fieldValues(descSlot);
        var provides = RecordFieldReader.readRef(g, descCls, dFields, "provides");
        if (provides == 0L) return List.of();
        // An empty provides array returns the immutable empty list, not a fresh one.
        long[] provElements = g.elementRefs(provides);
        if (provElements.length == 0) return List.of();
        var result = new ArrayList<ServiceBinding>();
        for (long ei : provElements) {
            long entryIdx;
            // Entries that cannot be resolved, or whose service name cannot be read, are skipped,
            // leaving the remaining bindings intact.
            if ((entryIdx = g.addressIndex.indexOf(ei)) < 0) continue;
            HeapRecord serviceCls = g.records[(int) g.typeIds.get(entryIdx)];
            long[] sFields = g.fieldValues(entryIdx);
            String ifaceName;
            if ((ifaceName = RecordFieldReader.readString(g, serviceCls, sFields, "service")) == null) continue;
            long providersRef = RecordFieldReader.readRef(g, serviceCls, sFields, "providers");
            var impls = new ArrayList<String>();
            if (providersRef != 0L) {
                for (long pe : g.elementRefs(providersRef)) {
                    long providerIdx;
                    if ((providerIdx = g.addressIndex.indexOf(pe)) < 0) continue;
                    String implName;
                    // Provider entries that do not resolve to a readable string are left out of
                    // impls.
                    if ((implName = g.stringOf(providerIdx)) != null) impls.add(implName);
                }
            }
            // Each binding gets an immutable copy of its provider names.
            result.add(new ServiceBinding(ifaceName, List.copyOf(impls)));
        }
        // Sorting by service name gives an order independent of the array's order. Entries with no
        // service were skipped, so the comparator never sees null, and List.sort is stable,
        // keeping equal names in array order.
        result.sort(Comparator.comparing(ServiceBinding::service));
        return List.copyOf(result);
    }
}
