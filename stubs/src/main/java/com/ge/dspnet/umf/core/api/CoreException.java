// Stand-in: the UMF core API is not published; this holds only the members the FCS calls.
package com.ge.dspnet.umf.core.api;

public class CoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CoreException(String message) {
        super(message);
    }

    public CoreException(Throwable cause) {
        super(cause);
    }

    public CoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
