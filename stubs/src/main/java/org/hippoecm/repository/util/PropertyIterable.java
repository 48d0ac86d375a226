// Stand-in for the host repository engine: a PropertyIterator as an Iterable.
package org.hippoecm.repository.util;

import java.util.Iterator;

import javax.jcr.Property;
import javax.jcr.PropertyIterator;

public class PropertyIterable implements Iterable<Property> {

    private final PropertyIterator properties;

    public PropertyIterable(final PropertyIterator properties) {
        this.properties = properties;
    }

    @Override
    public Iterator<Property> iterator() {
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return properties.hasNext();
            }

            @Override
            public Property next() {
                return properties.nextProperty();
            }
        };
    }
}
