// Stand-in: the UMF core API is not published; this holds only the members the FCS calls.
package com.ge.dspnet.umf.core.shared;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.TransportType;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractServiceConfig {

    /**
     * Parses a comma separated list of transport names, ignoring case and spaces, e.g. "udpv4, tcpv4".
     *
     * @throws CoreException with the message msgKey (arguments: the bad name and propKey) on an unknown name
     */
    public static Set<TransportType> parseTransportTypesProperty(String value, AbstractResourceHelper resources,
            String msgKey, String propKey) {
        Set<TransportType> transports = new HashSet<TransportType>();
        for (String name : value.split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            try {
                transports.add(TransportType.valueOf(name.trim().toUpperCase()));
            } catch (IllegalArgumentException ee) {
                throw new CoreException(resources.getString(msgKey, name.trim(), propKey), ee);
            }
        }
        return transports;
    }
}
