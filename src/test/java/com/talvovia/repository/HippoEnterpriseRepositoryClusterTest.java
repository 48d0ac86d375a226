/*
 * Tests startup locking in a two-node cluster. A lock manager backed by an in-memory Derby
 * database holds the "/jcr:system" lock from outside both repositories. The test checks that
 * node2's creation waits while that lock is held. It then checks that a namespace registration on
 * node1 waits in the same way, and that the namespace becomes visible on node2. At the end no row
 * may remain in the JOURNAL_LOCK table. The AtomicReference carries node2 out of the thread that
 * creates it, and the finally block closes whatever was started.
 */
package com.talvovia.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.jcr.NamespaceException;
import javax.jcr.Session;

import org.apache.commons.dbcp.BasicDataSource;
import org.hippoecm.repository.HippoRepository;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockResource;
import org.talvovia.repository.lock.db.DbLockManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HippoEnterpriseRepositoryClusterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The whole test must finish within 180 seconds; the untimed join in assertWaitsForTheLock
     * relies on this limit.
     */
    @Test(timeout = 180000)
    public void secondNodeStartsOnceTheStartupLockIsReleased() throws Exception {
        final String config = getClass().getResource("cluster-repository.xml").toString();
        final String node2Path = folder.newFolder("node2").getPath();
        final BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.apache.derby.iapi.jdbc.AutoloadedDriver");
        dataSource.setUrl("jdbc:derby:memory:cluster;create=true");
        final AtomicReference<Object> node2 = new AtomicReference<>();
        // This manager holds the startup lock independently of both nodes; it uses the "journal_"
        // prefix, and its rows are expected in JOURNAL_LOCK.
        final LockManager holder = DbLockManagerFactory.create(dataSource, "journal_", true, "holder");
        HippoRepository node1 = null;
        try {
            // Each node is created with its own cluster.id value; the property is cleared in
            // finally.
            System.setProperty("cluster.id", "node1");
            node1 = HippoEnterpriseRepository.create(folder.newFolder("node1").getPath(), config);

            final LockResource held = holder.lock("/jcr:system");
            System.setProperty("cluster.id", "node2");
            // node2 is created in another thread, so its result is passed back through the
            // AtomicReference; the check below fails if creation threw or stored nothing.
            assertWaitsForTheLock(held, () -> node2.set(HippoEnterpriseRepository.create(node2Path, config)));
            assertTrue("node2 started: " + node2.get(), node2.get() instanceof HippoRepository);

            final Session session1 = node1.login("admin", "admin".toCharArray());
            // The lock is taken again, so registering a namespace on the already running node1
            // must also wait for it.
            assertWaitsForTheLock(holder.lock("/jcr:system"),
                    () -> session1.getWorkspace().getNamespaceRegistry().registerNamespace("extra", "urn:extra"));
            session1.logout();
            final Session session2 = ((HippoRepository) node2.get()).login("admin", "admin".toCharArray());
            // The namespace reaches node2 asynchronously, so it is polled for instead of read
            // once.
            assertEquals("urn:extra", awaitNamespace(session2, "extra"));
            session2.logout();

            try (Connection connection = dataSource.getConnection();
                 ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM JOURNAL_LOCK")) {
                rows.next();
                assertEquals("no lock left", 0, rows.getInt(1));
            }
        } finally {
            System.clearProperty("cluster.id");
            // Each node is closed only if it was actually created, node2 before node1, and the
            // data source last.
            if (node2.get() instanceof HippoRepository) {
                ((HippoRepository) node2.get()).close();
            }
            if (node1 != null) {
                node1.close();
            }
            dataSource.close();
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step in another thread, checks that it waits while the lock is held, then releases the lock.
     */
    private static void assertWaitsForTheLock(final LockResource held, final Step step) throws Exception {
        final AtomicReference<Exception> failure = new AtomicReference<>();
        final Thread thread = new Thread(() -> {
            try {
                step.run();
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        // If the step finishes within 3 seconds it did not wait for the lock, and the assertion
        // below fails.
        thread.join(3000);
        assertTrue("waits while the lock is held", thread.isAlive());
        held.close();
        // After the release, the join has no timeout; a step that never finishes is stopped only
        // by the test's timeout.
        thread.join();
        if (failure.get() != null) {
            // An exception from the step's thread is rethrown in the test thread so it fails the
            // test.
            throw failure.get();
        }
    }

    /**
     * Retries up to 101 times, 100 ms apart (about 10 seconds), then rethrows the last
     * NamespaceException.
     */
    private static String awaitNamespace(final Session session, final String prefix) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return session.getWorkspace().getNamespaceRegistry().getURI(prefix);
            } catch (NamespaceException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
