// Stand-in for the platform services: holds a registered service object.
package org.talvovia.cms7.services;

public class ServiceHolder<T> {

    private final T serviceObject;

    public ServiceHolder(final T serviceObject) {
        this.serviceObject = serviceObject;
    }

    public T getServiceObject() {
        return serviceObject;
    }
}
