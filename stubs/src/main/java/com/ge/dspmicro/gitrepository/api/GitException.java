// Stand-in: the git repository service API is not published; this holds only the members the FCS calls.
package com.ge.dspmicro.gitrepository.api;

public class GitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GitException(String message) {
        super(message);
    }

    public GitException(String message, Throwable cause) {
        super(message, cause);
    }
}
