package com.garnetor.transport.util;

import java.nio.charset.StandardCharsets;

/** Encodes a URL part as UTF-8 with %XX escapes. */
public class URLEncoder {

    public static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
