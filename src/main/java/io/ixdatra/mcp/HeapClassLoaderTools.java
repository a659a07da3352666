/*
 * Handlers of the heap-dump class-loader tools: class loaders, modules, service loaders, duplicate classes and duplicate strings.
 */
package io.ixdatra.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;

import java.util.List;

/** The heap-dump class-loader tools: class loaders, modules, service loaders, duplicate classes and duplicate strings. */
final class HeapClassLoaderTools {
    private HeapClassLoaderTools() {}

    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        return List.of();
    }
}
