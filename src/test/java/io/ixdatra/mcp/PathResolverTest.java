/*
 * Checks how PathResolver turns a filePath argument into a path. With a root, relative paths are
 * normalized under it, and any path that ends outside it is refused, whether through .., an
 * absolute path or a symlink. With no root, only absolute paths are accepted, and they are
 * normalized.
 */
package io.ixdatra.mcp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** filePath resolution of ToolSupport.PathResolver with and without a server root. */
class PathResolverTest {

    @Test
    void rootedPathsMustStayUnderTheRoot(@TempDir final Path temp) throws Exception {
        // The root is taken as a real path so that the expected results compare against its real
        // location.
        final Path root = Files.createDirectories(temp.resolve("root")).toRealPath();
        final Path outside = Files.writeString(temp.resolve("secret.txt"), "x");
        // This link sits inside the root but points to a file outside it, so resolving it must
        // still be refused.
        Files.createSymbolicLink(root.resolve("link.txt"), outside);
        final ToolSupport.PathResolver paths = new ToolSupport.PathResolver(root);
        assertEquals(root.resolve("sub/dump.txt"), paths.resolve("sub/./dump.txt"));
        for (final String refused : new String[] {outside.toString(), "../secret.txt", "sub/../../secret.txt",
                "link.txt"}) {
            assertThrows(ToolSupport.ToolException.class, () -> paths.resolve(refused), refused);
        }
    }

    @Test
    void withoutRootPathsMustBeAbsolute() {
        final ToolSupport.PathResolver paths = new ToolSupport.PathResolver(null);
        // The .. is normalized away even without a root.
        assertEquals(Path.of("/tmp/dump.txt"), paths.resolve("/tmp/x/../dump.txt"));
        assertThrows(ToolSupport.ToolException.class, () -> paths.resolve("dump.txt"));
    }
}
