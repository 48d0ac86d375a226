// Stand-in for the repository lock managers: makes a DbLockManager on the journal's database.
package org.talvovia.repository.lock.db;

import java.sql.SQLException;

import javax.jcr.RepositoryException;
import javax.sql.DataSource;

import org.apache.jackrabbit.core.util.db.ConnectionHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DbLockManagerFactory {

    private static final Logger log = LoggerFactory.getLogger(DbLockManagerFactory.class);

    private DbLockManagerFactory() {
    }

    public static DbLockManager create(final DataSource dataSource, final String schemaObjectPrefix,
                                       final boolean schemaCheckEnabled, final String clusterNodeId) throws RepositoryException {
        final ConnectionHelper helper = new ConnectionHelper(dataSource, false);
        try {
            final String table = helper.prepareDbIdentifier(schemaObjectPrefix == null ? "" : schemaObjectPrefix) + "LOCK";
            if (schemaCheckEnabled && !helper.tableExists(table)) {
                helper.exec("CREATE TABLE " + table + " (LOCK_KEY VARCHAR(255) NOT NULL PRIMARY KEY,"
                        + " LOCK_OWNER VARCHAR(255) NOT NULL, LOCK_TIME BIGINT NOT NULL)");
                log.info("Created lock table {}", table);
            }
            return new DbLockManager(dataSource, table, clusterNodeId);
        } catch (SQLException e) {
            throw new RepositoryException("Cannot set up the database lock manager", e);
        }
    }
}
