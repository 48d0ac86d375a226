/*
 * Builds a local Hippo repository whose startup is guarded by a cluster-wide lock when the journal
 * lives in a database. createRepositoryConfig parses the configuration and sets lockManager: a
 * database-backed manager when the parser yields a journal data source, otherwise an in-memory
 * one. createLocalRepository relies on that field already being set. With the database manager,
 * config init and repository construction hold the "/jcr:system" lock, and namespace and node type
 * cluster events take the same lock per event. initializeConfiguration either only verifies the
 * configuration or starts the configuration service, which is handed a callback to start with the
 * root session.
 */
package com.talvovia.repository;

import com.talvovia.cm.engine.verifier.ConfigurationVerifier;

import java.util.Collection;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.sql.DataSource;

import org.apache.jackrabbit.core.cluster.NamespaceEventChannel;
import org.apache.jackrabbit.core.cluster.NamespaceEventListener;
import org.apache.jackrabbit.core.cluster.NodeTypeEventChannel;
import org.apache.jackrabbit.core.cluster.NodeTypeEventListener;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.hippoecm.repository.HippoRepository;
import org.hippoecm.repository.LocalHippoRepository;
import org.hippoecm.repository.VMHippoRepository;
import org.hippoecm.repository.impl.SessionDecorator;
import org.talvovia.cm.engine.ConfigurationServiceImpl;
import org.talvovia.cms7.services.lock.LockException;
import org.talvovia.cms7.services.lock.LockManagerUtils;
import org.talvovia.cms7.services.lock.LockResource;
import org.talvovia.repository.lock.db.DbLockManager;
import org.talvovia.repository.lock.db.DbLockManagerFactory;
import org.talvovia.repository.lock.memory.MemoryLockManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Enterprise repository startup to trigger repository initialize steps under a database lock so only one node
 * of a cluster will initialize the repository if using a database shared by all the cluster nodes.
 */
public class HippoEnterpriseRepository extends LocalHippoRepository {

    private static final Logger log = LoggerFactory.getLogger(HippoEnterpriseRepository.class);

    /**
     * Lock key shared by startup and every wrapped cluster event, so cluster nodes exclude each
     * other only because they use this same string.
     */
    private static final String INIT_REPOSITORY_LOCK = "/jcr:system";
    /**
     * Passed to waitForLock as the pause between attempts while another node holds the lock.
     */
    private static final long INIT_REPOSITORY_LOCK_RETRY_INTERVAL_MILLIS = 1000;

    protected HippoEnterpriseRepository(final String repositoryConfig) throws RepositoryException {
        super(repositoryConfig);
    }

    protected HippoEnterpriseRepository(final String repositoryDirectory, final String repositoryConfig) throws RepositoryException {
        super(repositoryDirectory, repositoryConfig);
    }

    public static HippoRepository create(final String repositoryDirectory) throws RepositoryException {
        return create(repositoryDirectory, null);
    }

    /**
     * A null directory selects the config-only constructor. initialize runs before registration,
     * so an initialization failure throws before anything is registered with VMHippoRepository.
     */
    public static HippoRepository create(final String repositoryDirectory, final String repositoryConfig) throws RepositoryException {
        final HippoEnterpriseRepository repository;
        if (repositoryDirectory == null) {
            repository = new HippoEnterpriseRepository(repositoryConfig);
        } else {
            repository = new HippoEnterpriseRepository(repositoryDirectory, repositoryConfig);
        }
        repository.initialize();
        VMHippoRepository.register(repositoryDirectory, repository);
        return repository;
    }

    protected LocalRepositoryImpl createLocalRepository(RepositoryConfig repConfig) throws RepositoryException {
        log.info("Initializing HippoEnterpriseRepository");
        // Any manager that is not a DbLockManager, such as the MemoryLockManager chosen when no
        // journal data source exists, gives no cross-node exclusion, so startup proceeds without
        // the lock.
        if (!(lockManager instanceof DbLockManager)) {
            log.warn("Running without database lock manager, falling back to unguarded repository initialization");
            repConfig.init();
            return super.createLocalRepository(repConfig);
        }
        // Blocks, retrying at the interval above, until this node holds the init lock.
        // Try-with-resources releases the lock once the repository object is returned or
        // construction throws.
        try (LockResource ignore = LockManagerUtils.waitForLock(lockManager, INIT_REPOSITORY_LOCK, INIT_REPOSITORY_LOCK_RETRY_INTERVAL_MILLIS)) {
            repConfig.init();
            final LocalRepositoryImpl localRepository = new LocalRepositoryImpl(repConfig) {
                // Event channel methods cannot throw checked exceptions, so interruption and lock
                // failures are rethrown unchecked, with the interrupt flag restored first so
                // callers can still see it.
                protected void runWithSystemInitLocked(final Runnable runnable) {
                    try (LockResource ignore = LockManagerUtils.waitForLock(lockManager, INIT_REPOSITORY_LOCK, INIT_REPOSITORY_LOCK_RETRY_INTERVAL_MILLIS)) {
                        runnable.run();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    } catch (LockException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                protected void initStartupWorkspaces() throws RepositoryException {
                    // make sure ns & node type registration doesn't happen concurrently between the cluster nodes

                    getNamespaceRegistry().setEventChannel(new NamespaceEventChannel() {
                        @Override
                        public void remapped(final String oldPrefix, final String newPrefix, final String uri) {
                            // Delegates to the cluster node, cast to the channel type, while
                            // holding the init lock.
                            runWithSystemInitLocked(() -> ((NamespaceEventChannel) getClusterNode()).remapped(oldPrefix, newPrefix, uri));
                        }

                        // Only the event-publishing calls take the lock; registering a listener is
                        // passed straight through.
                        @Override
                        public void setListener(final NamespaceEventListener listener) {
                            ((NamespaceEventChannel) getClusterNode()).setListener(listener);
                        }
                    });

                    // Same wrapping for node type registration, re-registration and unregistration
                    // events.
                    getNodeTypeRegistry().setEventChannel(new NodeTypeEventChannel() {
                        @Override
                        public void registered(final Collection<QNodeTypeDefinition> ntDefs) {
                            runWithSystemInitLocked(() -> ((NodeTypeEventChannel) getClusterNode()).registered(ntDefs));
                        }

                        @Override
                        public void reregistered(final QNodeTypeDefinition ntDef) {
                            runWithSystemInitLocked(() -> ((NodeTypeEventChannel) getClusterNode()).reregistered(ntDef));
                        }

                        @Override
                        public void unregistered(final Collection<Name> ntNames) {
                            runWithSystemInitLocked(() -> ((NodeTypeEventChannel) getClusterNode()).unregistered(ntNames));
                        }

                        @Override
                        public void setListener(final NodeTypeEventListener listener) {
                            ((NodeTypeEventChannel) getClusterNode()).setListener(listener);
                        }
                    });

                    // The channels are replaced before the parent initializes workspaces, so
                    // registrations made during that step go through the locked wrappers.
                    super.initStartupWorkspaces();
                }
            };
            log.info("Initialized HippoEnterpriseRepository");
            return localRepository;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to the checked RepositoryException
            // this method declares.
            Thread.currentThread().interrupt();
            throw new RepositoryException(e);
        } catch (LockException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Do not initialize the lock manager here.
     */
    protected void initializeLockManager() throws RepositoryException {
    }

    /**
     * The parser must finish parsing before getJournalDataSource is asked, since the journal and
     * data source fields are filled during parsing. The prefix, schema check flag and cluster node
     * id from the journal are passed so the lock manager works against the journal's database.
     */
    protected RepositoryConfig createRepositoryConfig() throws RepositoryException {
        final HippoRepositoryConfigurationParser parser = new HippoRepositoryConfigurationParser(getRepositoryPath());
        final RepositoryConfig config = parser.parseRepositoryConfig(new InputSource(getRepositoryConfigAsStream()));
        final DataSource journalDataSource = parser.getJournalDataSource();

        if (journalDataSource != null)  {
            lockManager = DbLockManagerFactory.create(journalDataSource, parser.getJournalSchemaObjectPrefix(),
                    parser.isJournalSchemaCheckEnabled(), parser.getClusterNodeId());
        }
        else {
            // Used when there is no database journal or its data source could not be built.
            lockManager = new MemoryLockManager();
        }

        return config;
    }

    protected ConfigurationServiceImpl initializeConfiguration(Session rootSession) throws RepositoryException {
        // the configuration service works on an impersonated session instead of the original rootSession
        SimpleCredentials credentials = new SimpleCredentials("system", new char[0]);
        // Impersonates the "system" user from the root session and wraps the result with
        // SessionDecorator.
        final Session configurationServiceSession = SessionDecorator.newSessionDecorator(rootSession.impersonate(credentials));

        // Boolean.getBoolean reads the JVM system property and is true only when it equals "true",
        // ignoring case. In this mode the verifier runs, its session is logged out, the root
        // session drops pending changes and sees persisted ones, and start is never called.
        if (Boolean.getBoolean("repo.verify.configuration")) {
            log.info("HippoEnterpriseRepository verify configuration (only)");
            migrateToV13IfNeeded(configurationServiceSession, true);
            new ConfigurationVerifier().verify(configurationServiceSession);
            configurationServiceSession.logout();

            // refresh original rootSession to see the changes made by the ConfigurationVerifier
            rootSession.refresh(false);


            // Do not continue with start()
        } else {
            log.info("HippoEnterpriseRepository initialize configuration");
            migrateToV13IfNeeded(configurationServiceSession, false);
            // start(rootSession) is passed as a callback; when it runs is up to the configuration
            // service.
            return new ConfigurationServiceImpl().start(configurationServiceSession, () -> start(rootSession));
        }

        // Reached only in verify mode, so callers get no configuration service there.
        return null;
    }
}
