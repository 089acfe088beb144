/*
 * Every method except flush declares IllegalStateException besides IOException, so an
 * implementation may reject a call made in a state it does not allow.
 */
package org.garnetor.xml;

import java.io.IOException;

/**
 * A writer of XML tokens: elements, attributes and character content.
 */
public interface TokenWriter {
    void enter(String namespace, String localName) throws IOException, IllegalStateException;

    void leave() throws IOException, IllegalStateException;

    void writeAttribute(String namespace, String localName, String value)
        throws IOException, IllegalStateException;

    /**
     * Takes no namespace, unlike writeAttribute.
     */
    void writeXmlAttribute(String localName, String value) throws IOException, IllegalStateException;

    void writeContent(String content) throws IOException, IllegalStateException;

    /**
     * Prefix lookup and binding are both keyed by namespace URI.
     */
    String getPrefixForNamespace(String namespace) throws IOException, IllegalStateException;

    void setPrefixForNamespace(String prefix, String namespace)
        throws IOException, IllegalStateException;

    void flush() throws IOException;
}
