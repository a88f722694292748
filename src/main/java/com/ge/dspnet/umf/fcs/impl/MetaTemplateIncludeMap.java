/*
 * Holds one process-wide ConfigIncludeInfoMap and a meta-template switch, created eagerly when the
 * class loads. ProcessChange reads the switch before it loads configurations into the map or
 * removes entries from it.
 */
package com.ge.dspnet.umf.fcs.impl;

import com.ge.predixmachine.fcs.commons.config.ConfigIncludeInfoMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding the ConfigIncludeInfoMap and the flag telling whether meta templates are
 * enabled.
 */
public class MetaTemplateIncludeMap {

    static protected Logger _logger = LoggerFactory.getLogger(MetaTemplateIncludeMap.class);

    private static MetaTemplateIncludeMap instance = new MetaTemplateIncludeMap();

    private ConfigIncludeInfoMap includeInfoMap = new ConfigIncludeInfoMap();

    /**
     * Starts as false, so meta-template handling stays off until setMetaTemplateEnabled(true) is
     * called.
     */
    private boolean metaTemplateEnabled;

    private MetaTemplateIncludeMap() {
        // empty
    }

    public static MetaTemplateIncludeMap getInstance() {
        return instance;
    }

    public ConfigIncludeInfoMap getIncludeInfoMap() {
        return includeInfoMap;
    }

    public boolean isMetaTemplateEnabled() {
        return metaTemplateEnabled;
    }

    public void setMetaTemplateEnabled(boolean metaTemplateEnabled) {
        this.metaTemplateEnabled = metaTemplateEnabled;
    }

}
