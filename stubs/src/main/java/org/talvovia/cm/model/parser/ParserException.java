// Stand-in for the configuration-management library: a source or model that cannot be read.
package org.talvovia.cm.model.parser;

public class ParserException extends Exception {

    public ParserException(final String message) {
        super(message);
    }

    public ParserException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
