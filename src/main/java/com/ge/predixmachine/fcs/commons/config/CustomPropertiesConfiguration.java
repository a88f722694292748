/*
 * Loads a properties file after the meta templates it includes, as listed for it in the include
 * map. Each source is read alone in turn and its keys are copied into one ordered map, so a later
 * source replaces the value of an earlier one. Then the object is cleared and refilled with the
 * merged keys that pass the prefix filter. Parents that do not exist on disk are logged and
 * skipped, so a missing meta template leaves out only its own keys.
 */
package com.ge.predixmachine.fcs.commons.config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A properties configuration that loads a file on top of the meta templates it includes: first
 * its parents from the include map, in order, then the file itself, whose keys win. Keys starting
 * with the excluded prefix, and not with the kept prefix, are left out.
 */
public class CustomPropertiesConfiguration extends PropertiesConfiguration {

    private static Logger _logger = LoggerFactory.getLogger(CustomPropertiesConfiguration.class);

    private ConfigIncludeInfoMap includeInfoMap;
    private String propPrefix;
    private String excludePropPrefix;

    public CustomPropertiesConfiguration(ConfigIncludeInfoMap includeInfoMap, boolean includesAllowed,
            boolean delimiterParsingDisabled, String propPrefix, String excludePropPrefix) {
        this.includeInfoMap = includeInfoMap;
        this.propPrefix = propPrefix;
        this.excludePropPrefix = excludePropPrefix;
        setIncludesAllowed(includesAllowed);
        setDelimiterParsingDisabled(delimiterParsingDisabled);
    }

    @Override
    public void load(File file) throws ConfigurationException {
        List<File> sources = new ArrayList<File>();
        // The include map finds parents only for absolute paths below its template base, so a
        // relative file would get no parents without getAbsoluteFile.
        for (Path parent : includeInfoMap.getParentConfiguration(file.getAbsoluteFile().toPath())) {
            if (Files.isRegularFile(parent)) {
                sources.add(parent.toFile());
            } else {
                _logger.warn("Meta template " + parent + " of " + file + " is missing, skipped.");
            }
        }
        // The file itself comes last, so its own keys replace those of its meta templates.
        sources.add(file);
        Map<String, Object> merged = new LinkedHashMap<String, Object>();
        for (File source : sources) {
            // Clearing before each load makes getKeys list only the keys of the source just read.
            clear();
            super.load(source);
            for (Iterator<String> keys = getKeys(); keys.hasNext();) {
                String key = keys.next();
                // The LinkedHashMap keeps each key where it first appeared, while a later source
                // replaces its value.
                merged.put(key, getProperty(key));
            }
        }
        // All keys are cleared so that only the filtered merge is left.
        clear();
        for (Map.Entry<String, Object> entry : merged.entrySet()) {
            String key = entry.getKey();
            // A key is kept if no exclude prefix is set, if it does not start with that prefix, or
            // if it starts with the kept prefix. With exclude com.ge. and kept com.ge.dspnet.,
            // com.ge.x is dropped while com.ge.dspnet.y and other.z stay.
            if (excludePropPrefix == null || !key.startsWith(excludePropPrefix)
                    || (propPrefix != null && key.startsWith(propPrefix))) {
                setProperty(key, entry.getValue());
            }
        }
    }
}
