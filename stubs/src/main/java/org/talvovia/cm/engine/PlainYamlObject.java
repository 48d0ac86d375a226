// Stand-in for the configuration-management library: a YAML map read by slash-separated key paths.
package org.talvovia.cm.engine;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PlainYamlObject {

    private final Map<?, ?> root;

    public PlainYamlObject(final InputStream in) {
        final Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        root = loaded instanceof Map ? (Map<?, ?>) loaded : Collections.emptyMap();
    }

    @SuppressWarnings("rawtypes")
    public Optional<List> asList(final String path) {
        final Object value = get(path);
        return value instanceof List ? Optional.of((List) value) : Optional.empty();
    }

    @SuppressWarnings("rawtypes")
    public Optional<Map> asMap(final String path) {
        final Object value = get(path);
        return value instanceof Map ? Optional.of((Map) value) : Optional.empty();
    }

    private Object get(final String path) {
        Object current = root;
        for (String key : path.split("/")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }
}
