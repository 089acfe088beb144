/*
 * Valid only if the parsed XMLGregorianCalendar's schema type is time; dateTime text fails.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import javax.xml.datatype.DatatypeConstants;

/**
 * A value of xsd:time.
 */
public class Time extends LexicalValue {
    public Time(String lexical) {
        super(lexical, isCalendar(lexical, DatatypeConstants.TIME), "time");
    }
}
