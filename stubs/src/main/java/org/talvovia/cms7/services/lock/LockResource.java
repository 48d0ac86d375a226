// Stand-in for the platform services: a held lock, released by close().
package org.talvovia.cms7.services.lock;

public interface LockResource extends AutoCloseable {

    @Override
    void close();
}
