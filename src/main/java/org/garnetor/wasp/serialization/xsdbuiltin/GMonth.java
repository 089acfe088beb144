/*
 * Parsed XMLGregorianCalendar must report schema type gMonth; gYearMonth or date text is rejected.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import javax.xml.datatype.DatatypeConstants;

/**
 * A value of xsd:gMonth.
 */
public class GMonth extends LexicalValue {
    public GMonth(String lexical) {
        super(lexical, isCalendar(lexical, DatatypeConstants.GMONTH), "gMonth");
    }
}
