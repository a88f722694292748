// Stand-in: the UMF config API is not published; this holds only the member the FCS calls.
package com.ge.dspnet.umf.config.api;

import com.ge.dspnet.umf.core.api.IEndpointConfig;

public interface IUmfconfig {

    IEndpointConfig getEndpointConfig();
}
