/*
 * Accepts only text that XMLGregorianCalendar parsing classifies as xsd:date; else
 * IllegalArgumentException.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import javax.xml.datatype.DatatypeConstants;

/**
 * A value of xsd:date.
 */
public class Date extends LexicalValue {
    public Date(String lexical) {
        super(lexical, isCalendar(lexical, DatatypeConstants.DATE), "date");
    }
}
