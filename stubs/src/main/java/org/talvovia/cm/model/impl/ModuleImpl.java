// Stand-in for the configuration-management library: a module of config sources and their resources.
package org.talvovia.cm.model.impl;

import java.util.ArrayList;
import java.util.List;

import org.talvovia.cm.model.impl.source.ConfigSourceImpl;
import org.talvovia.cm.model.impl.source.SourceImpl;
import org.talvovia.cm.model.source.ResourceInputProvider;

public class ModuleImpl {

    private final String name;
    private final ProjectImpl project;
    private final List<ConfigSourceImpl> configSources = new ArrayList<>();
    private ResourceInputProvider configResourceInputProvider;
    private ResourceInputProvider contentResourceInputProvider;

    public ModuleImpl(final String name, final ProjectImpl project) {
        this.name = name;
        this.project = project;
    }

    public ProjectImpl getProject() {
        return project;
    }

    public String getFullName() {
        return project.getGroup().getName() + "/" + project.getName() + "/" + name;
    }

    public ResourceInputProvider getConfigResourceInputProvider() {
        return configResourceInputProvider;
    }

    public void setConfigResourceInputProvider(final ResourceInputProvider configResourceInputProvider) {
        this.configResourceInputProvider = configResourceInputProvider;
    }

    public void setContentResourceInputProvider(final ResourceInputProvider contentResourceInputProvider) {
        this.contentResourceInputProvider = contentResourceInputProvider;
    }

    public List<SourceImpl> getSources() {
        return new ArrayList<>(configSources);
    }

    public List<ConfigSourceImpl> getConfigSources() {
        return configSources;
    }

    public ConfigSourceImpl addConfigSource(final String path) {
        final ConfigSourceImpl source = new ConfigSourceImpl(path, this);
        configSources.add(source);
        return source;
    }
}
