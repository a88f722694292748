// Stand-in: the UMF core API is not published; this holds only the members the FCS calls.
package com.ge.dspnet.umf.core.api;

public interface ITopic {

    ITopicWriter createTopicWriter();

    void deleteTopicWriter(ITopicWriter writer);

    ITopicReader createTopicReader(ITopicReaderCallback callback, boolean metadata, String dataType, String filter);

    void deleteTopicReader(ITopicReader reader);
}
