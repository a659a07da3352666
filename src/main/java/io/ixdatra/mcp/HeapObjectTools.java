/*
 * Handlers of the heap-dump object tools: object detail and contents, GC root path, dominator tree and inbound references.
 */
package io.ixdatra.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;

import java.util.List;

/** The heap-dump object tools: object detail and contents, GC root path, dominator tree and inbound references. */
final class HeapObjectTools {
    private HeapObjectTools() {}

    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        return List.of();
    }
}
