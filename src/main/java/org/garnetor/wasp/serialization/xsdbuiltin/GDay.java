/*
 * Accepts text parsed as XMLGregorianCalendar whose schema type is gDay; other calendar forms
 * fail.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import javax.xml.datatype.DatatypeConstants;

/**
 * A value of xsd:gDay.
 */
public class GDay extends LexicalValue {
    public GDay(String lexical) {
        super(lexical, isCalendar(lexical, DatatypeConstants.GDAY), "gDay");
    }
}
