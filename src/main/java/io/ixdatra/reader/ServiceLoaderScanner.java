/*
 * Builds a report of every ServiceLoader instance in the heap. For each instance it reads the
 * service name and the class loader reference, and builds a provider list sorted by name, then it
 * orders the loaders by address. Provider types come from the loadedProviders array, where each
 * entry's type field points at a class, and they are matched against instantiated provider objects
 * grouped by type id. Both lists in the report are unmodifiable copies.
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects {@code java.util.ServiceLoader} instances and their loaded
 * provider types from the heap.
 */
final class ServiceLoaderScanner {
    private ServiceLoaderScanner() {
    }

    static ServiceLoaderReport loadServiceLoaders(HeapGraph graph) {
        List<Long> loaderIdxs = graph.instancesOf("java/util/ServiceLoader");
        // With no ServiceLoader class in the heap, an empty report is returned, not null.
        if (loaderIdxs.isEmpty()) {
            return new ServiceLoaderReport(List.of());
        }
        List<ServiceLoaderInfo> loaders = new ArrayList<>();
        for (long loaderIdx : loaderIdxs) {
            int typeId = (int) graph.typeIds.get(loaderIdx);
            HeapRecord record = graph.records[typeId];
            long[] fields = graph.fieldValues(loaderIdx);

            // The name is taken first as the string referenced by the service field, then from a
            // serviceName field, and finally defaults to (unknown).
            String serviceName = readStringField(graph, record, fields, "service");
            if (serviceName == null) {
                serviceName = readStringField(graph, record, fields, "serviceName");
            }
            if (serviceName == null) serviceName = "(unknown)";

            // The class loader is kept as the raw field reference and is not resolved to an index.
            long classLoader = RecordFieldReader.readRef(graph, record, fields, "loader");
            List<ProviderCount> providers = collectProviders(graph, record, fields);
            loaders.add(new ServiceLoaderInfo(graph.addressIndex.get(loaderIdx),
                    serviceName, classLoader, providers));
        }
        // Sorting by heap address gives a fixed report order whatever the iteration order of the
        // resolved set.
        loaders.sort(Comparator.comparing(ServiceLoaderInfo::address));
        return new ServiceLoaderReport(List.copyOf(loaders));
    }

    private static List<ProviderCount> collectProviders(HeapGraph graph, HeapRecord record, long[] fields) {
        // instantiatedProviders: provider objects keyed by their type id
        Map<Integer, Long> instantiated = new HashMap<>();
        long instRef = RecordFieldReader.readRef(graph, record, fields, "instantiatedProviders");
        if (instRef != 0L) {
            for (long providerObj : graph.elementRefs(instRef)) {
                long resolved = graph.addressIndex.indexOf(providerObj);
                if (resolved >= 0) {
                    // Only the first provider object seen for each type id is kept; later objects
                    // of the same type are ignored.
                    instantiated.putIfAbsent((int) graph.typeIds.get(resolved), providerObj);
                }
            }
        }

        // loadedProviders: each entry's "type" field names the provider class
        List<ProviderCount> result = new ArrayList<>();
        long[] loadedArr = graph.elementRefs(RecordFieldReader.readRef(graph, record, fields, "loadedProviders"));
        for (long providerRef : loadedArr) {
            long providerIdx = graph.addressIndex.indexOf(providerRef);
            if (providerIdx < 0) continue;
            int pTypeId = (int) graph.typeIds.get(providerIdx);
            HeapRecord pRec = graph.records[pTypeId];
            long[] pFields = graph.fieldValues(providerIdx);

            long typeAddr = RecordFieldReader.readRef(graph, pRec, pFields, "type");
            if (typeAddr == 0) continue;
            // classRefs.indexOf maps the class reference to a class index. An unknown class is shown as 0x
            // followed by its hex reference.
            int classIdx = (int) graph.classRefs.indexOf(typeAddr);
            String typeName = classIdx >= 0 ? graph.classNameAt(classIdx) : "0x" + Long.toHexString(typeAddr);

            // Removing the match means each instantiated object pairs with at most one loaded
            // entry. The stored value is that object's reference, or 0 when none matched.
            Long providerObj = classIdx >= 0 ? instantiated.remove(classIdx) : null;
            long instanceAddress = providerObj != null ? providerObj : 0;
            result.add(new ProviderCount(typeName, instanceAddress));
        }
        // With no loadedProviders entries, report the instantiated provider types instead.
        if (loadedArr.length == 0) {
            // Leftovers are added only in this case, so instantiated types with no loaded entry
            // are dropped whenever loadedProviders has entries.
            for (Map.Entry<Integer, Long> leftover : instantiated.entrySet()) {
                result.add(new ProviderCount(graph.classNameAt(leftover.getKey()), leftover.getValue()));
            }
        }
        result.sort(Comparator.comparing(ProviderCount::name));
        return List.copyOf(result);
    }

    private static String readStringField(HeapGraph graph, HeapRecord record, long[] fields, String fieldName) {
        return RecordFieldReader.readString(graph, record, fields, fieldName);
    }
}
