package com.garnetor.transport.util;

import org.garnetor.transport.TransportMethod;

public class TransportMethodHelper {

    /** The method's name in ASCII, as it starts a request line. */
    public static byte[] toBytes(TransportMethod method) {
        String name = method.toString();
        byte[] bytes = new byte[name.length()];
        name.getBytes(0, name.length(), bytes, 0);
        return bytes;
    }

}
