package org.garnetor.xml;

/**
 * An attribute of a start element token.
 */
public class Attribute {
    public String localName;
    public String uri;
    public String prefix;
    public String qName;
    public String value;

    public Attribute() {
    }
}
