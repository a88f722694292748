package com.ge.predixmachine.fcs.commons.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The include map of the meta templates, read from includemap.js: a JSON object whose keys are
 * child configurations relative to the template base and whose values list the meta templates
 * they include, relative to the meta template base, in include order. Results are absolute paths.
 */
public class ConfigIncludeInfoMap {

    private Path templateBasePath;
    private Path metaTemplateBasePath;
    /**
     * Child path relative to the template base, to its parents relative to the meta template base.
     */
    private Map<Path, List<Path>> childToParents = new LinkedHashMap<Path, List<Path>>();

    public synchronized void setTemplateBasePath(Path templateBasePath) {
        this.templateBasePath = templateBasePath;
    }

    public synchronized void setMetaTemplateBasePath(Path metaTemplateBasePath) {
        this.metaTemplateBasePath = metaTemplateBasePath;
    }

    /**
     * Replaces the map with the content of the file; a missing file gives an empty map.
     *
     * @return every child configuration named before or after the load
     * @throws ConfigurationException if the file is not a JSON object of string arrays
     */
    public synchronized Collection<Path> loadMap(File includeMapFile) throws IOException, ConfigurationException {
        Map<Path, List<Path>> loaded = new LinkedHashMap<Path, List<Path>>();
        if (includeMapFile.exists()) {
            Object content;
            try {
                content = new ObjectMapper().readValue(includeMapFile, Object.class);
            } catch (JsonProcessingException ee) {
                throw new ConfigurationException("Invalid include map " + includeMapFile, ee);
            }
            if (!(content instanceof Map)) {
                throw new ConfigurationException("The include map " + includeMapFile + " is not a JSON object.");
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) content).entrySet()) {
                if (!(entry.getValue() instanceof List)) {
                    throw new ConfigurationException("The parents of " + entry.getKey() + " are not an array.");
                }
                List<Path> parents = new ArrayList<Path>();
                for (Object parent : (List<?>) entry.getValue()) {
                    if (!(parent instanceof String)) {
                        throw new ConfigurationException("A parent of " + entry.getKey() + " is not a string.");
                    }
                    parents.add(new File((String) parent).toPath());
                }
                loaded.put(new File((String) entry.getKey()).toPath(), parents);
            }
        }
        Collection<Path> children = new LinkedHashSet<Path>(getAllChildConfiguration());
        childToParents = loaded;
        children.addAll(getAllChildConfiguration());
        return children;
    }

    public synchronized void clear() {
        childToParents.clear();
    }

    public synchronized Collection<Path> getAllChildConfiguration() {
        List<Path> children = new ArrayList<Path>();
        for (Path child : childToParents.keySet()) {
            children.add(templateBasePath.resolve(child));
        }
        return children;
    }

    /**
     * @return the children with a parent equal to or below the given absolute path
     */
    public synchronized Collection<Path> getChildConfigurationByParent(Path parent) {
        List<Path> children = new ArrayList<Path>();
        for (Map.Entry<Path, List<Path>> entry : childToParents.entrySet()) {
            for (Path childParent : entry.getValue()) {
                if (metaTemplateBasePath.resolve(childParent).startsWith(parent)) {
                    children.add(templateBasePath.resolve(entry.getKey()));
                    break;
                }
            }
        }
        return children;
    }

    /**
     * @return the children with a parent below the given absolute meta template folder
     */
    public Collection<Path> getChildConfigurationByTemplateFolder(Path folder) {
        return getChildConfigurationByParent(folder);
    }

    /**
     * @return the absolute meta templates that the given absolute child includes, in include order
     */
    public synchronized List<Path> getParentConfiguration(Path child) {
        List<Path> parents = new ArrayList<Path>();
        List<Path> relativeParents = templateBasePath != null && child.startsWith(templateBasePath)
                ? childToParents.get(templateBasePath.relativize(child)) : null;
        if (relativeParents != null) {
            for (Path parent : relativeParents) {
                parents.add(metaTemplateBasePath.resolve(parent));
            }
        }
        return parents;
    }

    /**
     * @param absolute true if the child path is absolute and is to be made relative to the
     *        template base first
     */
    public synchronized void removeChild(Path child, boolean absolute) {
        childToParents.remove(absolute ? templateBasePath.relativize(child) : child);
    }
}
