/*
 * One "provides" directive of a module descriptor, as ClassLoaderScanner.readServices reads it.
 */
package io.ixdatra.reader;

import java.util.List;

/** A service interface and the provider class names a module declares for it. */
record ServiceBinding(String service, List<String> providers) {
}
