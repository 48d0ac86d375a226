// Stand-in for the configuration-management library: a set of path patterns.
package org.talvovia.cm.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Patterns such as {@code /hst:*}{@code /**}: {@code *} matches within one name, {@code **} any depth; a trailing
 * {@code /**} also matches the path before it.
 */
public class PatternSet {

    private final List<Pattern> patterns = new ArrayList<>();

    public PatternSet(final List<String> patterns) {
        for (String pattern : patterns) {
            this.patterns.add(compile(pattern));
        }
    }

    public boolean matches(final String path) {
        return patterns.stream().anyMatch(pattern -> pattern.matcher(path).matches());
    }

    private static Pattern compile(final String pattern) {
        final StringBuilder regex = new StringBuilder();
        final StringBuilder literal = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            final String wildcard;
            if (pattern.startsWith("/**", i)) {
                wildcard = "(/.*)?";
                i += 3;
            } else if (pattern.startsWith("**", i)) {
                wildcard = ".*";
                i += 2;
            } else if (pattern.charAt(i) == '*') {
                wildcard = "[^/]*";
                i++;
            } else {
                literal.append(pattern.charAt(i++));
                continue;
            }
            regex.append(quote(literal)).append(wildcard);
            literal.setLength(0);
        }
        return Pattern.compile(regex.append(quote(literal)).toString());
    }

    private static String quote(final CharSequence literal) {
        return literal.length() == 0 ? "" : Pattern.quote(literal.toString());
    }
}
