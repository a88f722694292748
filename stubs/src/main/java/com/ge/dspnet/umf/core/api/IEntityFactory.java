// Stand-in: the UMF core API is not published; this holds only the members the FCS calls.
package com.ge.dspnet.umf.core.api;

import com.ge.dspnet.umf.core.api.internal.IFcsHelper;

import java.util.Set;

public interface IEntityFactory {

    void bindConfigurationToBundle(String pid, String location);

    ITopic getFcsConfigurationTopic(int domainId, IEndpointConfig endpointConfig, Set<TransportType> discoveryTransports,
            Set<TransportType> dataTransports, int tcpServerBindPort, int tlsServerBindPort);

    ITopic getFcsRegistrationTopic(int domainId, IEndpointConfig endpointConfig, Set<TransportType> discoveryTransports,
            Set<TransportType> dataTransports, int tcpServerBindPort, int tlsServerBindPort);

    IFcsHelper getFcsHelper();
}
