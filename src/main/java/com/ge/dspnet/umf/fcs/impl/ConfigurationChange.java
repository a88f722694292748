/*
 * Carries one change for the change pool to handle, as the folder-delete test enqueues one
 * directly: a kind and a path, both fixed at construction, plus an error text that only a later
 * setError call fills and that stays null otherwise.
 */
package com.ge.dspnet.umf.fcs.impl;

import java.nio.file.Path;

/**
 * One change to process: what happened, to which path, and for an error change the error text.
 */
public class ConfigurationChange {

    public enum ConfigurationChangeType {
        CONFIGURATION_CREATE,
        CONFIGURATION_UPDATE,
        CONFIGURATION_DELETE,
        CONFIGURATION_DELETE_FOLDER,
        CONFIGURATION_REGISTER,
        CONFIGURATION_ERROR
    }

    private ConfigurationChangeType type;
    private Path path;
    private String error;

    public ConfigurationChange(ConfigurationChangeType type, Path path) {
        this.type = type;
        this.path = path;
    }

    public ConfigurationChangeType getType() {
        return type;
    }

    public Path getPath() {
        return path;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // The error is appended only when set, so a plain change prints as
        // ConfigurationChange(CONFIGURATION_DELETE, /fcs/templates/a.cfg), and the same change
        // with error "bad" ends in ", bad)".
        return "ConfigurationChange(" + type + ", " + path + (error != null ? ", " + error : "") + ")";
    }
}
