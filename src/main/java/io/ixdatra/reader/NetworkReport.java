/*
 * What SocketFinder finds: the sockets and channels, the DNS name servers, the JDWP debug address
 * and the HTTP client libraries whose classes are loaded.
 */
package io.ixdatra.reader;

import java.util.List;

/** The network view of a dump; debugPort is null when no debug agent address is found. */
record NetworkReport(List<SocketEntry> sockets, List<String> nameServers, String debugPort,
        List<ClientLibrary> clientLibraries) {

    /** A loaded HTTP client class: its dotted name and its class label. */
    record ClientLibrary(String className, String label) {
    }
}
