// Stand-in for the login service's Base64 helper; it hands on to java.util.Base64.
package com.zalnoren.util.encode;

public class Base64 {

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
