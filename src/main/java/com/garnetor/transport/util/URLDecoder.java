package com.garnetor.transport.util;

import java.nio.charset.StandardCharsets;

/** Decodes the %XX escapes and '+' of a URL part, read as UTF-8. */
public class URLDecoder {

    public static String decode(String s) {
        return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
