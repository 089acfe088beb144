package org.garnetor.wasp.serialization.xsdbuiltin;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;

/**
 * A value of xsd:dateTime.
 */
public class DateTime extends LexicalValue {
    public DateTime(String lexical) {
        super(lexical, isCalendar(lexical, DatatypeConstants.DATETIME), "dateTime");
    }

    /** The instant this value names; a value without a time zone is taken as UTC. */
    public java.util.Date toJavaUtilDate() {
        try {
            javax.xml.datatype.XMLGregorianCalendar c = DatatypeFactory.newInstance().newXMLGregorianCalendar(toString());
            if (c.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
                c.setTimezone(0);
            }
            return c.toGregorianCalendar().getTime();
        } catch (javax.xml.datatype.DatatypeConfigurationException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
