/*
 * Tests three delta rules: how a path-prefix map picks the delta file for a repository path, that
 * a delta module context refuses source prefixes inside the resource folders, and that an unknown
 * delta label is refused.
 */
package com.talvovia.cm.engine.delta;

import java.nio.file.Paths;

import org.junit.Test;
import org.talvovia.cm.model.impl.GroupImpl;
import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.impl.ProjectImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DeltaRulesTest {

    @Test
    public void pathPrefixSourceMapTakesTheDeepestWholeNamePrefix() {
        final PathPrefixSourceMap map = DeltaModuleContext.createDefaultPathPrefixSourceMap();
        map.put("mine", "/hippo:configuration/hippo:modules/mine");
        // A prefix must match whole path names: ".../mine/x" goes to the "mine" file, while
        // ".../minefield" only shares characters with it and falls back to the default modules
        // file.
        assertEquals("config-delta-mine.yaml", map.getSourcePath("/hippo:configuration/hippo:modules/mine/x"));
        assertEquals("config-delta-modules.yaml", map.getSourcePath("/hippo:configuration/hippo:modules/minefield"));
        assertEquals("config-delta-hst.yaml", map.getSourcePath("/hst:hst/hst:sites"));
        // "/hst:hstfoo" is not below "/hst:hst", so it gets the catch-all file.
        assertEquals("config-delta.yaml", map.getSourcePath("/hst:hstfoo"));
        // This prefix has no leading slash and has a trailing one, yet the test expects it to
        // match the same path as "mine" and to win over it.
        map.put("other", "hippo:configuration/hippo:modules/mine/");
        assertEquals("config-delta-other.yaml", map.getSourcePath("/hippo:configuration/hippo:modules/mine"));
    }

    @Test
    public void deltaModuleContextRefusesSourcesInResourceFolders() {
        final ModuleImpl module = new ModuleImpl("m", new ProjectImpl("p", new GroupImpl("g")));
        for (String prefix : new String[] {"repository/delta", "configuration/delta"}) {
            try {
                // Both prefixes name folders that also hold exported resources, and the
                // constructor is expected to throw for each of them.
                new DeltaModuleContext(module, Paths.get("target"), new PathPrefixSourceMap(prefix));
                fail(prefix);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void deltaTypeRefusesAnUnknownLabel() {
        // "upd-node" is not among the labels the verifier writes (add-prop, upd-prop, del-prop,
        // add-node, ord-node, del-node).
        DeltaType.get("upd-node");
    }
}
