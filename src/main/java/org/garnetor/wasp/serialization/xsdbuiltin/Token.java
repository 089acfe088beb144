package org.garnetor.wasp.serialization.xsdbuiltin;

/**
 * A value of xsd:token: a normalized string without leading, trailing or double spaces.
 */
public class Token extends LexicalValue {
    public Token(String lexical) {
        super(lexical, lexical.matches("[^\r\n\t ]+( [^\r\n\t ]+)*|"), "token");
    }
}
