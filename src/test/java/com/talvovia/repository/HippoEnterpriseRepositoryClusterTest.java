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
import org.talvovia.cms7.services.lock.LockResource;
import org.talvovia.repository.lock.db.DbLockManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HippoEnterpriseRepositoryClusterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 180000)
    public void secondNodeStartsOnceTheStartupLockIsReleased() throws Exception {
        final String config = getClass().getResource("cluster-repository.xml").toString();
        final String node2Path = folder.newFolder("node2").getPath();
        final BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.apache.derby.iapi.jdbc.AutoloadedDriver");
        dataSource.setUrl("jdbc:derby:memory:cluster;create=true");
        final AtomicReference<Object> node2 = new AtomicReference<>();
        HippoRepository node1 = null;
        try {
            System.setProperty("cluster.id", "node1");
            node1 = HippoEnterpriseRepository.create(folder.newFolder("node1").getPath(), config);

            final LockResource held = DbLockManagerFactory.create(dataSource, "journal_", true, "holder").lock("/jcr:system");
            System.setProperty("cluster.id", "node2");
            final Thread starter = new Thread(() -> {
                try {
                    node2.set(HippoEnterpriseRepository.create(node2Path, config));
                } catch (Throwable t) {
                    node2.set(t);
                }
            });
            starter.start();
            starter.join(3000);
            assertTrue("node2 waits while the lock is held", starter.isAlive());
            held.close();
            starter.join();
            assertTrue("node2 started: " + node2.get(), node2.get() instanceof HippoRepository);

            final Session session1 = node1.login("admin", "admin".toCharArray());
            session1.getWorkspace().getNamespaceRegistry().registerNamespace("extra", "urn:extra");
            session1.logout();
            final Session session2 = ((HippoRepository) node2.get()).login("admin", "admin".toCharArray());
            assertEquals("urn:extra", awaitNamespace(session2, "extra"));
            session2.logout();

            try (Connection connection = dataSource.getConnection();
                 ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM JOURNAL_LOCK")) {
                rows.next();
                assertEquals("no lock left", 0, rows.getInt(1));
            }
        } finally {
            System.clearProperty("cluster.id");
            if (node2.get() instanceof HippoRepository) {
                ((HippoRepository) node2.get()).close();
            }
            if (node1 != null) {
                node1.close();
            }
            dataSource.close();
        }
    }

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
