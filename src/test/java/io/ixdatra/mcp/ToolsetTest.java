/*
 * Checks how Toolset.parseToolsets reads a comma list. A signed first token starts from all
 * toolsets and a bare one starts from none; + adds and - removes, and case and blank tokens are
 * ignored.
 */
package io.ixdatra.mcp;

import org.junit.jupiter.api.Test;

import java.util.EnumSet;

import static io.ixdatra.mcp.Toolset.GC_LOG;
import static io.ixdatra.mcp.Toolset.HEAP_DUMP;
import static io.ixdatra.mcp.Toolset.THREAD_DUMP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The --toolsets grammar of Toolset.parseToolsets. */
class ToolsetTest {

    @Test
    void signedTokensStartFromAllAndBareOnesFromNone() {
        assertEquals(EnumSet.of(THREAD_DUMP, GC_LOG), Toolset.parseToolsets("-heap-dump"));
        assertEquals(EnumSet.of(GC_LOG), Toolset.parseToolsets(" , GC-Log,"));
        assertEquals(EnumSet.of(HEAP_DUMP, GC_LOG), Toolset.parseToolsets("heap-dump,+gc-log"));
        assertEquals(EnumSet.of(HEAP_DUMP, THREAD_DUMP), Toolset.parseToolsets("all,-gc-log"));
        // default and all stand for their whole sets inside a list.
        assertEquals(Toolset.defaultToolsets(), Toolset.parseToolsets("heap-dump,default"));
        assertEquals(Toolset.allToolsets(), Toolset.parseToolsets("default,+heap-dump"));
    }

    @Test
    void badValuesAreRefused() {
        // Refused: an unknown name, -all, a list of only blanks and commas, and gc-log removed
        // right after being named.
        for (final String value : new String[] {"nope", "-all", " , ", "gc-log,-gc-log"}) {
            assertThrows(IllegalArgumentException.class, () -> Toolset.parseToolsets(value), value);
        }
    }
}
