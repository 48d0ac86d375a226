// Stand-in for the platform services: a web application known to the repository.
package org.talvovia.cms7.services.context;

import javax.servlet.ServletContext;

public class HippoWebappContext {

    public enum Type {
        SITE
    }

    private final Type type;
    private final ServletContext servletContext;

    public HippoWebappContext(final Type type, final ServletContext servletContext) {
        this.type = type;
        this.servletContext = servletContext;
    }

    public Type getType() {
        return type;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }
}
