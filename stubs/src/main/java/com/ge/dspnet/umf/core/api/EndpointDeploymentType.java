// Stand-in: the UMF core API is not published; this holds only the members the FCS calls.
package com.ge.dspnet.umf.core.api;

public enum EndpointDeploymentType {
    LOCAL, REMOTE;

    /**
     * The constant whose name matches the text, ignoring case and outer spaces, else the default.
     */
    public static EndpointDeploymentType getDeploymentType(String name, EndpointDeploymentType defaultValue) {
        for (EndpointDeploymentType type : values()) {
            if (name != null && type.name().equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return defaultValue;
    }
}
