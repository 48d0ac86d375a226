package com.talvovia.cm.engine.delta;

import java.util.Collection;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class PathPrefixSourceMap {

    /**
     * Normalizes a path to a leading "/" with no trailing "/", e.g. "hst:hst/" becomes "/hst:hst"
     * and "///" becomes "/". The path must be non-empty, as charAt(0) is read first.
     */
    private static String makeAbsolute(final String path) {
        final String absolutePath;
        if (path.charAt(0) == '/') {
            absolutePath = path;
        } else {
            absolutePath = "/" + path;
        }
        // trim trailing /'s
        for (int i = absolutePath.length() - 1; i > -1; i--) {
            if (absolutePath.charAt(i) != '/') {
                return absolutePath.substring(0, i + 1);
            }
        }
        // all characters were a /
        return "/";
    }

    private final String sourceNamePrefix;
    /**
     * Keys are normalized path prefixes and values are source file names; the sorted order lets
     * getSourcePath try longer prefixes before their parents.
     */
    private TreeMap<String, String> map = new TreeMap<>();

    public Collection<String> getSourcePaths() {
        return map.values();
    }

    /**
     * Create a new PathPrefixSourceMap with an instruction to map a default prefix ("/") to a "-"-less source file.
     * @param sourceNamePrefix prefix of the generated source file names
     */
    public PathPrefixSourceMap(String sourceNamePrefix) {
        this.sourceNamePrefix = sourceNamePrefix;
        // The root mapping guarantees every absolute path matches at least one prefix, so the
        // exception at the end of getSourcePath is reached only if "/" is replaced or removed.
        put("", "/");
    }

    /**
     * A later put for the same normalized prefix replaces the earlier source name, e.g. "/x" and
     * "x/" share one entry.
     */
    public void put(String sourceNamePostfix, String pathPrefix) {
        if (StringUtils.isEmpty(sourceNamePostfix)) {
            map.put(makeAbsolute(pathPrefix), sourceNamePrefix + ".yaml");
        } else {
            map.put(makeAbsolute(pathPrefix), sourceNamePrefix + "-" + sourceNamePostfix + ".yaml");
        }
    }

    public String getSourcePath(String path) {
        final String absolutePath = makeAbsolute(path);
        // since we iterate in reverse order, we can: exit on match
        for (String pathPrefix : map.descendingKeySet()) {
            // special case: if pathPrefix is the root path "/", it already serves as the child prefix
            final String pathPrefixChild = pathPrefix.equals("/") ? pathPrefix : pathPrefix + "/";
            // Matching on prefix plus "/" keeps "/hst:hstfoo" from matching the prefix "/hst:hst".
            // In descending key order "/a/b" comes before "/a", so the first match is the deepest
            // one.
            if (absolutePath.equals(pathPrefix) || absolutePath.startsWith(pathPrefixChild)) {
                return map.get(pathPrefix);
            }
        }
        throw new IllegalStateException("No mapping for path: \"" + absolutePath + "\"");
    }
}
