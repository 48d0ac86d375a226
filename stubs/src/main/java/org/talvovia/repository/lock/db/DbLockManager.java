// Stand-in for the repository lock managers: locks by key as rows in a database table shared by the cluster nodes.
package org.talvovia.repository.lock.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvovia.cms7.services.lock.AlreadyLockedException;
import org.talvovia.cms7.services.lock.LockException;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockResource;

public class DbLockManager implements LockManager {

    private static final Logger log = LoggerFactory.getLogger(DbLockManager.class);

    private final DataSource dataSource;
    private final String table;
    private final String owner;
    private final Map<String, Hold> holds = new HashMap<>();

    private static final class Hold {
        private final Thread thread = Thread.currentThread();
        private int count = 1;
    }

    DbLockManager(final DataSource dataSource, final String table, final String owner) {
        this.dataSource = dataSource;
        this.table = table;
        this.owner = owner;
    }

    @Override
    public synchronized LockResource lock(final String key) throws LockException {
        final Hold hold = holds.get(key);
        if (hold != null) {
            if (hold.thread != Thread.currentThread()) {
                throw new AlreadyLockedException(key);
            }
            hold.count++;
        } else {
            try {
                execute("INSERT INTO " + table + " (LOCK_KEY, LOCK_OWNER, LOCK_TIME) VALUES (?, ?, ?)",
                        key, owner, System.currentTimeMillis());
            } catch (SQLException e) {
                if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
                    throw new AlreadyLockedException(key);
                }
                throw new LockException("Cannot lock '" + key + "'", e);
            }
            holds.put(key, new Hold());
            log.debug("Locked '{}' for {}", key, owner);
        }
        final AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) {
                release(key);
            }
        };
    }

    private synchronized void release(final String key) {
        final Hold hold = holds.get(key);
        if (hold == null || --hold.count > 0) {
            return;
        }
        holds.remove(key);
        try {
            execute("DELETE FROM " + table + " WHERE LOCK_KEY = ? AND LOCK_OWNER = ?", key, owner);
            log.debug("Unlocked '{}' for {}", key, owner);
        } catch (SQLException e) {
            log.error("Cannot unlock '{}' for {}", key, owner, e);
        }
    }

    // plain JDBC rather than jackrabbit's ConnectionHelper, which logs every failure as an error
    private void execute(final String sql, final Object... parameters) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            connection.setAutoCommit(true);
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        }
    }
}
