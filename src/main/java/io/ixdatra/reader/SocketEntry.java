/*
 * One socket or channel that SocketFinder finds in the dump.
 */
package io.ixdatra.reader;

/**
 * A socket: its address, dotted JDK class name and class label, kind (SERVER_TCP, CLIENT_TCP or
 * UDP), local address and port (null and -1 when unknown) and remote address and port (null and 0
 * when none).
 */
record SocketEntry(long address, String className, String classLabel, String kind, String localAddress,
        int localPort, String remoteAddress, int remotePort) {
}
