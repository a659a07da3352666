/**
 * Declares the module's dependencies: the MCP SDK with Jackson JSON support, Jetty servlet
 * hosting, SLF4J logging, picocli, JDK management APIs, the HTTP client and RE2J.
 */
module io.ixdatra.mcp {
    requires io.modelcontextprotocol.sdk.mcp.core;
    requires io.modelcontextprotocol.sdk.mcp.json.jackson3;

    requires tools.jackson.core;
    requires tools.jackson.databind;

    requires org.eclipse.jetty.server;

    requires org.eclipse.jetty.ee11.servlet;
    requires jakarta.servlet;

    requires org.slf4j;
    requires info.picocli;

    requires java.management;
    requires jdk.management;

    requires com.kodewerk.gcsee.api;

    requires java.net.http;

    requires re2j;

    opens io.ixdatra.mcp to info.picocli;
}
