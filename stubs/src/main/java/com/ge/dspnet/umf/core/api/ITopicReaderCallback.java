// Stand-in: the UMF core API is not published; this holds only the members the FCS calls.
package com.ge.dspnet.umf.core.api;

public interface ITopicReaderCallback {

    void dataAvailable(Object data);

    void mismatchDataAvailable(Object data);

    void metadataChanged(Object metadata);

    void requestedDeadlineMissed();

    void requestedIncompatibleQos();

    void pairedWritersQuit();
}
