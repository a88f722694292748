// Stand-in: the UMF core API is not published; this holds only the members the FCS calls.
package com.ge.dspnet.umf.core.shared;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks messages up in a resource bundle; a missing bundle or key gives the key itself.
 */
public abstract class AbstractResourceHelper {

    protected ResourceBundle resources;

    protected void setBundle(ResourceBundle resources, String bundleName) {
        this.resources = resources;
    }

    public String getString(String key) {
        try {
            return resources != null ? resources.getString(key) : key;
        } catch (MissingResourceException ee) {
            return key;
        }
    }

    public String getString(String key, Object... args) {
        return MessageFormat.format(getString(key), args);
    }
}
