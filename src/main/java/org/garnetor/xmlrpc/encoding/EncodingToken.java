package org.garnetor.xmlrpc.encoding;

/**
 * The token codes of EncodingTokenizer and their names.
 */
public class EncodingToken {
    /** Names indexed by token code. */
    public static String[] tokenNames = {
        "UNKNOWN", "STRUCTURE_START", "END", "ARRAY_START", "PRIMITIVE", "REFERENCE", "NIL"
    };
}
