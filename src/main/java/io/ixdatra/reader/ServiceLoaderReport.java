/*
 * What ServiceLoaderScanner finds: one entry per java.util.ServiceLoader instance.
 */
package io.ixdatra.reader;

import java.util.List;

/** The ServiceLoader instances of a dump, ordered by address. */
record ServiceLoaderReport(List<ServiceLoaderInfo> loaders) {
}
