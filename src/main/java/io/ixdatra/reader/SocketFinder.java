/*
 * Builds a network report from a parsed heap dump by walking every object once and matching its
 * exact type against JDK socket, channel and DNS resolver classes. Fields of each matching object
 * are read by name through HeapGraph, and references are converted to object indices. Socket
 * addresses are followed through their holder objects down to a raw IPv4 int or IPv6 byte array,
 * which AddressFormatter renders as text. The results are bundled into one unmodifiable
 * NetworkReport: the sockets, the name servers, a JDWP debug address taken from system properties,
 * and which known HTTP client classes are loaded.
 */
package io.ixdatra.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SocketFinder {

    private static final Logger log = LoggerFactory.getLogger(SocketFinder.class);

    /**
     * Static-only helper; the private constructor keeps it from being instantiated.
     */
    private SocketFinder() {
    }

    /**
     * Makes a single pass over every object index, so the cost is linear in the heap size. The
     * branches form an else-if chain, so each object matches at most one class. A class missing
     * from the dump gets a negative id, and its branch is disabled because every branch first
     * checks that the id is non-negative.
     */
    static NetworkReport scan(HeapGraph heap) {
        // These are exact class ids; subclasses have their own ids and are not matched by the
        // equality tests below.
        long serverSocketClassId = heap.findClassId("java/net/ServerSocket");
        long serverSocketChannelClassId = heap.findClassId("sun/nio/ch/ServerSocketChannelImpl");
        long socketClassId = heap.findClassId("java/net/Socket");
        long socketChannelClassId = heap.findClassId("sun/nio/ch/SocketChannelImpl");
        long datagramSocketClassId = heap.findClassId("java/net/DatagramSocket");
        long datagramChannelClassId = heap.findClassId("sun/nio/ch/DatagramChannelImpl");
        long resolverConfigClassId = heap.findClassId("sun/net/dns/ResolverConfigurationImpl");

        List<SocketEntry> sockets = new ArrayList<>();
        List<String> nameServers = new ArrayList<>();

        // Objects are visited by dense index, not by heap address; get and indexOf convert
        // between the two. Index 0 is the graph's sentinel.
        long count = heap.addressIndex.size();
        for (long idx = 1; idx < count; idx++) {
            long typeId = heap.typeIds.get(idx);

            if (serverSocketClassId >= 0 && typeId == serverSocketClassId) {
                long addr = heap.addressIndex.get(idx);
                // The type id doubles as an index into heap.records, giving the class record whose
                // field layout fieldIndex searches by name.
                HeapRecord rec = heap.records[(int) typeId];
                long[] fieldValues = heap.fieldValues(idx);
                int implFieldIdx = heap.fieldIndex(rec, "impl");
                // fieldIndex returns a negative value for an undeclared field. The length check
                // guards against a value array shorter than the layout, and a zero reference means
                // the field was null. The same three-part guard is used for every field read
                // below.
                if (implFieldIdx >= 0 && implFieldIdx < fieldValues.length && fieldValues[implFieldIdx] != 0) {
                    // A negative index means the referenced impl object is not in the dump, and
                    // the socket is then skipped.
                    long implIdx = heap.addressIndex.indexOf(fieldValues[implFieldIdx]);
                    if (implIdx >= 0) {
                        // Server sockets are recorded even when the port could not be read; in
                        // that case getLocalPort supplies -1.
                        int port = getLocalPort(heap, implIdx);
                        String localAddr = getAddress(heap, implIdx);
                        sockets.add(new SocketEntry(addr, "java.net.ServerSocket",
                                heap.classLabel(typeId), "SERVER_TCP", localAddr, port, null, 0));
                    }
                }
            } else if (serverSocketChannelClassId >= 0 && typeId == serverSocketChannelClassId) {
                long addr = heap.addressIndex.get(idx);
                HeapRecord rec = heap.records[(int) typeId];
                long[] fieldValues = heap.fieldValues(idx);
                int localIdx = heap.fieldIndex(rec, "localAddress");
                if (localIdx >= 0 && localIdx < fieldValues.length && fieldValues[localIdx] != 0) {
                    // readSocketAddress yields {address reference, port}. A zero address reference
                    // leaves the bound address null rather than dropping the entry.
                    long[] local = readSocketAddress(heap, fieldValues[localIdx]);
                    if (local != null) {
                        String localAddr = local[0] != 0 ? formatAddress(heap, local[0]) : null;
                        int port = (int) local[1];
                        sockets.add(new SocketEntry(addr, "sun.nio.ch.ServerSocketChannelImpl",
                                heap.classLabel(typeId), "SERVER_TCP", localAddr, port, null, 0));
                    }
                }
            } else if (socketClassId >= 0 && typeId == socketClassId) {
                long addr = heap.addressIndex.get(idx);
                HeapRecord rec = heap.records[(int) typeId];
                long[] fieldValues = heap.fieldValues(idx);
                // For a plain Socket the bound local address is not read. Only the local port, the
                // peer's port and the peer's address come from the impl object.
                int implFieldIdx = heap.fieldIndex(rec, "impl");
                if (implFieldIdx >= 0 && implFieldIdx < fieldValues.length && fieldValues[implFieldIdx] != 0) {
                    long implIdx = delegateOf(heap, heap.addressIndex.indexOf(fieldValues[implFieldIdx]));
                    if (implIdx >= 0) {
                        int localPort = getLocalPort(heap, implIdx);
                        HeapRecord implRec = heap.records[(int) heap.typeIds.get(implIdx)];
                        long[] implValues = heap.fieldValues(implIdx);
                        int remotePort = 0;
                        int portIdx = heap.fieldIndex(implRec, "port");
                        if (portIdx >= 0 && portIdx < implValues.length) {
                            remotePort = (int) implValues[portIdx];
                        }
                        String remoteAddr = getAddress(heap, implIdx);
                        // A socket with neither a positive remote port nor a remote address is
                        // dropped. For example, remotePort 0 with a null address adds nothing,
                        // while remotePort 443 on its own is enough.
                        if (remotePort > 0 || remoteAddr != null) {
                            sockets.add(new SocketEntry(addr, "java.net.Socket",
                                    heap.classLabel(typeId), "CLIENT_TCP", null, localPort, remoteAddr, remotePort));
                        }
                    }
                }
            } else if (socketChannelClassId >= 0 && typeId == socketChannelClassId) {
                long addr = heap.addressIndex.get(idx);
                HeapRecord rec = heap.records[(int) typeId];
                long[] fieldValues = heap.fieldValues(idx);
                int localIdx = heap.fieldIndex(rec, "localAddress");
                int remoteIdx = heap.fieldIndex(rec, "remoteAddress");

                String localAddr = null;
                // The local port starts at -1 to mark it as unknown. The remote port starts at 0
                // so that the connected test below fails when no remote side is read.
                int localPort = -1;
                if (localIdx >= 0 && localIdx < fieldValues.length && fieldValues[localIdx] != 0) {
                    long[] local = readSocketAddress(heap, fieldValues[localIdx]);
                    if (local != null) {
                        localAddr = local[0] != 0 ? formatAddress(heap, local[0]) : null;
                        localPort = (int) local[1];
                    }
                }

                String remoteAddr = null;
                int remotePort = 0;
                if (remoteIdx >= 0 && remoteIdx < fieldValues.length && fieldValues[remoteIdx] != 0) {
                    long[] remote = readSocketAddress(heap, fieldValues[remoteIdx]);
                    if (remote != null) {
                        remoteAddr = remote[0] != 0 ? formatAddress(heap, remote[0]) : null;
                        remotePort = (int) remote[1];
                    }
                }

                // Same connected test as for Socket: channels without a remote endpoint are not
                // reported.
                if (remotePort > 0 || remoteAddr != null) {
                    sockets.add(new SocketEntry(addr, "sun.nio.ch.SocketChannelImpl",
                            heap.classLabel(typeId), "CLIENT_TCP", localAddr, localPort, remoteAddr, remotePort));
                }
            } else if (datagramSocketClassId >= 0 && typeId == datagramSocketClassId) {
                long addr = heap.addressIndex.get(idx);
                HeapRecord rec = heap.records[(int) typeId];
                long[] fieldValues = heap.fieldValues(idx);
                int implFieldIdx = heap.fieldIndex(rec, "impl");
                if (implFieldIdx >= 0 && implFieldIdx < fieldValues.length && fieldValues[implFieldIdx] != 0) {
                    long implIdx = heap.addressIndex.indexOf(fieldValues[implFieldIdx]);
                    if (implIdx >= 0) {
                        HeapRecord implRec = heap.records[(int) heap.typeIds.get(implIdx)];
                        long[] implValues = heap.fieldValues(implIdx);
                        int localPort = -1;
                        // The datagram impl field read here is "localPort", unlike the "localport"
                        // that getLocalPort reads from stream socket impls.
                        int lpIdx = heap.fieldIndex(implRec, "localPort");
                        if (lpIdx >= 0 && lpIdx < implValues.length) {
                            localPort = (int) implValues[lpIdx];
                        }
                        int addrIdx = heap.fieldIndex(implRec, "localAddress");
                        String localAddr = null;
                        if (addrIdx >= 0 && addrIdx < implValues.length && implValues[addrIdx] != 0) {
                            localAddr = formatAddress(heap, implValues[addrIdx]);
                        }
                        // Datagram sockets with a port of -1 or 0 are omitted, while a port of 53
                        // would be recorded.
                        if (localPort > 0) {
                            sockets.add(new SocketEntry(addr, "java.net.DatagramSocket",
                                    heap.classLabel(typeId), "UDP", localAddr, localPort, null, 0));
                        }
                    }
                }
            } else if (datagramChannelClassId >= 0 && typeId == datagramChannelClassId) {
                long addr = heap.addressIndex.get(idx);
                HeapRecord rec = heap.records[(int) typeId];
                long[] fieldValues = heap.fieldValues(idx);
                int localIdx = heap.fieldIndex(rec, "localAddress");
                if (localIdx >= 0 && localIdx < fieldValues.length && fieldValues[localIdx] != 0) {
                    long[] local = readSocketAddress(heap, fieldValues[localIdx]);
                    if (local != null) {
                        String localAddr = local[0] != 0 ? formatAddress(heap, local[0]) : null;
                        int port = (int) local[1];
                        // As for DatagramSocket, only channels with a positive bound port are
                        // reported.
                        if (port > 0) {
                            sockets.add(new SocketEntry(addr, "sun.nio.ch.DatagramChannelImpl",
                                    heap.classLabel(typeId), "UDP", localAddr, port, null, 0));
                        }
                    }
                }
            } else if (resolverConfigClassId >= 0 && typeId == resolverConfigClassId) {
                // Only the resolver's name server list is collected, and duplicates across several
                // resolver instances are kept.
                HeapRecord rec = heap.records[(int) typeId];
                long[] fieldValues = heap.fieldValues(idx);
                int nsIdx = heap.fieldIndex(rec, "nameservers");
                if (nsIdx >= 0 && nsIdx < fieldValues.length && fieldValues[nsIdx] != 0) {
                    nameServers.addAll(readStringList(heap, fieldValues[nsIdx]));
                }
            }
        }

        String debugPort = null;
        // Any exception here is swallowed, so the socket results are still returned. debugPort
        // then stays null, or keeps a value assigned before the failure.
        try {
            Map<String, String> props = JvmFacts.readSystemProperties(heap);
            // The listener address property is preferred; the command line is parsed only when
            // that property is absent.
            debugPort = props.get("sun.jdwp.listenerAddress");
            if (debugPort == null) {
                // The JDWP agent publishes its address among the agent properties (VMSupport.agentProps).
                long agentProps = heap.addressIndex.indexOf(heap.fieldAddress(heap.findClassId("jdk/internal/vm/VMSupport"), "agentProps"));
                if (agentProps > 0) debugPort = MapReader.readMap(heap, agentProps).get("sun.jdwp.listenerAddress");
            }
            if (debugPort == null) {
                String cmd = props.get("sun.java.command");
                if (cmd != null && cmd.contains("jdwp")) {
                    int addrIdx = cmd.indexOf("address=");
                    if (addrIdx >= 0) {
                        // Takes the text after the first "address=" and cuts it at the next comma
                        // or space, whichever comes first. For
                        // "jdwp=transport=dt_socket,address=*:5005 app.Main" the remainder is
                        // "*:5005 app.Main". It has no comma and a space at index 6, so the result
                        // is "*:5005".
                        String after = cmd.substring(addrIdx + "address=".length());
                        int end = after.length();
                        int commaIdx = after.indexOf(',');
                        int spaceIdx = after.indexOf(' ');
                        if (commaIdx >= 0) end = Math.min(end, commaIdx);
                        if (spaceIdx >= 0) end = Math.min(end, spaceIdx);
                        debugPort = after.substring(0, end);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Could not read the debug address from the dump: {}", e.getMessage());
        }

        List<NetworkReport.ClientLibrary> clientLibs = new ArrayList<>();
        // Only class presence is checked: a library counts if its class is loaded in the dump,
        // whether or not any instance exists.
        String[] libClasses = {"jdk/internal/net/http/HttpClientImpl", "okhttp3/OkHttpClient",
                "com/squareup/okhttp/OkHttpClient", "org/apache/http/impl/client/CloseableHttpClient"};
        for (String libClass : libClasses) {
            long cid = heap.findClassId(libClass);
            if (cid >= 0) {
                // Slash-separated internal names are shown with dots, so "okhttp3/OkHttpClient"
                // becomes "okhttp3.OkHttpClient".
                clientLibs.add(new NetworkReport.ClientLibrary(libClass.replace('/', '.'), heap.classLabel(cid)));
            }
        }

        // List.copyOf returns unmodifiable lists and rejects null elements. That is not a problem
        // here, because every add passes a new object or a string already checked for null.
        return new NetworkReport(List.copyOf(sockets), List.copyOf(nameServers), debugPort,
                List.copyOf(clientLibs));
    }

    /**
     * A client Socket's impl is a SOCKS wrapper (DelegatingSocketImpl) whose "delegate" holds the
     * socket's state; returns that delegate's index, else the impl index unchanged.
     */
    private static long delegateOf(HeapGraph heap, long implIdx) {
        if (implIdx < 0) return implIdx;
        HeapRecord implRec = heap.records[(int) heap.typeIds.get(implIdx)];
        long[] implValues = heap.fieldValues(implIdx);
        int d = heap.fieldIndex(implRec, "delegate");
        long delegate = d >= 0 && d < implValues.length && implValues[d] != 0 ? heap.addressIndex.indexOf(implValues[d]) : -1;
        return delegate > 0 ? delegate : implIdx;
    }

    /**
     * Reads the "localport" slot of the impl object at the given index and keeps only its low 32
     * bits through the int cast. Returns -1 when the impl's class declares no such field.
     */
    private static int getLocalPort(HeapGraph heap, long implIdx) {
        HeapRecord implRec = heap.records[(int) heap.typeIds.get(implIdx)];
        long[] implValues = heap.fieldValues(implIdx);
        int localPortIdx = heap.fieldIndex(implRec, "localport");
        if (localPortIdx >= 0 && localPortIdx < implValues.length) {
            return (int) implValues[localPortIdx];
        }
        return -1;
    }

    /**
     * Works like getLocalPort but reads "port", and falls back to 0 rather than -1.
     */
    private static int getPort(HeapGraph heap, long implIdx) {
        HeapRecord implRec = heap.records[(int) heap.typeIds.get(implIdx)];
        long[] implValues = heap.fieldValues(implIdx);
        int portIdx = heap.fieldIndex(implRec, "port");
        if (portIdx >= 0 && portIdx < implValues.length) {
            return (int) implValues[portIdx];
        }
        return 0;
    }

    /**
     * Resolves the impl's "address" reference to text through formatAddress. The result is null
     * when the field is missing, null or cannot be resolved.
     */
    private static String getAddress(HeapGraph heap, long implIdx) {
        HeapRecord implRec = heap.records[(int) heap.typeIds.get(implIdx)];
        long[] implValues = heap.fieldValues(implIdx);
        int addrIdx = heap.fieldIndex(implRec, "address");
        if (addrIdx >= 0 && addrIdx < implValues.length && implValues[addrIdx] != 0) {
            return formatAddress(heap, implValues[addrIdx]);
        }
        return null;
    }

    /**
     * Turns a reference to an InetAddress object into text, returning null at any missing link
     * instead of throwing. IPv6 objects are recognised by their exact class name and read through
     * holder6.ipaddress. All other objects are read through holder.address as a 32-bit int.
     */
    private static String formatAddress(HeapGraph heap, long inetAddrAddr) {
        if (inetAddrAddr == 0) return null;
        long idx = heap.addressIndex.indexOf(inetAddrAddr);
        if (idx < 0) return null;
        HeapRecord rec = heap.records[(int) heap.typeIds.get(idx)];
        long[] fieldValues = heap.fieldValues(idx);
        String className = heap.strings.stringAt(rec.nameIndex());

        // An IPv6 address that cannot be read returns null here and never falls through to the
        // IPv4 path below.
        if ("java/net/Inet6Address".equals(className)) {
            int holder6Idx = heap.fieldIndex(rec, "holder6");
            if (holder6Idx >= 0 && holder6Idx < fieldValues.length && fieldValues[holder6Idx] != 0) {
                long h6idx = heap.addressIndex.indexOf(fieldValues[holder6Idx]);
                if (h6idx >= 0) {
                    HeapRecord h6Rec = heap.records[(int) heap.typeIds.get(h6idx)];
                    long[] h6Values = heap.fieldValues(h6idx);
                    int ipIdx = heap.fieldIndex(h6Rec, "ipaddress");
                    if (ipIdx >= 0 && ipIdx < h6Values.length && h6Values[ipIdx] != 0) {
                        long ipArrIdx = heap.addressIndex.indexOf(h6Values[ipIdx]);
                        if (ipArrIdx >= 0) {
                            byte[] bytes = heap.readBytes(ipArrIdx);
                            // Only a full 16-byte array is formatted; an array of any other size
                            // yields null.
                            if (bytes != null && bytes.length == 16) {
                                return AddressFormatter.formatIpv6(bytes);
                            }
                        }
                    }
                }
            }
            return null;
        }

        int holderIdx = heap.fieldIndex(rec, "holder");
        if (holderIdx >= 0 && holderIdx < fieldValues.length && fieldValues[holderIdx] != 0) {
            long holderObjIdx = heap.addressIndex.indexOf(fieldValues[holderIdx]);
            if (holderObjIdx < 0) return null;
            HeapRecord holderRec = heap.records[(int) heap.typeIds.get(holderObjIdx)];
            long[] holderValues = heap.fieldValues(holderObjIdx);
            int addrIdx = heap.fieldIndex(holderRec, "address");
            if (addrIdx >= 0 && addrIdx < holderValues.length) {
                // Once the holder resolves and declares the field, a string is always returned,
                // even when the stored int is 0.
                int addr = (int) holderValues[addrIdx];
                return AddressFormatter.formatIpv4(addr);
            }
        }
        return null;
    }

    /**
     * Follows a socket address object's holder to its "addr" reference and "port" int, packed as
     * {addr, port}. A missing addr field gives 0, which callers treat as no address, and a missing
     * port field gives -1. Null means the object or its holder could not be resolved, and callers
     * then record nothing for that side.
     */
    private static long[] readSocketAddress(HeapGraph heap, long saAddr) {
        if (saAddr == 0) return null;
        long idx = heap.addressIndex.indexOf(saAddr);
        if (idx < 0) return null;
        HeapRecord rec = heap.records[(int) heap.typeIds.get(idx)];
        long[] fieldValues = heap.fieldValues(idx);
        int holderIdx = heap.fieldIndex(rec, "holder");
        if (holderIdx >= 0 && holderIdx < fieldValues.length && fieldValues[holderIdx] != 0) {
            long holderObjIdx = heap.addressIndex.indexOf(fieldValues[holderIdx]);
            if (holderObjIdx < 0) return null;
            HeapRecord holderRec = heap.records[(int) heap.typeIds.get(holderObjIdx)];
            long[] holderValues = heap.fieldValues(holderObjIdx);
            int addrIdx = heap.fieldIndex(holderRec, "addr");
            int portIdx = heap.fieldIndex(holderRec, "port");
            long addr = addrIdx >= 0 && addrIdx < holderValues.length ? holderValues[addrIdx] : 0;
            int port = portIdx >= 0 && portIdx < holderValues.length ? (int) holderValues[portIdx] : -1;
            return new long[]{addr, port};
        }
        return null;
    }

    /**
     * Reads the strings of a list object through its "elementData" backing array. It returns an
     * empty list rather than null when anything cannot be resolved, so callers can call addAll on
     * the result without checking it.
     */
    private static List<String> readStringList(HeapGraph heap, long listAddr) {
        List<String> result = new ArrayList<>();
        if (listAddr == 0) return result;
        long idx = heap.addressIndex.indexOf(listAddr);
        if (idx < 0) return result;
        HeapRecord rec = heap.records[(int) heap.typeIds.get(idx)];
        long[] fieldValues = heap.fieldValues(idx);
        int elemIdx = heap.fieldIndex(rec, "elementData");
        if (elemIdx >= 0 && elemIdx < fieldValues.length && fieldValues[elemIdx] != 0) {
            long arrIdx = heap.addressIndex.indexOf(fieldValues[elemIdx]);
            if (arrIdx < 0) return result;
            long[] elements = heap.arrayElements(arrIdx);
            for (long elem : elements) {
                // Zero slots, such as unused capacity, are skipped. Elements that do not resolve
                // or do not read as strings are skipped as well.
                if (elem != 0) {
                    long strIdx = heap.addressIndex.indexOf(elem);
                    if (strIdx >= 0) {
                        String s = heap.stringOf(strIdx);
                        if (s != null) result.add(s);
                    }
                }
            }
        }
        return result;
    }
}
