// Stand-in for the platform services: waits for a lock held by another.
package org.talvovia.cms7.services.lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LockManagerUtils {

    private static final Logger log = LoggerFactory.getLogger(LockManagerUtils.class);

    private LockManagerUtils() {
    }

    public static LockResource waitForLock(final LockManager lockManager, final String key,
                                           final long retryIntervalMillis) throws LockException, InterruptedException {
        while (true) {
            try {
                return lockManager.lock(key);
            } catch (AlreadyLockedException e) {
                log.info("{}, retrying in {} ms", e.getMessage(), retryIntervalMillis);
                Thread.sleep(retryIntervalMillis);
            }
        }
    }
}
