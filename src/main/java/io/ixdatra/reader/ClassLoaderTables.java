/*
 * The rows of the heap-dump class-loader tools: class loaders (and the count of loaders that
 * defined a class, which the load summary shows), JPMS modules, ServiceLoader instances and the
 * classes defined by more than one loader. Each rows method reads one dump through the scanners
 * of this package and gives public records with ready object labels, so the handlers render and
 * page them and a diff can line the rows of several dumps up.
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Class loaders, modules, service loaders and duplicate classes of a dump, as table rows. */
public final class ClassLoaderTables {
    private ClassLoaderTables() {}

    /**
     * A class loader: its label, class name (dotted), name field (null if unnamed), parent label
     * (null for the bootstrap loader), the number of classes it defined, its retained size and
     * the URL files of its class path.
     */
    public record LoaderRow(String loader, String className, String name, String parent, int definedClasses,
            long retainedSize, List<String> classPath) {}

    /**
     * A java.lang.Module: its label, name (null if unnamed), version, main class, the label of
     * its defining loader (null for the bootstrap loader) and its provides directives, each as
     * "service -> impl, impl".
     */
    public record ModuleRow(String module, String name, String version, String mainClass, String loader,
            List<String> provides) {}

    /**
     * A java.util.ServiceLoader: the service name, its label, the label of its loader (null when
     * it holds none) and its providers, sorted by class name.
     */
    public record ServiceLoaderRow(String service, String serviceLoader, String loader, List<Provider> providers) {}

    /** A provider class and the label of the instance the loader made, null when only discovered. */
    public record Provider(String className, String instance) {}

    /** A class name defined by several loaders, with the totals of all its definitions' instances. */
    public record DuplicateClassRow(String className, int definitions, long instances, long shallowSize,
            long retainedSize) {}

    /** The JDK's builtin loader classes, which excludeJdk leaves out. */
    public static final Set<String> JDK_LOADERS = Set.of("jdk.internal.loader.ClassLoaders$AppClassLoader",
            "jdk.internal.loader.ClassLoaders$PlatformClassLoader", "jdk.internal.loader.ClassLoaders$BootClassLoader",
            "jdk.internal.loader.BuiltinClassLoader", "sun.misc.Launcher$AppClassLoader",
            "sun.misc.Launcher$ExtClassLoader");

    /**
     * The number of class loaders that defined at least one class, the bootstrap loader (which is
     * no object) included: the "Class loaders" count of the heap_dump__read summary.
     */
    public static int definingLoaderCount(final HeapGraph g) {
        Set<Long> loaders = new HashSet<>();
        for (int c = 0; c < g.records.length; c++) {
            if (g.records[c] != null) loaders.add(ClassLoaderScanner.definingLoader(g, c));
        }
        return loaders.size();
    }

    /** The class loaders, largest retained size first, then most classes defined. */
    public static List<LoaderRow> classLoaders(final HeapGraph g) {
        List<ClassLoaderInfo> infos = new ArrayList<>(ClassLoaderScanner.scan(g).loaders());
        infos.sort(Comparator.comparingLong(ClassLoaderInfo::retainedSize).reversed()
                .thenComparing(Comparator.comparingInt(ClassLoaderInfo::definedClasses).reversed())
                .thenComparingLong(ClassLoaderInfo::address));
        List<LoaderRow> rows = new ArrayList<>();
        for (ClassLoaderInfo l : infos) {
            rows.add(new LoaderRow(g.objectLabel(l.address()), l.className(), l.name(),
                    l.parentAddress() == 0 ? null : g.objectLabel(l.parentAddress()), l.definedClasses(), l.retainedSize(),
                    l.classPath()));
        }
        return rows;
    }

    /** The java.lang.Module instances, named ones by name first, then the unnamed ones. */
    public static List<ModuleRow> modules(final HeapGraph g) {
        List<ModuleRow> rows = new ArrayList<>();
        for (long m : g.instancesOf("java.lang.Module")) {
            HeapRecord rec = g.records[(int) g.typeIds.get(m)];
            long[] fields = g.fieldValues(m);
            long descriptor = RecordFieldReader.readRef(g, rec, fields, "descriptor");
            long loader = RecordFieldReader.readRef(g, rec, fields, "loader");
            List<String> provides = new ArrayList<>();
            for (ServiceBinding b : ClassLoaderScanner.readServices(g, rec, fields)) {
                provides.add(b.service() + " -> " + String.join(", ", b.providers()));
            }
            rows.add(new ModuleRow(g.objectLabel(g.addressIndex.get(m)), RecordFieldReader.readString(g, rec, fields, "name"),
                    ClassLoaderScanner.readModuleVersion(g, rec, fields),
                    descriptor == 0 ? null : g.stringField(g.addressIndex.indexOf(descriptor), "mainClass"),
                    loader == 0 ? null : g.objectLabel(loader), provides));
        }
        rows.sort(Comparator.comparing(ModuleRow::name, Comparator.nullsLast(Comparator.naturalOrder())));
        return rows;
    }

    /** The live ServiceLoader instances, by service name. */
    public static List<ServiceLoaderRow> serviceLoaders(final HeapGraph g) {
        List<ServiceLoaderRow> rows = new ArrayList<>();
        for (ServiceLoaderInfo s : ServiceLoaderScanner.loadServiceLoaders(g).loaders()) {
            if (!g.isLive(g.addressIndex.indexOf(s.address()))) continue;
            List<Provider> providers = new ArrayList<>();
            for (ProviderCount p : s.providers()) {
                providers.add(new Provider(p.name(), p.instanceAddress() == 0 ? null : g.objectLabel(p.instanceAddress())));
            }
            rows.add(new ServiceLoaderRow(s.serviceName(), g.objectLabel(s.address()),
                    s.classLoader() == 0 ? null : g.objectLabel(s.classLoader()), providers));
        }
        rows.sort(Comparator.comparing(ServiceLoaderRow::service));
        return rows;
    }

    /**
     * The class names that more than one loader defined (array classes aside), largest retained
     * size first, with the live-instance totals the analysis keeps per class added up.
     */
    public static List<DuplicateClassRow> duplicateClasses(final HeapGraph g) {
        Map<String, List<Integer>> byName = new LinkedHashMap<>();
        for (int c = 0; c < g.records.length; c++) {
            if (g.records[c] != null && !g.classNameAt(c).startsWith("[")) {
                byName.computeIfAbsent(g.classNameAt(c), k -> new ArrayList<>()).add(c);
            }
        }
        List<DuplicateClassRow> rows = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> e : byName.entrySet()) {
            Set<Long> loaders = new HashSet<>();
            long instances = 0, shallow = 0, retained = 0;
            for (int c : e.getValue()) {
                loaders.add(ClassLoaderScanner.definingLoader(g, c));
                instances += g.records[c].instanceCount;
                shallow += g.records[c].shallowSize;
                retained += g.records[c].retainedSize;
            }
            if (loaders.size() > 1) {
                rows.add(new DuplicateClassRow(e.getKey(), e.getValue().size(), instances, shallow, retained));
            }
        }
        rows.sort(Comparator.comparingLong(DuplicateClassRow::retainedSize).reversed()
                .thenComparing(Comparator.comparingLong(DuplicateClassRow::shallowSize).reversed())
                .thenComparing(DuplicateClassRow::className));
        return rows;
    }

}
