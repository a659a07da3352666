/*
 * One java.util.ServiceLoader instance as ServiceLoaderScanner reads it.
 */
package io.ixdatra.reader;

import java.util.List;

/**
 * A ServiceLoader: its address, service name, the raw reference of its class loader (0 for
 * none) and its providers sorted by name.
 */
record ServiceLoaderInfo(long address, String serviceName, long classLoader, List<ProviderCount> providers) {
}
