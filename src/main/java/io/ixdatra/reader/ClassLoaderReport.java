/*
 * What ClassLoaderScanner finds: one entry per class-loader instance in the dump.
 */
package io.ixdatra.reader;

import java.util.List;

/** The class loaders of a dump, in heap order. */
record ClassLoaderReport(List<ClassLoaderInfo> loaders) {
}
