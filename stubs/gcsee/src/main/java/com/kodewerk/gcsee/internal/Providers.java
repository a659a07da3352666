/*
 * Part of the stand-in for the gcsee library (com.kodewerk.gcsee), not exported: finds GCToolKit's
 * diarizers and parsers. On the module path ServiceLoader finds them (the parser jar declares them
 * in its module-info). On the class path it finds nothing, since the jar has no META-INF/services;
 * the classes are then made by name, which the class path allows.
 */
package com.kodewerk.gcsee.internal;

import com.microsoft.gctoolkit.jvm.Diarizer;
import com.microsoft.gctoolkit.message.DataSourceParser;

import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Supplier;

public final class Providers {

    private static final String PARSER = "com.microsoft.gctoolkit.parser.";

    private Providers() {
    }

    /** Makers of GCToolKit's two diarizers (unified and legacy format). */
    public static List<Supplier<Diarizer>> diarizers() {
        return load(Diarizer.class, "jvm.UnifiedDiarizer", "jvm.PreUnifiedDiarizer");
    }

    /** Makers of GCToolKit's parsers; each call of a maker gives a fresh parser. */
    public static List<Supplier<DataSourceParser>> parsers() {
        return load(DataSourceParser.class, "JVMEventParser", "UnifiedJVMEventParser", "vmops.SafepointParser",
                "SurvivorMemoryPoolParser", "UnifiedSurvivorMemoryPoolParser", "CMSTenuredPoolParser",
                "GenerationalHeapParser", "UnifiedGenerationalParser", "PreUnifiedG1GCParser", "UnifiedG1GCParser",
                "ShenandoahParser", "ZGCParser");
    }

    private static <S> List<Supplier<S>> load(final Class<S> service, final String... classNames) {
        List<Supplier<S>> found = ServiceLoader.load(service, Providers.class.getClassLoader()).stream()
                .<Supplier<S>>map(provider -> provider::get).toList();
        if (!found.isEmpty()) return found;
        return java.util.Arrays.stream(classNames).<Supplier<S>>map(name -> () -> {
            try {
                return service.cast(Class.forName(PARSER + name).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("GCToolKit parser missing: " + PARSER + name, e);
            }
        }).toList();
    }
}
