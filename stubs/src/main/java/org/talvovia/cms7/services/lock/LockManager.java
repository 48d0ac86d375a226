// Stand-in for the platform services: cluster-wide or in-JVM locks by key.
package org.talvovia.cms7.services.lock;

public interface LockManager {

    LockResource lock(String key) throws LockException;
}
