/*
 * Tests verify mode of the repository start. Before each test, a repository is bootstrapped from
 * the base module and then changed outside any module source. The tests start it again with the
 * verify property set, capture what the verifier prints and inspect the delta files and resources
 * it exports. They also read the exported delta module back, apply a verifier config file, and
 * check an unchanged repository. The static verify helper is shared with the sites test and
 * expects MODULE_PATH/title to still read "Hello" afterwards.
 */
package com.talvovia.cm.engine.verifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import com.talvovia.cm.engine.delta.DeltaModuleContext;
import com.talvovia.cm.engine.delta.DeltaModuleReader;

import org.apache.commons.io.FileUtils;
import org.hippoecm.repository.HippoRepository;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talvovia.cm.model.impl.GroupImpl;
import org.talvovia.cm.model.impl.ModuleImpl;
import org.talvovia.cm.model.impl.ProjectImpl;
import org.talvovia.cm.model.parser.ParserException;

import static com.talvovia.repository.HippoEnterpriseRepositoryTest.MODULE_PATH;
import static com.talvovia.repository.HippoEnterpriseRepositoryTest.start;
import static com.talvovia.repository.HippoEnterpriseRepositoryTest.testModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConfigurationVerifierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repositoryFolder;
    private File exportFolder;

    /**
     * Each change here feeds an expected delta entry: a repository-only property, a new logo
     * binary, b moved before a, a referenceable "stale" node with a binary, and a content node
     * below "data".
     */
    @Before
    public void startAndChangeTheRepository() throws Exception {
        repositoryFolder = tmp.newFolder();
        exportFolder = new File(tmp.getRoot(), "export");
        final HippoRepository repository = start(repositoryFolder, testModule("base"));
        final Session session = repository.login("admin", "admin".toCharArray());
        final Node module = session.getNode(MODULE_PATH);
        module.setProperty("extra", "only in the repository");
        module.setProperty("logo", session.getValueFactory().createBinary(new ByteArrayInputStream("new logo".getBytes())));
        module.orderBefore("b", "a");
        final Node stale = module.addNode("stale", "nt:unstructured");
        stale.addMixin("mix:referenceable");
        stale.setProperty("data", session.getValueFactory().createBinary(new ByteArrayInputStream("stale bytes".getBytes())));
        module.getNode("data").addNode("content", "nt:unstructured");
        session.save();
        session.logout();
        repository.close();
        // The export path stays set for every test in this class; the @After method clears only
        // the config-file property.
        System.setProperty("repo.verify.configuration.exportpath", exportFolder.getPath());
    }

    @After
    public void clearConfigFile() {
        // Without this, the config file from appliesTheConfigFile would still apply to later tests
        // in the same JVM.
        System.clearProperty("repo.verify.configuration.configfile");
    }

    /**
     * Starts in verify mode and returns what the verifier printed.
     */
    public static String verify(final File repositoryFolder, final File... modules) throws Exception {
        // System.out is swapped for a buffer so the verifier's report can be returned. The finally
        // block restores it and clears verify mode, even when the start throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        System.setProperty("repo.verify.configuration", "true");
        try {
            final HippoRepository repository = start(repositoryFolder, modules);
            final Session session = repository.login("admin", "admin".toCharArray());
            // Verify mode must leave the repository as it was, so the bootstrapped title is still
            // there after the run.
            assertEquals("the repository is not changed", "Hello", session.getProperty(MODULE_PATH + "/title").getString());
            session.logout();
            repository.close();
        } finally {
            System.clearProperty("repo.verify.configuration");
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private String exported(final String name) throws Exception {
        return FileUtils.readFileToString(new File(exportFolder, name), StandardCharsets.UTF_8);
    }

    @Test
    public void writesEveryKindOfDeltaWithItsOrigins() throws Exception {
        final String printed = verify(repositoryFolder, testModule("base"), testModule("overlay"));
        // The total is the sum of the per-kind counts checked next: 1 + 4 + 2 + 1 + 1 + 2 = 11.
        assertTrue(printed, printed.contains("detected 11 changes"));
        for (String count : new String[] {"add-prop: 1", "upd-prop: 4", "del-prop: 2", "add-node: 1", "ord-node: 1", "del-node: 2"}) {
            assertTrue(printed, printed.contains(count));
        }
        final String delta = exported("config-delta-modules.yaml");
        // Expected order of these entries within the delta file; each must appear after the one
        // before it.
        final String[] sorted = {"ord-node:" + MODULE_PATH + ":", "upd-prop:" + MODULE_PATH + "/jcr:mixinTypes",
                "add-prop:" + MODULE_PATH + "/added", "add-node:" + MODULE_PATH + "/fresh",
                "del-node:" + MODULE_PATH + "/gone", "del-node:" + MODULE_PATH + "/stale"};
        // Starting at -1 only requires the first entry to be present. A missing later entry gives
        // indexOf -1, which is not greater than the previous index, so the check fails.
        int previous = -1;
        for (String entry : sorted) {
            final int index = delta.indexOf(entry);
            assertTrue(entry + " after the one before it in\n" + delta, index > previous);
            previous = index;
        }
        // These four entries may appear anywhere in the file.
        for (String entry : new String[] {"del-prop:" + MODULE_PATH + "/extra", "del-prop:" + MODULE_PATH + "/obsolete",
                "upd-prop:" + MODULE_PATH + "/text", "upd-prop:" + MODULE_PATH + "/title"}) {
            assertTrue(entry, delta.contains(entry));
        }
        assertTrue(delta, delta.contains("module: my-group/my-project/my-overlay"));
        assertTrue(delta, delta.contains("source: changes.yaml"));
        assertTrue(delta, delta.contains("title: Changed"));
        assertTrue(delta, delta.contains(".meta:delete: true"));
        assertTrue(delta, delta.contains("operation: delete"));
        assertTrue(delta, delta.contains("resource: configuration/my-group/my-project/my-overlay/text.txt"));
        // The node added below "data" in setup must not appear, so no path containing "/content"
        // may be written.
        assertFalse("content below a content node is no configuration", delta.contains("/content"));
        assertEquals("plain", exported("repository/text.txt"));
        assertTrue(delta, delta.contains("resource: repository/data.bin"));
        assertTrue(delta, delta.contains("jcr:uuid"));
        // The stale node's binary is exported with the bytes written in setup, and its jcr:uuid is
        // kept because setup made it referenceable.
        assertEquals("stale bytes", exported("repository/data.bin"));
        // Every resource path that the delta names must exist as a file below the export folder.
        final Matcher resource = Pattern.compile("resource: ((repository|configuration)/\\S+)").matcher(delta);
        while (resource.find()) {
            assertTrue(resource.group(1), new File(exportFolder, resource.group(1)).isFile());
        }
        // Each row is {test module, module name, resource}. For example, base's
        // hcm-config/images/logo.png must be copied unchanged to
        // configuration/my-group/my-project/my-module/images/logo.png.
        for (String[] configured : new String[][] {{"overlay", "my-overlay", "/text.txt"}, {"base", "my-module", "/images/logo.png"},
                {"base", "my-module", "/note.txt"}}) {
            assertTrue(configured[2], FileUtils.contentEquals(new File(testModule(configured[0]), "hcm-config" + configured[2]),
                    new File(exportFolder, "configuration/my-group/my-project/" + configured[1] + configured[2])));
        }
        // The repository's changed logo goes under repository/, apart from the configured copy
        // checked above.
        assertEquals("new logo", exported("repository/images/logo.png"));
    }

    @Test
    public void readsTheDeltaModuleBack() throws Exception {
        verify(repositoryFolder, testModule("base"), testModule("overlay"));
        final ModuleImpl module = new ModuleImpl("delta", new ProjectImpl("project", new GroupImpl("group")));
        // The exported folder is read back as a module with the default prefix map and must parse
        // without error.
        final DeltaModuleContext context = new DeltaModuleContext(module, exportFolder.toPath(), DeltaModuleContext.createDefaultPathPrefixSourceMap());
        new DeltaModuleReader().readModule(module, context, true);

        // An unclosed flow sequence makes the file unparseable; the ParserException message must
        // name the file.
        FileUtils.write(new File(exportFolder, "config-delta-modules.yaml"), "definitions: [\n", StandardCharsets.UTF_8);
        try {
            new DeltaModuleReader().readModule(module, context, true);
            fail("a broken delta file");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("config-delta-modules.yaml"));
        }
    }

    @Test
    public void appliesTheConfigFile() throws Exception {
        final File configFile = tmp.newFile("verify.yaml");
        // The config file ignores MODULE_PATH/fresh, filters uuids below /hippo:configuration and
        // maps MODULE_PATH to the file name "mymodule".
        FileUtils.write(configFile, "config:\n  export:\n    ignorepaths: [" + MODULE_PATH + "/fresh]\n"
                + "    filteruuidpaths: [/hippo:configuration/**]\n"
                + "    path-prefix-source-mapping:\n      " + MODULE_PATH + ": mymodule\n", StandardCharsets.UTF_8);
        System.setProperty("repo.verify.configuration.configfile", configFile.getPath());
        verify(repositoryFolder, testModule("base"), testModule("overlay"));
        // With the mapping, no entry under MODULE_PATH lands in the default modules file, so that
        // file is not written.
        assertFalse(new File(exportFolder, "config-delta-modules.yaml").exists());
        final String delta = exported("config-delta-mymodule.yaml");
        assertTrue(delta, delta.contains("del-node:" + MODULE_PATH + "/stale"));
        assertFalse(delta, delta.contains("/fresh"));
        assertFalse(delta, delta.contains("jcr:uuid"));

        // A config file path that does not exist must make the start fail, with this text in the
        // message.
        System.setProperty("repo.verify.configuration.configfile", new File(tmp.getRoot(), "missing.yaml").getPath());
        try {
            verify(repositoryFolder, testModule("base"));
            fail("a missing config file");
        } catch (RepositoryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ConfigurationVerifier config file not found"));
        }
    }

    @Test
    public void findsNoChangesInAnEqualRepository() throws Exception {
        // A fresh folder replaces the one changed in setup, so the repository matches the base
        // module exactly.
        repositoryFolder = tmp.newFolder();
        start(repositoryFolder, testModule("base")).close();
        assertTrue(verify(repositoryFolder, testModule("base")).contains("detected no changes"));
    }
}
