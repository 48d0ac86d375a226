// Stand-in for the host repository engine: the repositories started in this JVM, by location.
package org.hippoecm.repository;

import java.util.HashMap;
import java.util.Map;

public final class VMHippoRepository {

    private static final Map<String, HippoRepository> repositories = new HashMap<>();

    private VMHippoRepository() {
    }

    public static void register(final String location, final HippoRepository repository) {
        synchronized (repositories) {
            repositories.put(location, repository);
        }
    }
}
