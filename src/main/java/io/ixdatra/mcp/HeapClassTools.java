/*
 * Handlers of the heap-dump class tools: class histogram, class hierarchy, GC roots, threads and instances.
 */
package io.ixdatra.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;

import java.util.List;

/** The heap-dump class tools: class histogram, class hierarchy, GC roots, threads and instances. */
final class HeapClassTools {
    private HeapClassTools() {}

    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        return List.of();
    }
}
