/*
 * Shared plumbing of the tool handlers: each handler reads its arguments through the helpers
 * here and returns Markdown, and spec() turns that into an MCP tool specification. A user's
 * mistake (a ToolException or an IllegalArgumentException) comes back as an isError result with
 * its message instead of a protocol error. PathResolver applies the server root to filePath
 * arguments.
 */
package io.ixdatra.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** Argument reading, path resolution and result building shared by every tool handler. */
final class ToolSupport {
    private static final Logger LOG = LoggerFactory.getLogger(ToolSupport.class);

    /** Characters of a response past which get_threads and get_jmx_mbeans answer in summary mode instead. */
    static final int INLINE_CAP = 100_000;

    /** Tool calls still running; the stdio start waits for them before it lets stdin end. */
    static final AtomicInteger IN_FLIGHT = new AtomicInteger();

    private ToolSupport() {}

    /** A caller's mistake, reported as an isError result carrying this message. */
    static final class ToolException extends RuntimeException {
        ToolException(final String message) {
            super(message);
        }
    }

    /** Pairs a catalog tool with a handler that maps the call's arguments to Markdown. */
    static McpServerFeatures.SyncToolSpecification spec(final McpSchema.Tool tool,
                                                        final Function<Map<String, Object>, String> handler) {
        return new McpServerFeatures.SyncToolSpecification(tool, (exchange, request) -> {
            IN_FLIGHT.incrementAndGet();
            try {
                final Map<String, Object> args = request.arguments() == null ? Map.of() : request.arguments();
                return McpSchema.CallToolResult.builder().addTextContent(handler.apply(args)).isError(false).build();
            } catch (ToolException | IllegalArgumentException e) {
                return error(e.getMessage());
            } catch (UncheckedIOException e) {
                return error(e.getCause().getMessage() == null ? e.getMessage() : e.getCause().getMessage());
            } catch (RuntimeException e) {
                LOG.warn("{} failed", tool.name(), e);
                return error(tool.name() + " failed: " + e);
            } finally {
                IN_FLIGHT.decrementAndGet();
            }
        });
    }

    static McpSchema.CallToolResult error(final String message) {
        return McpSchema.CallToolResult.builder().addTextContent("Error: " + message).isError(true).build();
    }

    /** A string argument, or null when it is absent or blank. */
    static String string(final Map<String, Object> args, final String name) {
        final Object value = args.get(name);
        return value == null || value.toString().isBlank() ? null : value.toString();
    }

    /** A required string argument. */
    static String required(final Map<String, Object> args, final String name) {
        final String value = string(args, name);
        if (value == null) {
            throw new ToolException(name + " is required");
        }
        return value;
    }

    /** A non-negative integer argument, or the default when it is absent. */
    static int integer(final Map<String, Object> args, final String name, final int defaultValue) {
        final Object value = args.get(name);
        if (value == null) {
            return defaultValue;
        }
        final long n = value instanceof Number number ? number.longValue() : Long.parseLong(value.toString().trim());
        if (n < 0 || n > Integer.MAX_VALUE) {
            throw new ToolException(name + " must be a non-negative integer, got " + value);
        }
        return (int) n;
    }

    /** A number argument, or null when it is absent. */
    static Double number(final Map<String, Object> args, final String name) {
        final Object value = args.get(name);
        return value == null ? null
                : value instanceof Number number ? number.doubleValue() : Double.parseDouble(value.toString().trim());
    }

    static boolean bool(final Map<String, Object> args, final String name, final boolean defaultValue) {
        final Object value = args.get(name);
        return value == null ? defaultValue : value instanceof Boolean b ? b : Boolean.parseBoolean(value.toString());
    }

    /** Reads a byte-size system property such as io.ixdatra.threadDump.maxFileBytes; 0 disables the cap. */
    static long maxBytes(final String property, final long defaultValue) {
        final String value = System.getProperty(property);
        return value == null || value.isBlank() ? defaultValue : Long.parseLong(value.trim());
    }

    /**
     * Resolves a tool's filePath. Without a root (stdio mode) the path must be absolute; with a
     * root (HTTP mode) it must be relative and may not leave the root, symbolic links included.
     */
    record PathResolver(Path root) {
        PathResolver {
            if (root != null) {
                try {
                    root = root.toRealPath();
                } catch (IOException e) {
                    throw new IllegalArgumentException("Server root is not an existing directory: " + root);
                }
                if (!Files.isDirectory(root)) {
                    throw new IllegalArgumentException("Server root is not a directory: " + root);
                }
            }
        }

        boolean hasRoot() {
            return root != null;
        }

        Path resolve(final String filePath) {
            if (filePath == null || filePath.isBlank()) {
                throw new ToolException("filePath is required");
            }
            final Path path = Path.of(filePath);
            if (root == null) {
                if (!path.isAbsolute()) {
                    throw new ToolException("filePath must be an absolute path: " + filePath);
                }
                return path.normalize();
            }
            if (path.isAbsolute()) {
                throw new ToolException("filePath must be relative to the server root: " + filePath);
            }
            final Path resolved = root.resolve(path).normalize();
            boolean inside = resolved.startsWith(root);
            if (inside && Files.exists(resolved)) {
                try {
                    inside = resolved.toRealPath().startsWith(root);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            if (!inside) {
                throw new ToolException("filePath leaves the server root: " + filePath);
            }
            return resolved;
        }
    }
}
