// Stand-in for the host repository engine: starts a jackrabbit repository in this JVM.
package org.hippoecm.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.NamespaceRegistryImpl;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.cluster.ClusterNode;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.nodetype.NodeTypeRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvovia.cm.engine.ConfigurationServiceImpl;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.repository.lock.memory.MemoryLockManager;

public class LocalHippoRepository implements HippoRepository {

    private static final Logger log = LoggerFactory.getLogger(LocalHippoRepository.class);

    private static final String DEFAULT_REPOSITORY_CONFIG = "/org/hippoecm/repository/repository.xml";
    private static final String[] NAMESPACE_PREFIXES = {"hippo", "hipposys", "hst"};

    protected LockManager lockManager;

    private final String repositoryPath;
    private final String repositoryConfig;
    private LocalRepositoryImpl jackrabbitRepository;
    private Session rootSession;
    private volatile boolean started;

    protected class LocalRepositoryImpl extends RepositoryImpl {

        protected LocalRepositoryImpl(final RepositoryConfig config) throws RepositoryException {
            super(config);
        }

        protected NamespaceRegistryImpl getNamespaceRegistry() {
            return context.getNamespaceRegistry();
        }

        protected NodeTypeRegistry getNodeTypeRegistry() {
            return context.getNodeTypeRegistry();
        }

        protected ClusterNode getClusterNode() {
            return context.getClusterNode();
        }
    }

    public LocalHippoRepository(final String repositoryConfig) {
        this(System.getProperty("repo.path", "."), repositoryConfig);
    }

    public LocalHippoRepository(final String repositoryDirectory, final String repositoryConfig) {
        this.repositoryPath = new File(repositoryDirectory).getAbsolutePath();
        this.repositoryConfig = repositoryConfig;
    }

    public void initialize() throws RepositoryException {
        initializeLockManager();
        final RepositoryConfig config = createRepositoryConfig();
        jackrabbitRepository = createLocalRepository(config);
        rootSession = jackrabbitRepository.login(new SimpleCredentials("admin", "admin".toCharArray()));
        final NamespaceRegistry namespaces = rootSession.getWorkspace().getNamespaceRegistry();
        for (String prefix : NAMESPACE_PREFIXES) {
            try {
                namespaces.getURI(prefix);
            } catch (NamespaceException e) {
                namespaces.registerNamespace(prefix, "urn:talvovia:" + prefix);
            }
        }
        initializeConfiguration(rootSession);
    }

    protected LocalRepositoryImpl createLocalRepository(final RepositoryConfig config) throws RepositoryException {
        return new LocalRepositoryImpl(config);
    }

    protected void initializeLockManager() throws RepositoryException {
        lockManager = new MemoryLockManager();
    }

    protected RepositoryConfig createRepositoryConfig() throws RepositoryException {
        try (InputStream config = getRepositoryConfigAsStream()) {
            return RepositoryConfig.create(config, getRepositoryPath());
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    protected String getRepositoryPath() {
        return repositoryPath;
    }

    protected InputStream getRepositoryConfigAsStream() throws RepositoryException {
        if (repositoryConfig == null) {
            return LocalHippoRepository.class.getResourceAsStream(DEFAULT_REPOSITORY_CONFIG);
        }
        final String path = repositoryConfig.startsWith("file:") ? repositoryConfig.substring(5) : repositoryConfig;
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            throw new RepositoryException("Cannot read repository configuration " + repositoryConfig, e);
        }
    }

    protected ConfigurationServiceImpl initializeConfiguration(final Session session) throws RepositoryException {
        return new ConfigurationServiceImpl().start(session, () -> start(session));
    }

    /**
     * The body is empty here, so nothing is migrated and dryRun has no effect, unlike the
     * repository engine, whose method performs the migration named here.
     */
    protected void migrateToV13IfNeeded(final Session session, final boolean dryRun) throws RepositoryException {
    }

    protected void start(final Session session) {
        started = true;
        log.info("Repository at {} started", repositoryPath);
    }

    @Override
    public Session login(final String username, final char[] password) throws RepositoryException {
        return jackrabbitRepository.login(new SimpleCredentials(username, password));
    }

    @Override
    public void close() {
        if (rootSession != null) {
            rootSession.logout();
        }
        if (jackrabbitRepository != null) {
            jackrabbitRepository.shutdown();
        }
        log.info("Repository at {} closed", repositoryPath);
    }
}
