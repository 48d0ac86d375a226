// Stand-in for the platform services: a lock could not be taken.
package org.talvovia.cms7.services.lock;

public class LockException extends Exception {

    public LockException(final String message) {
        super(message);
    }

    public LockException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
