// Stand-in for the host repository engine: a started repository to log in to.
package org.hippoecm.repository;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface HippoRepository {

    Session login(String username, char[] password) throws RepositoryException;

    void close();
}
