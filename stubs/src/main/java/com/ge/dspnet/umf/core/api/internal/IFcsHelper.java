// Stand-in: the UMF core API is not published; this holds only the members the FCS calls.
package com.ge.dspnet.umf.core.api.internal;

import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

public interface IFcsHelper {

    Properties getFcsPropertiesFromMessage(Object message);

    Object getConfigurationMessage(UUID umfId, FcsConfigOperationType operation, Path path, byte[] body,
            Properties properties);

    Object getConfigurationMessage(UUID umfId, FcsConfigOperationType operation, Path path, Properties properties);
}
