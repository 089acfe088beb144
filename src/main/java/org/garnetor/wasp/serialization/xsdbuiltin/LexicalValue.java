package org.garnetor.wasp.serialization.xsdbuiltin;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

/**
 * A value of an XML Schema built-in type kept in its lexical form, which toString returns.
 */
abstract class LexicalValue {
    private final String lexical;

    LexicalValue(String lexical, boolean valid, String typeName) {
        if (!valid) {
            throw new IllegalArgumentException("Not a valid xsd:" + typeName + " value: " + lexical);
        }
        this.lexical = lexical;
    }

    /** Whether the text is a calendar value of the given XML Schema type. */
    static boolean isCalendar(String lexical, QName type) {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(lexical).getXMLSchemaType().equals(type);
        } catch (Exception e) {
            return false;
        }
    }

    public String toString() {
        return lexical;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && lexical.equals(o.toString());
    }

    public int hashCode() {
        return lexical.hashCode();
    }
}
