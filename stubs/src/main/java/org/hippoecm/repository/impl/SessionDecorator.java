// Stand-in for the host repository engine: wraps a session, delegating every call.
package org.hippoecm.repository.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.jcr.Session;

public final class SessionDecorator {

    private SessionDecorator() {
    }

    /**
     * A bare Session proxy here; the repository returns its own session class.
     */
    public static Session newSessionDecorator(final Session session) {
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {Session.class},
                (proxy, method, args) -> {
                    try {
                        return method.invoke(session, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
