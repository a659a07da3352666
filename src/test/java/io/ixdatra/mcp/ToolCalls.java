package io.ixdatra.mcp;

import io.ixdatra.reader.HeapGraph;
import io.ixdatra.reader.LoadedDumps;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Path;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import java.util.Map;

/** Calls a served tool the way the server does, through McpServerMain's registration. */
final class ToolCalls {
    private ToolCalls() {}

    static McpSchema.CallToolResult call(final Path root, final String tool, final Map<String, Object> args) {
        for (final McpServerFeatures.SyncToolSpecification spec
                : McpServerMain.tools(Toolset.allToolsets(), new ToolSupport.PathResolver(root))) {
            if (spec.tool().name().equals(tool)) {
                return spec.callHandler().apply(null, new McpSchema.CallToolRequest(tool, args));
            }
        }
        throw new AssertionError("tool not served: " + tool);
    }

    static McpSchema.CallToolResult call(final String tool, final Map<String, Object> args) {
        return call(null, tool, args);
    }

    static String text(final McpSchema.CallToolResult result) {
        return ((McpSchema.TextContent) result.content().getFirst()).text();
    }

    /** A call's arguments: {@code base}, then the name/value {@code pairs} put over it. */
    static Map<String, Object> args(final Map<String, Object> base, final Object... pairs) {
        final Map<String, Object> args = new HashMap<>(base);
        for (int i = 0; i < pairs.length; i += 2) args.put((String) pairs[i], pairs[i + 1]);
        return args;
    }

    /** The text of a successful result; fails on an error result. */
    static String ok(final McpSchema.CallToolResult result) {
        assertFalse(result.isError(), () -> text(result));
        return text(result);
    }

    /** Asserts an error result whose text holds the expected words. */
    static void error(final McpSchema.CallToolResult result, final String expected) {
        assertTrue(result.isError(), () -> text(result));
        assertTrue(text(result).contains(expected), () -> "missing <" + expected + "> in\n" + text(result));
    }

    /** Loads a heap dump with heap_dump__read; returns the summary text, failing on an error result. */
    static String readHeapDump(final String filePath) {
        return ok(call("heap_dump__read", Map.of("filePath", filePath)));
    }

    /** Closes every loaded heap dump, so the next test class starts with an empty registry. */
    static void closeAll() {
        for (final HeapGraph graph : LoadedDumps.all()) ok(call("heap_dump__close", Map.of("filePath", graph.key())));
    }
}
