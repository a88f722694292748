// Stand-in: the login service API is not published; this holds only the members the FCS calls.
package com.zalnoren.mbs.services.useradmin;

public interface Authorization extends org.osgi.service.useradmin.Authorization {
}
