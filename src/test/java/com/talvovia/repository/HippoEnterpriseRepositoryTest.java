/*
 * Supplies the start and testModule helpers that the verifier tests reuse, and tests a normal
 * start. start puts the module folders on the thread context class loader, where the repository
 * startup looks for module sources, and then creates the repository. One test checks the content
 * bootstrapped from the base module. The other checks that a broken module source makes the start
 * fail with the file's name in the message.
 */
package com.talvovia.repository;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.hippoecm.repository.HippoRepository;
import org.hippoecm.repository.util.NodeIterable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HippoEnterpriseRepositoryTest {

    public static final String MODULE_PATH = "/hippo:configuration/hippo:modules/mymodule";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts as the web application does: the module folders on the context class loader.
     */
    public static HippoRepository start(final File repositoryFolder, final File... moduleFolders) throws Exception {
        final List<URL> urls = new ArrayList<>();
        for (File folder : moduleFolders) {
            urls.add(folder.toURI().toURL());
        }
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The new loader delegates to the previous context loader, so the module folders are added
        // to what is already visible. The finally block restores the previous loader even if
        // creation throws.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), previous));
        try {
            // A null configuration is passed here, so no custom repository.xml is used.
            return HippoEnterpriseRepository.create(repositoryFolder.getPath(), null);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    public static File testModule(final String name) {
        // The path is relative to the working directory, so tests must run from the project
        // folder.
        return new File("src/test/modules", name);
    }

    @Test
    public void startsAloneAndBootstrapsTheConfiguration() throws Exception {
        final HippoRepository repository = start(tmp.newFolder(), testModule("base"));
        final Session session = repository.login("admin", "admin".toCharArray());
        try {
            final Node module = session.getNode(MODULE_PATH);
            assertTrue(module.isNodeType("mix:referenceable"));
            assertEquals("Hello", module.getProperty("title").getString());
            assertEquals(PropertyType.LONG, module.getProperty("count").getType());
            assertEquals("b", module.getProperty("tags").getValues()[1].getString());
            assertEquals(PropertyType.NAME, module.getProperty("target").getType());
            assertEquals("PNG logo bytes\n", IOUtils.toString(module.getProperty("logo").getBinary().getStream(), StandardCharsets.UTF_8));
            assertEquals("a note\n", module.getProperty("gone/note").getString());
            final List<String> children = new ArrayList<>();
            for (Node child : new NodeIterable(module.getNodes())) {
                children.add(child.getName());
            }
            // Children keep the order the base module defines; the verifier test later moves b
            // before a.
            assertEquals(List.of("a", "b", "gone", "data"), children);
        } finally {
            session.logout();
            repository.close();
        }
    }

    @Test
    public void startFailsNamingTheBrokenSource() throws Exception {
        // Both sources must fail: the first is well-formed YAML defining a node under "/nowhere",
        // and the second has an unclosed flow sequence.
        assertStartFails("definitions:\n  config:\n    /nowhere/mymodule:\n      jcr:primaryType: nt:unstructured\n");
        assertStartFails("definitions:\n  config: [\n");
    }

    private void assertStartFails(final String source) throws Exception {
        final File module = tmp.newFolder();
        // This minimal module descriptor lets the folder be picked up as module g/p/m, so
        // broken.yaml is read as one of its config sources.
        FileUtils.write(new File(module, "hcm-module.yaml"), "group: g\nproject: p\nmodule: m\n", StandardCharsets.UTF_8);
        Files.createDirectories(module.toPath().resolve("hcm-config"));
        FileUtils.write(new File(module, "hcm-config/broken.yaml"), source, StandardCharsets.UTF_8);
        try {
            // close() runs only if the start unexpectedly succeeds, so no repository is left open
            // before fail is reached.
            start(tmp.newFolder(), module).close();
            fail("start with a broken source");
        } catch (RepositoryException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("broken.yaml"));
        }
    }
}
