package com.garnetor.transport.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Decodes the %XX escapes and '+' of a URL part, read as UTF-8. */
public class URLDecoder {

    public static String decode(String s) {
        return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * A class loader's resource URL keeps its path escaped ("a%20b"), so new File(url.getFile())
     * misses the file. Returns the URL with its %XX escapes decoded ('+' stays), the same URL if it
     * has none, or null if the decoded text is no URL.
     */
    public static URL decodeUrlWorkaround(URL url) {
        String external = url.toExternalForm();
        if (external.indexOf('%') == -1)
            return url;
        try {
            return new URL(decode(external.replace("+", "%2B")));
        } catch (MalformedURLException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
