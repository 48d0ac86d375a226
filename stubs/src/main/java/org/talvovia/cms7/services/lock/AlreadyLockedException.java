// Stand-in for the platform services: the lock is held by another.
package org.talvovia.cms7.services.lock;

public class AlreadyLockedException extends LockException {

    public AlreadyLockedException(final String key) {
        super("Lock '" + key + "' is held by another");
    }
}
