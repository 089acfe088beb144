/*
 * Checks the parsed calendar's schema type is gYearMonth; a full date or bare year fails.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import javax.xml.datatype.DatatypeConstants;

/**
 * A value of xsd:gYearMonth.
 */
public class GYearMonth extends LexicalValue {
    public GYearMonth(String lexical) {
        super(lexical, isCalendar(lexical, DatatypeConstants.GYEARMONTH), "gYearMonth");
    }
}
