// Stand-in for the host repository engine: a NodeIterator as an Iterable.
package org.hippoecm.repository.util;

import java.util.Iterator;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public class NodeIterable implements Iterable<Node> {

    private final NodeIterator nodes;

    public NodeIterable(final NodeIterator nodes) {
        this.nodes = nodes;
    }

    @Override
    public Iterator<Node> iterator() {
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return nodes.hasNext();
            }

            @Override
            public Node next() {
                // Passes null nodes through; the repository's version skips them.
                return nodes.nextNode();
            }
        };
    }
}
