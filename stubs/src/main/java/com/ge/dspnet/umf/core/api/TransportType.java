// Stand-in: the UMF core API is not published; this holds only the members the FCS calls.
package com.ge.dspnet.umf.core.api;

public enum TransportType {
    UDPV4, UDPV6, SHARED_MEMORY, TCPV4, TLSV4
}
