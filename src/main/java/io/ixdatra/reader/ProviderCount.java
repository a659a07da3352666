/*
 * One provider of a ServiceLoader, as ServiceLoaderScanner reads it.
 */
package io.ixdatra.reader;

/**
 * A provider class name and the address of the provider object the loader instantiated, 0 when
 * the provider was only discovered.
 */
record ProviderCount(String name, long instanceAddress) {
}
