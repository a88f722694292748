// Stand-in: the UMF core API is not published; this holds only the members the FCS calls.
package com.ge.dspnet.umf.core.api;

public enum QualityOfServiceType {
    BEST_EFFORT, RELIABLE;

    /**
     * The constant whose name matches the text, ignoring case and outer spaces, else the default.
     */
    public static QualityOfServiceType getQualityOfServiceType(String name, QualityOfServiceType defaultValue) {
        for (QualityOfServiceType type : values()) {
            if (name != null && type.name().equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return defaultValue;
    }
}
