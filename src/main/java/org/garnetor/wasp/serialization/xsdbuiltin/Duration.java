/*
 * Accepts text only if DatatypeFactory.newDuration parses it; otherwise construction throws
 * IllegalArgumentException.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import javax.xml.datatype.DatatypeFactory;

/**
 * A value of xsd:duration.
 */
public class Duration extends LexicalValue {
    public Duration(String lexical) {
        super(lexical, isDuration(lexical), "duration");
    }

    private static boolean isDuration(String lexical) {
        try {
            DatatypeFactory.newInstance().newDuration(lexical);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
