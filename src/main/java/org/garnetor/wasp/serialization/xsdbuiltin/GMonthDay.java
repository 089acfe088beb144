/*
 * Valid only when the parsed calendar's schema type is gMonthDay; unparseable text also throws
 * IllegalArgumentException.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import javax.xml.datatype.DatatypeConstants;

/**
 * A value of xsd:gMonthDay.
 */
public class GMonthDay extends LexicalValue {
    public GMonthDay(String lexical) {
        super(lexical, isCalendar(lexical, DatatypeConstants.GMONTHDAY), "gMonthDay");
    }
}
