/*
 * Tests the configuration verifier when a site web application is registered. The first test
 * changes a property under the site's hst path in a repository bootstrapped from the base module.
 * It then expects verification to export that change to the hst delta file, credited to the site
 * module. The second test registers an empty folder as a site and expects verification to fail
 * with a FileNotFoundException as root cause. The webapp context registry is process-wide and
 * neither test unregisters its site, so the name order fixes which sites each test sees.
 */
package com.talvovia.cm.engine.verifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hippoecm.repository.HippoRepository;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.talvovia.cms7.services.context.HippoWebappContext;
import org.talvovia.cms7.services.context.HippoWebappContextRegistry;

import static com.talvovia.cm.engine.verifier.ConfigurationVerifierTest.verify;
import static com.talvovia.repository.HippoEnterpriseRepositoryTest.start;
import static com.talvovia.repository.HippoEnterpriseRepositoryTest.testModule;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs with the sites mode system property that the build sets for all tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigurationVerifierSitesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Registers a site whose context, as a servlet container does, serves only resource paths beginning with "/".
     */
    private static void registerSite(final File folder) throws Exception {
        // The null parent means this loader sees only the site folder, not the test classpath.
        final ClassLoader classLoader = new URLClassLoader(new URL[] {folder.toURI().toURL()}, null);
        // The proxy answers getClassLoader with that loader. Every other call reads args[0] as a
        // path and resolves it against the folder only when it starts with "/", after stripping
        // the slash: "/META-INF/hcm-site.yaml" becomes "META-INF/hcm-site.yaml", and
        // "META-INF/hcm-site.yaml" gives null.
        final ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, method, args) -> "getClassLoader".equals(method.getName()) ? classLoader
                        : ((String) args[0]).startsWith("/") ? classLoader.getResourceAsStream(((String) args[0]).substring(1)) : null);
        HippoWebappContextRegistry.get().register(new HippoWebappContext(HippoWebappContext.Type.SITE, context));
    }

    @Test
    public void a_writesTheSiteDeltaToTheHstSource() throws Exception {
        // The site is registered before the first start, so the base bootstrap already runs with
        // it.
        registerSite(testModule("site"));
        final File repositoryFolder = tmp.newFolder();
        final File exportFolder = new File(tmp.getRoot(), "export");
        final HippoRepository repository = start(repositoryFolder, testModule("base"));
        final Session session = repository.login("admin", "admin".toCharArray());
        // The repository is changed directly, outside any module source, so the later verify run
        // has exactly one difference to report.
        session.getNode("/hst:mysite/hst:sites").setProperty("title", "Changed in the repository");
        session.save();
        session.logout();
        repository.close();

        System.setProperty("repo.verify.configuration.exportpath", exportFolder.getPath());
        assertTrue(verify(repositoryFolder, testModule("base")).contains("detected 1 changes"));
        final String delta = FileUtils.readFileToString(new File(exportFolder, "config-delta-hst.yaml"), StandardCharsets.UTF_8);
        assertTrue(delta, delta.contains("upd-prop:/hst:mysite/hst:sites/title"));
        assertTrue(delta, delta.contains("module: my-group/my-site/my-site-module"));
    }

    @Test
    public void b_refusesASiteWithoutHcmSiteYaml() throws Exception {
        final File repositoryFolder = tmp.newFolder();
        // The repository is created and closed before the empty site is registered, so only the
        // verify run can meet the missing file.
        start(repositoryFolder, testModule("base")).close();
        registerSite(tmp.newFolder());
        try {
            verify(repositoryFolder, testModule("base"));
            fail("a site without META-INF/hcm-site.yaml");
        } catch (RepositoryException e) {
            // The root cause, not the wrapping RepositoryException, is checked, so the failure
            // must come from the absent META-INF/hcm-site.yaml.
            assertTrue(ExceptionUtils.getRootCause(e) instanceof FileNotFoundException);
        }
    }
}
