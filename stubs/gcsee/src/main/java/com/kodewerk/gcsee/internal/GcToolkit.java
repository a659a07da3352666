/*
 * Part of the stand-in for the gcsee library (com.kodewerk.gcsee), not exported: how the stand-in
 * uses GCToolKit. It finds GCToolKit's diarizers and parsers: on the module path ServiceLoader
 * finds them (the parser jar declares them in its module-info); on the class path it finds
 * nothing, since the jar has no META-INF/services, and the classes are then made by name, which
 * the class path allows. And it keeps GCToolKit quiet: GCToolKit prints some unparsed lines to
 * System.out and logs a java.util.logging warning for each line it does not know. Its loggers are
 * set to SEVERE, and quiet() points System.out at a null stream while GCToolKit runs.
 */
package com.kodewerk.gcsee.internal;

import com.microsoft.gctoolkit.jvm.Diarizer;
import com.microsoft.gctoolkit.message.DataSourceParser;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class GcToolkit {

    private static final String PARSER = "com.microsoft.gctoolkit.parser.";

    /** Held so the level set on it is not lost when the logger is collected. */
    private static final Logger LOGGER = Logger.getLogger("com.microsoft.gctoolkit");
    private static final PrintStream NO_OUTPUT = new PrintStream(OutputStream.nullOutputStream());
    private static final Object STDOUT_LOCK = new Object();
    private static int quietDepth;
    private static PrintStream savedOut;

    static {
        LOGGER.setLevel(Level.SEVERE);
    }

    private GcToolkit() {
    }

    /**
     * quiet(true) points System.out at nothing, quiet(false) points it back at what it was. Calls
     * nest, also across threads: System.out comes back when the last caller is done.
     */
    public static void quiet(final boolean on) {
        synchronized (STDOUT_LOCK) {
            if (on && quietDepth++ == 0) {
                savedOut = System.out;
                System.setOut(NO_OUTPUT);
            } else if (!on && --quietDepth == 0) {
                System.setOut(savedOut);
            }
        }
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
        List<Supplier<S>> found = ServiceLoader.load(service, GcToolkit.class.getClassLoader()).stream()
                .<Supplier<S>>map(provider -> provider::get).toList();
        if (!found.isEmpty()) return found;
        return Arrays.stream(classNames).<Supplier<S>>map(name -> () -> {
            try {
                return service.cast(Class.forName(PARSER + name).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("GCToolKit parser missing: " + PARSER + name, e);
            }
        }).toList();
    }
}
