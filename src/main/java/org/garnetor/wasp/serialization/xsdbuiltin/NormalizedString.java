package org.garnetor.wasp.serialization.xsdbuiltin;

/**
 * A value of xsd:normalizedString: no carriage return, line feed or tab.
 */
public class NormalizedString extends LexicalValue {
    public NormalizedString(String lexical) {
        super(lexical, lexical.matches("[^\r\n\t]*"), "normalizedString");
    }
}
