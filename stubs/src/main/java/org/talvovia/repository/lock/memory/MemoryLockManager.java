// Stand-in for the repository lock managers: locks by key within this JVM.
package org.talvovia.repository.lock.memory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.talvovia.cms7.services.lock.AlreadyLockedException;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockResource;

public class MemoryLockManager implements LockManager {

    private final ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    @Override
    public LockResource lock(final String key) throws AlreadyLockedException {
        final ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        if (!lock.tryLock()) {
            throw new AlreadyLockedException(key);
        }
        return lock::unlock;
    }
}
