package org.garnetor.xmlrpc;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;

/**
 * A SOAP message as the header processors see it: its headers by name.
 */
public interface Message {
    /**
     * Adds a header element with the given attributes whose content the tokenizer gives.
     */
    public void addHeader(QName name, Map properties, Tokenizer content) throws IOException;

    public Tokenizer getHeader(QName name) throws MultipleHeadersException;

    public void removeHeader(QName name);
}
