/*
 * Requires parsed XMLGregorianCalendar to have schema type gYear; anything else throws
 * IllegalArgumentException.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import javax.xml.datatype.DatatypeConstants;

/**
 * A value of xsd:gYear.
 */
public class GYear extends LexicalValue {
    public GYear(String lexical) {
        super(lexical, isCalendar(lexical, DatatypeConstants.GYEAR), "gYear");
    }
}
