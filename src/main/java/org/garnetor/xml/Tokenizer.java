package org.garnetor.xml;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A pull reader of XML tokens. States: 0 unknown, 1 end of document, 2 start element,
 * 3 end element, 4 characters.
 */
public interface Tokenizer {
    byte next() throws TokenizerException, IOException;

    byte currentState();

    String getLocalName() throws TokenizerException;

    String getNamespace() throws TokenizerException;

    String readContent() throws TokenizerException;

    boolean whitespaceContent() throws TokenizerException;

    String getNamespaceForPrefix(String prefix);

    QName parseQName(String qName);

    void readToken(Token token) throws TokenizerException, IOException;

    Map getCurrentPrefixMap();

    /**
     * Appends the prefixes the current start element declares to the stack and returns their
     * count.
     */
    int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack);

    Element getDOMRepresentation(Document doc) throws TokenizerException;
}
