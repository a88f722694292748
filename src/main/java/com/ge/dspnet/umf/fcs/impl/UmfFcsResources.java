/*
 * Supplies the FCS message catalogue as a lazily created shared instance, loading the
 * UmfFcsResources bundle once and passing it to the parent helper.
 */
package com.ge.dspnet.umf.fcs.impl;

import com.ge.dspnet.umf.core.shared.AbstractResourceHelper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class UmfFcsResources extends AbstractResourceHelper {

	private static final String BUNDLE = "UmfFcsResources";
	
    private static UmfFcsResources _resource=null;

    protected UmfFcsResources() {
        try {
            super.resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            // Bundle may be absent; continue without it
        }
        // Runs even when the bundle is missing, using whatever resources then holds.
        setBundle(super.resources, BUNDLE);
    }

    public static UmfFcsResources getInstance() {
        if (_resource == null) _resource = new UmfFcsResources();
        return _resource;
    }
	
}
