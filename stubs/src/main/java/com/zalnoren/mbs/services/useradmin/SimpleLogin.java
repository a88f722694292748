// Stand-in: the login service API is not published; this holds only the members the FCS calls.
package com.zalnoren.mbs.services.useradmin;

public interface SimpleLogin {

    /**
     * @return the user's authorization, or null when the user or password is wrong
     */
    Authorization login(String user, String password) throws Exception;
}
