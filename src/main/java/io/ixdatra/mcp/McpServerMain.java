/*
 * The program's start: a picocli command that picks the served toolsets, registers their tools
 * from McpToolCatalog with their handlers and serves MCP over stdio (the default) or over
 * streamable HTTP on 127.0.0.1. In stdio mode the real stdout is kept for the protocol and
 * System.out is pointed at stderr, so no log line or stray print can corrupt it.
 */
package io.ixdatra.mcp;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import tools.jackson.databind.json.JsonMapper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** Starts the MCP diagnostics server. */
@Command(name = "ixdatra-mcp", mixinStandardHelpOptions = true, version = "ixdatra-mcp 1.0.0",
        description = "MCP server that analyses Java heap dumps, thread dumps and GC logs.")
public final class McpServerMain implements Callable<Integer> {

    static final String NAME = "ixdatra-mcp";
    static final String VERSION = "1.0.0";

    /**
     * Passed to the server builder as its instructions, so clients learn to load a file first and
     * to expect redacted heap-dump output rather than treat it as an error.
     */
    static final String INSTRUCTIONS = """
            Analyses Java heap dumps (.hprof), thread dumps and GC logs. Load a file with the \
            toolset's read tool first (heap_dump__read, thread_dump__read, gc_log__read); the other \
            tools work on what was loaded.

            ## Redaction
            Heap dumps hold the application's data, so heap-dump output withholds what could carry \
            secrets or personal data, and says so instead of failing:
            - String contents and byte[], char[] and short[] array contents are shown as shape \
            summaries (kind, length, REDACTED) instead of their text.
            - Field values whose field name suggests a secret (password, secret, token, key, ...) or \
            that belong to key-holding classes are replaced by a (kind, REDACTED) placeholder; the \
            field name stays.
            - JVM arguments: -D property values, agent paths and options are redacted per kind.
            - Identifier runs in thread and pool names are masked with ***; JVM-internal thread \
            names stay readable.
            - MBean object names, map-entry keys and non-numeric attribute values are redacted.
            Redacted output is expected behaviour, not a failure: counts, sizes, addresses and \
            class names are always shown, so the analysis works on the shape of the data.
            """;

    /**
     * The real stdout, captured in main before System.out is redirected. It carries the protocol
     * in stdio mode and picocli's help and version text in both modes.
     */
    private final PrintStream protocolOut;

    /**
     * Injected by picocli so that errors raised in call are reported against this command.
     */
    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    /**
     * Parsed in call rather than by picocli, so a bad list becomes a ParameterException there.
     * Null selects the default toolsets.
     */
    @Option(names = "--toolsets", paramLabel = "LIST",
            description = "Comma-separated toolsets to serve: heap-dump, thread-dump, gc-log, all, default; "
                    + "a leading - removes one, + adds one (default: thread-dump,gc-log).")
    String toolsets;

    /**
     * Null selects stdio. 0 lets the OS choose a port, which the startup line then reports.
     */
    @Option(names = "--port", paramLabel = "PORT",
            description = "Serve streamable HTTP on 127.0.0.1:PORT at /mcp instead of stdio (needs --root).")
    Integer port;

    /**
     * May be null in stdio mode, and PathResolver receives it as given. HTTP mode rejects a null
     * root.
     */
    @Option(names = "--root", paramLabel = "DIR",
            description = "Server root directory: a tool's filePath is relative to it and may not leave it.")
    Path root;

    McpServerMain(final PrintStream protocolOut) {
        this.protocolOut = protocolOut;
    }

    public static void main(final String[] args) {
        // Must be read before setOut, since afterwards System.out is stderr.
        final PrintStream protocolOut = System.out;
        System.setOut(System.err);
        final CommandLine commandLine = new CommandLine(new McpServerMain(protocolOut));
        // Lets a value that looks like an option be taken as the parameter of another option.
        commandLine.setAllowOptionsAsOptionParameters(true);
        commandLine.setOut(new PrintWriter(protocolOut, true));
        // The exit code comes from picocli: 0 once serving ends normally, or a usage error code
        // for a ParameterException.
        System.exit(commandLine.execute(args));
    }

    @Override
    public Integer call() throws Exception {
        final EnumSet<Toolset> served;
        final ToolSupport.PathResolver paths;
        try {
            // Toolset parsing and PathResolver report bad input as IllegalArgumentException. It is
            // rethrown as ParameterException so picocli prints it as a usage error instead of a
            // stack trace.
            served = toolsets == null ? Toolset.defaultToolsets() : Toolset.parseToolsets(toolsets);
            paths = new ToolSupport.PathResolver(root);
        } catch (IllegalArgumentException e) {
            throw new CommandLine.ParameterException(spec.commandLine(), e.getMessage());
        }
        if (port != null && root == null) {
            throw new CommandLine.ParameterException(spec.commandLine(), "--port needs --root");
        }
        // Tools are built only after every argument check has passed, so an invalid command line
        // never opens a transport.
        final List<McpServerFeatures.SyncToolSpecification> tools = tools(served, paths);
        final McpJsonMapper json = new JacksonMcpJsonMapper(JsonMapper.builder().build());
        if (port == null) {
            serveStdio(json, tools);
        } else {
            serveHttp(json, tools);
        }
        return 0;
    }

    /** The tool specifications of every served toolset, in toolset order. */
    static List<McpServerFeatures.SyncToolSpecification> tools(final EnumSet<Toolset> served,
                                                               final ToolSupport.PathResolver paths) {
        // EnumSet iterates in the enum's declaration order, whatever order --toolsets named them
        // in.
        final List<McpServerFeatures.SyncToolSpecification> tools = new ArrayList<>();
        for (final Toolset toolset : served) {
            // A switch expression over the enum must cover every constant, so a new Toolset fails
            // to compile until it gets a case here.
            tools.addAll(switch (toolset) {
                case HEAP_DUMP -> HeapDumpTools.specs(paths);
                case THREAD_DUMP -> ThreadDumpTools.specs(paths);
                case GC_LOG -> GcLogTools.specs(paths);
            });
        }
        return tools;
    }

    /** Builds the server on a transport's specification; the tool list is fixed, so no list_changed. */
    private static McpSyncServer server(final McpServer.SyncSpecification<?> specification,
                                        final List<McpServerFeatures.SyncToolSpecification> tools) {
        // tools(false) declares the tools capability without list-change notifications.
        return specification.serverInfo(NAME, VERSION).instructions(INSTRUCTIONS)
                .capabilities(McpSchema.ServerCapabilities.builder().tools(false).build()).tools(tools).build();
    }

    private void serveStdio(final McpJsonMapper json, final List<McpServerFeatures.SyncToolSpecification> tools)
            throws InterruptedException {
        // Released by DrainingInput once stdin has ended and the running calls have finished.
        final CountDownLatch ended = new CountDownLatch(1);
        // The transport reads requests through DrainingInput and writes replies to the saved
        // stdout, never to System.out.
        final StdioServerTransportProvider transport =
                new StdioServerTransportProvider(json, new DrainingInput(System.in, ended), protocolOut);
        final McpSyncServer server = server(McpServer.sync(transport), tools);
        // Blocks the main thread until stdin is drained, then shuts the server down.
        ended.await();
        server.closeGracefully();
    }

    private void serveHttp(final McpJsonMapper json, final List<McpServerFeatures.SyncToolSpecification> tools)
            throws Exception {
        final HttpServletStreamableServerTransportProvider transport =
                HttpServletStreamableServerTransportProvider.builder().jsonMapper(json).mcpEndpoint("/mcp").build();
        final McpSyncServer server = server(McpServer.sync(transport), tools);
        final Server jetty = new Server();
        final ServerConnector connector = new ServerConnector(jetty);
        // Bound to the loopback address only, so the endpoint cannot be reached from other hosts.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        jetty.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler("/");
        final ServletHolder holder = new ServletHolder(transport);
        // The streamable HTTP transport serves requests asynchronously, so the servlet must be
        // marked async-capable.
        holder.setAsyncSupported(true);
        context.addServlet(holder, "/mcp");
        jetty.setHandler(context);
        jetty.start();
        // Goes to stderr and reports the bound port, which with --port 0 differs from the
        // requested one.
        System.err.println(NAME + " serving MCP at http://127.0.0.1:" + connector.getLocalPort() + "/mcp");
        // Blocks until Jetty stops, and only then closes the MCP server.
        jetty.join();
        server.closeGracefully();
    }

    /**
     * Holds back stdin's end until the running tool calls have answered, since the transport
     * drops replies still in flight once its input ends.
     */
    private static final class DrainingInput extends FilterInputStream {
        private final CountDownLatch ended;

        DrainingInput(final InputStream in, final CountDownLatch ended) {
            super(in);
            this.ended = ended;
        }

        @Override
        public int read() throws IOException {
            final int b = super.read();
            // A negative result is end of stream and is held back until in-flight calls drain.
            // Data bytes pass straight through.
            return b < 0 ? drained(b) : b;
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) throws IOException {
            final int n = super.read(buffer, offset, length);
            return n < 0 ? drained(n) : n;
        }

        /**
         * Waits until IN_FLIGHT reads zero on three consecutive 100 ms checks, at least 300 ms
         * with no running call, and any busy check resets the count. An interrupt ends the wait
         * early but keeps the thread's interrupt flag. A second end-of-stream read repeats the
         * wait, and countDown on the released latch does nothing.
         */
        private int drained(final int eof) throws IOException {
            try {
                int quiet = 0;
                while (quiet < 3) {
                    Thread.sleep(100);
                    quiet = ToolSupport.IN_FLIGHT.get() == 0 ? quiet + 1 : 0;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ended.countDown();
            return eof;
        }
    }
}
