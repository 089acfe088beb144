package com.garnetor.xml;

import org.garnetor.xml.Token;

/**
 * Hands out tokens for the tokenizers; a released token is left to the garbage collector.
 */
public class TokenPool {
    public static Token getToken() {
        return new Token();
    }

    public static void releaseToken(Token token) {
    }
}
