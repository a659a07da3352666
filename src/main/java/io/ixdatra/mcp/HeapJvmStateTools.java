/*
 * Handlers of the heap-dump JVM-state tools: properties, environment, open files, off-heap memory, network, JMX, JFR recordings and agents.
 */
package io.ixdatra.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;

import java.util.List;

/** The heap-dump JVM-state tools: properties, environment, open files, off-heap memory, network, JMX, JFR recordings and agents. */
final class HeapJvmStateTools {
    private HeapJvmStateTools() {}

    static List<McpServerFeatures.SyncToolSpecification> specs(final ToolSupport.PathResolver paths) {
        return List.of();
    }
}
