// Stand-in for the platform services: the registry of web applications in this JVM.
package org.talvovia.cms7.services.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.talvovia.cms7.services.ServiceHolder;

public class HippoWebappContextRegistry {

    private static final HippoWebappContextRegistry INSTANCE = new HippoWebappContextRegistry();

    private final List<ServiceHolder<HippoWebappContext>> entries = new CopyOnWriteArrayList<>();

    public static HippoWebappContextRegistry get() {
        return INSTANCE;
    }

    public List<ServiceHolder<HippoWebappContext>> getEntries() {
        return entries;
    }

    public void register(final HippoWebappContext context) {
        entries.add(new ServiceHolder<>(context));
    }
}
