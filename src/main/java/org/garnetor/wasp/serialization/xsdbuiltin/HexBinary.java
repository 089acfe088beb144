/*
 * Hex digits in either case, in pairs: "0aFF" passes, "abc" fails.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

/**
 * A value of xsd:hexBinary.
 */
public class HexBinary extends LexicalValue {
    public HexBinary(String lexical) {
        super(lexical, lexical.matches("([0-9a-fA-F]{2})*"), "hexBinary");
    }
}
