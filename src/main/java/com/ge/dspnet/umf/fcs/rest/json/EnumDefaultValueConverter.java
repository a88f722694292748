/*
 * Maps a metatype value to the name of a matching EndpointDeploymentType or QualityOfServiceType
 * constant, falling back to a value the caller chooses.
 */
package com.ge.dspnet.umf.fcs.rest.json;

import com.ge.dspnet.umf.core.api.EndpointDeploymentType;
import com.ge.dspnet.umf.core.api.QualityOfServiceType;

/**
 * Converts metatype default values to the names of the matching Enum values.
 */
public class EnumDefaultValueConverter {

    public static String getEnumValue(String metatypeAttributeDefaultValue) {
        // Falls back to the input itself, so a value that matches neither enum passes through
        // unchanged.
        return getEnumValue(metatypeAttributeDefaultValue, metatypeAttributeDefaultValue);
    }

    public static String getEnumValue(String metatypeAttributeDefaultValue, String defaultValue) {

        // Deployment types are tried first; passing null as defaultValue lets callers detect that
        // nothing matched.
        EndpointDeploymentType deploymentType = EndpointDeploymentType.getDeploymentType(metatypeAttributeDefaultValue, null);
        if (deploymentType != null) {
            return deploymentType.name();
        }
        QualityOfServiceType qosType = QualityOfServiceType.getQualityOfServiceType(metatypeAttributeDefaultValue, null);
        if (qosType != null) {
            return qosType.name();
        }

        return defaultValue;
    }
}
