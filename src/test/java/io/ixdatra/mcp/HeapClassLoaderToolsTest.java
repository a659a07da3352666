/*
 * Tests of the heap-dump class-loader tools on a dump a child JVM writes: two named URLClassLoaders
 * defining the same class, a module layer of a hand-built module, ServiceLoaders iterated,
 * streamed and left alone, and equal Strings on separate arrays, some of them garbage.
 */
package io.ixdatra.mcp;

import io.ixdatra.ChildJvm;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.lang.module.Configuration;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** heap_dump__get_class_loaders, get_modules, get_service_loaders, get_duplicate_classes and get_duplicate_strings. */
class HeapClassLoaderToolsTest {
    /**
     * Binary name of the nested class, with '$', as the loaders and the dump tools see it;
     * dumpChild also turns its dots into slashes to build the class file path.
     */
    private static final String DUP = "io.ixdatra.mcp.HeapClassLoaderToolsTest$Dup";

    /** The class both URLClassLoaders of the child define; it is also their Runnable provider. */
    public static final class Dup implements Runnable {
        @Override
        public void run() {}
    }

    /** Child JVM main: args are the marker file and the class directory of the two loaders. */
    public static void main(final String[] args) throws Exception {
        // Everything the tests expect to be live goes in here; the list is read again after the
        // sleep, so it stays reachable while the dump is taken.
        final List<Object> held = new ArrayList<>();
        final URL[] cp = {Path.of(args[1]).toUri().toURL()};
        // A null parent makes the bootstrap loader the parent, so Dup is not found by delegation
        // on the application class path and each loader defines its own copy from the cp
        // directory; that gives the two definitions the duplicate-classes test counts and the
        // "bootstrap" parent column.
        final URLClassLoader a = new URLClassLoader("dup-loader-a", cp, null);
        final URLClassLoader b = new URLClassLoader("dup-loader-b", cp, null);
        // Instantiating through each loader's class gives one live Dup per definition.
        held.add(a.loadClass(DUP).getConstructor().newInstance());
        held.add(b.loadClass(DUP).getConstructor().newInstance());
        // Iterating instantiates every provider, here Dup from loader a via the services file, so
        // the service-loaders test sees it as instantiated.
        final ServiceLoader<Runnable> iterated = ServiceLoader.load(Runnable.class, a);
        iterated.forEach(held::add);
        final ServiceLoader<Runnable> streamed = ServiceLoader.load(Runnable.class, b);
        // stream() yields providers without instantiating them, so loader b's list keeps Dup only
        // as discovered; the last ServiceLoader, on the default loader, is never iterated and
        // reports no providers.
        held.addAll(List.of(iterated, streamed, streamed.stream().toList(), ServiceLoader.load(Runnable.class)));
        // Iterated but not kept, so this ServiceLoader becomes garbage, and the test checks that
        // AutoCloseable does not appear.
        ServiceLoader.load(AutoCloseable.class).iterator().hasNext();
        // The descriptor supplies the version, main class and provides clause the modules test
        // expects; no class of its package is ever loaded, so the layer's loader defines none.
        final ModuleDescriptor descriptor = ModuleDescriptor.newModule("fixture.mod").version("1.2.3")
                .packages(Set.of("fixture")).mainClass("fixture.Main")
                .provides("java.lang.Runnable", List.of("fixture.Impl")).build();
        // With a null location and open throwing, nothing is ever read from the module; resolving
        // and defining the layer needs only the descriptor.
        final ModuleReference ref = new ModuleReference(descriptor, null) {
            @Override
            public ModuleReader open() {
                throw new UnsupportedOperationException();
            }
        };
        // Finds only the hand-built module by name; any other name is left to the boot layer's
        // configuration.
        final ModuleFinder finder = new ModuleFinder() {
            @Override
            public Optional<ModuleReference> find(final String name) {
                return name.equals("fixture.mod") ? Optional.of(ref) : Optional.empty();
            }

            @Override
            public Set<ModuleReference> findAll() {
                return Set.of(ref);
            }
        };
        // ModuleFinder.of() is an empty after-finder, so fixture.mod can come only from the custom
        // finder.
        final Configuration cf = ModuleLayer.boot().configuration().resolve(finder, ModuleFinder.of(), Set.of("fixture.mod"));
        // The layer is held so its module and its single jdk.internal.loader.Loader stay live in
        // the dump.
        held.add(ModuleLayer.boot().defineModulesWithOneLoader(cf, null));
        // 50 equal Strings on 50 arrays, one more sharing an array; 30 more equal ones left as garbage
        // (each content is also the garbage String it was concatenated as).
        final char[] kept = ("dups-" + args.length * 2357).toCharArray();
        // With two args the content is "dups-" + 2 × 2357 = "dups-4714", the text the tests match;
        // computed at run time, it is no compile-time constant. Each new String(char[]) copies the
        // array, giving 50 Strings on 50 arrays.
        for (int i = 0; i < 50; i++) held.add(new String(kept));
        ((String) held.getLast()).hashCode();
        // new String(String) reuses its argument's value array and cached hash, so this 51st
        // String adds no array, and the hash computed just before is the "dups-4714".hashCode()
        // the test expects.
        held.add(new String((String) held.getLast()));
        // Same 9-char shape, "gone-4714"; neither the 30 loop Strings nor the concatenated one is
        // kept, giving the 31 unreachable Strings on 31 arrays seen only with includeUnreachable.
        final char[] dropped = ("gone-" + args.length * 2357).toCharArray();
        for (int i = 0; i < 30; i++) new String(dropped).hashCode();
        // The marker is written last, once the whole fixture is in place.
        Files.writeString(Path.of(args[0]), "ready");
        // Keeps the child alive long enough to be dumped; stop kills it afterwards.
        Thread.sleep(120_000);
        // Reading held, a and b after the sleep keeps them reachable until then.
        System.out.println(held.size() + a.getName() + b.getName());
    }

    @TempDir
    static Path dir;
    private static Process child;
    private static String dump;

    @BeforeAll
    static void dumpChild() throws Exception {
        // Lays out a class directory holding Dup's class file under its package path and a
        // services file naming Dup as a Runnable provider; both child loaders read it.
        final Path cp = dir.resolve("cp");
        final Path classFile = cp.resolve(DUP.replace('.', '/') + ".class");
        Files.createDirectories(classFile.getParent());
        // Copies the bytes of the compiled Dup from the test's own class path, looked up relative
        // to Dup's package.
        try (InputStream in = Dup.class.getResourceAsStream("HeapClassLoaderToolsTest$Dup.class")) {
            Files.write(classFile, in.readAllBytes());
        }
        Files.createDirectories(cp.resolve("META-INF/services"));
        Files.writeString(cp.resolve("META-INF/services/java.lang.Runnable"), DUP + "\n");
        // cp becomes the child's second argument, the directory main turns into the loaders' URL.
        child = ChildJvm.startReady(HeapClassLoaderToolsTest.class, dir, cp.toString());
        dump = dir.resolve("loaders.hprof").toString();
        // -all keeps unreachable objects in the dump; the unreachable-string test needs them, and
        // the service-loader test relies on them to check that garbage is left out.
        ChildJvm.heapDump(child, dump, "-all");
        // Loads the dump once; every test then names it by filePath.
        ToolCalls.readHeapDump(dump);
    }

    @AfterAll
    static void stop() {
        // child is null if dumpChild failed before starting it.
        if (child != null) child.destroyForcibly();
        ToolCalls.closeAll();
    }

    private static String call(final String tool, final Map<String, Object> args) {
        // Adds filePath for the shared dump to the given arguments and returns the text of a call
        // that must succeed.
        return ToolCalls.ok(ToolCalls.call(tool, ToolCalls.args(args, "filePath", dump)));
    }

    @Test
    void classLoadersListTheUrlLoadersAndReconcileWithTheSummary() {
        final String out = call("heap_dump__get_class_loaders", Map.of());
        // Parent "bootstrap" and 1 defined class: each loader defined only Dup.
        assertTrue(out.contains("| dup-loader-a | bootstrap | 1 |"), out);
        assertTrue(out.contains("| dup-loader-b | bootstrap | 1 |"), out);
        assertTrue(out.contains(dir.resolve("cp") + "/"), out);
        // AppClassLoader is a JDK builtin, left out by the default excludeJdk.
        assertFalse(out.contains("AppClassLoader @"), out);
        // The summary's count is the two URL loaders, the JDK builtin ones left out and the bootstrap loader.
        final Matcher footer = Pattern.compile("'Class loaders' \\((\\d+)\\) .*: 2 listed here \\+ (\\d+) JDK builtin "
                + "left out by excludeJdk \\+ the bootstrap loader, which is no object\\.").matcher(out);
        assertTrue(footer.find(), out);
        assertEquals(Integer.parseInt(footer.group(1)), 3 + Integer.parseInt(footer.group(2)));
        // The module layer's loader defined no class.
        assertTrue(out.contains("jdk.internal.loader.Loader @") && out.contains("The other 1 listed loaders defined no class."), out);
    }

    @Test
    void modulesShowVersionMainClassLoaderAndProvides() {
        final String out = call("heap_dump__get_modules", Map.of("limit", 0));
        assertTrue(out.matches("(?s).*\\| fixture\\.mod \\| 1\\.2\\.3 \\| fixture\\.Main \\| `jdk\\.internal\\.loader\\.Loader @ 0x\\p{XDigit}+[^`]*` \\| 1 \\|.*"), out);
        assertTrue(out.contains("| java.base |") && out.contains("- java.lang.Runnable -> fixture.Impl"), out);
        assertTrue(out.contains("| (unnamed) |"), out);
    }

    @Test
    void serviceLoadersTellInstantiatedFromDiscoveredProviders() {
        final String out = call("heap_dump__get_service_loaders", Map.of());
        // Loader a's provider was instantiated by iteration, so its row links the live Dup
        // instance.
        assertTrue(out.contains("- java.lang.Runnable -> " + DUP + " [instantiated: `" + DUP + " @ 0x"), out);
        assertTrue(out.contains("- java.lang.Runnable -> " + DUP + " [discovered, not instantiated]"), out);
        assertTrue(out.contains("- no providers (never iterated)"), out);
        assertTrue(out.contains("`java.net.URLClassLoader @ 0x"), out);
        // The loader of AutoCloseable was dropped: garbage is left out.
        assertFalse(out.contains("java.lang.AutoCloseable"), out);
    }

    @Test
    void duplicateClassesGroupTheDefinitionsOfBothLoaders() {
        final String out = call("heap_dump__get_duplicate_classes", Map.of("limit", 0));
        // Two definitions; loader a holds the explicit instance and the ServiceLoader's one.
        assertTrue(out.contains("| `" + DUP + "` | 2 | 3 |"), out);
    }

    @Test
    void duplicateStringsCountSeparateArraysAndHideContent() {
        final String out = call("heap_dump__get_duplicate_strings", Map.of("sortBy", "instances", "limit", 0));
        // 51 Strings, one sharing its array: 50 arrays, 9 chars, hash set on one member.
        assertTrue(out.contains("| 51 | 50 | 9 | "), out);
        // The hash column shows the cached hash of one member, while the text itself must never
        // appear in the output.
        assertTrue(out.contains(" | " + "dups-4714".hashCode() + " | `java.lang.String @ 0x"), out);
        assertFalse(out.contains("dups-4714") || out.contains("gone-4714"), out);
    }

    @Test
    void loaderFiltersPagingAndTheFooter() {
        // With excludeJdk false the builtin AppClassLoader is listed, and the footer credits the
        // className filter instead of excludeJdk.
        String out = call("heap_dump__get_class_loaders", Map.of("excludeJdk", false, "className", "jdk/internal/loader/ClassLoaders"));
        assertTrue(out.contains("`jdk.internal.loader.ClassLoaders$AppClassLoader @ 0x"), out);
        assertFalse(out.contains("dup-loader-a") || out.contains("JDK builtin"), out);
        assertTrue(out.contains("left out by className/loaderName"), out);
        // loaderName matches part of a loader's name.
        out = call("heap_dump__get_class_loaders", Map.of("loaderName", "loader-b"));
        assertTrue(out.contains("dup-loader-b") && !out.contains("dup-loader-a"), out);
        // Two URLClassLoaders match; limit 1 at offset 1 shows only row 2.
        out = call("heap_dump__get_class_loaders", Map.of("className", "java.net.URLClassLoader", "limit", 1, "offset", 1));
        assertTrue(out.contains("| 2 | `java.net.URLClassLoader @ 0x") && out.contains("Rows 2-2 of 2 class loaders."), out);
        assertFalse(out.contains("\n| 1 |"), out);
        // An offset past the last row gives a notice rather than an error.
        out = call("heap_dump__get_class_loaders", Map.of("offset", 1000));
        assertTrue(out.contains("No rows at offset 1000"), out);
    }

    @Test
    void unreachableStringsOnlyWhenAsked() {
        // Hash column text of the unreachable "gone-4714" group.
        final String hash = " | " + "gone-4714".hashCode() + " | ";
        assertFalse(call("heap_dump__get_duplicate_strings", Map.of("limit", 0)).contains(hash));
        final String out = call("heap_dump__get_duplicate_strings", Map.of("limit", 0, "includeUnreachable", true));
        // 31 Strings on 31 arrays of 9 chars: the 30 made in the loop plus the concatenated one.
        assertTrue(out.contains("| 31 | 31 | 9 | ") && out.contains(hash), out);
    }

    @Test
    void mistakesAreErrors() {
        // "size" is none of wasted, instances or bytes.
        ToolCalls.error(ToolCalls.call("heap_dump__get_duplicate_strings", Map.of("filePath", dump, "sortBy", "size")),
                "sortBy must be wasted, instances or bytes");
        // Two files switch the tool to diff mode, which rejects includeUnreachable.
        ToolCalls.error(ToolCalls.call("heap_dump__get_duplicate_strings",
                Map.of("filePaths", List.of(dump, "/x/other.hprof"), "includeUnreachable", true)), "not supported in diff mode");
        // A path that readHeapDump never loaded is refused.
        ToolCalls.error(ToolCalls.call("heap_dump__get_modules", Map.of("filePath", "/nowhere/none.hprof")),
                "No loaded heap dump matches /nowhere/none.hprof");
        ToolCalls.error(ToolCalls.call("heap_dump__get_class_loaders", Map.of("filePath", dump, "limit", -1)),
                "limit must be a non-negative integer");
    }
}
