package io.ixdatra.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Path;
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
}
