/*
 * Adapts a StAX XMLStreamReader to the Tokenizer interface: next() advances past events it does
 * not report and returns a state byte, and the accessors read names, text or attributes for that
 * state. Alongside the reader it tracks the prefix-to-namespace bindings in scope, pushing a frame
 * of the prefixes an element declares when it starts and restoring their old bindings on the call
 * after it ends. getDOMRepresentation hands this tokenizer to Tokenizer2Writer to build a DOM
 * element from the current subtree.
 */
package com.garnetor.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Token states: 0 unknown, 1 end of document, 2 start element, 3 end element, 4 characters
/**
 * Reads XML text from a stream as tokens, over the JDK's streaming parser. Comments, processing
 * instructions and the document type are skipped; adjacent text comes as one content token.
 */
public class XmlTokenizer implements Tokenizer {
    /**
     * One factory is shared by all instances and configured once in the static block, before any
     * reader is created.
     */
    private static final XMLInputFactory factory = XMLInputFactory.newInstance();

    static {
        // Coalescing makes the reader join adjacent text and CDATA into one event, so one content
        // state covers it.
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    }

    private XMLStreamReader reader;
    private byte state;
    /** The prefixes in scope, and per open element the prefixes it declared with their previous values. */
    private HashMap prefixMap = new HashMap();
    /**
     * Stack of frames, one per open element; each frame is a flat array of pairs prefix, previous
     * binding, where a null previous binding means the prefix was unbound.
     */
    private List declared = new ArrayList();

    public XmlTokenizer(InputStream in) throws TokenizerException {
        try {
            reader = factory.createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            throw new TokenizerException(e.getMessage());
        }
    }

    public XmlTokenizer(Reader in) throws TokenizerException {
        try {
            reader = factory.createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            throw new TokenizerException(e.getMessage());
        }
    }

    public byte next() throws TokenizerException, IOException {
        if (state == 1) {
            throw new TokenizerException("Reading after end-of-document");
        }
        // The frame of the element that just ended is popped only now, so its prefixes stay in
        // scope while the caller inspects the end element. For <a xmlns:p="u1"><b
        // xmlns:p="u2"/></a>, leaving b restores p to u1 and leaving a removes p.
        if (state == 3) {
            String[] frame = (String[]) declared.remove(declared.size() - 1);
            for (int i = 0; i < frame.length; i += 2) {
                if (frame[i + 1] == null) {
                    prefixMap.remove(frame[i]);
                } else {
                    prefixMap.put(frame[i], frame[i + 1]);
                }
            }
        }
        try {
            while (true) {
                // Events with no state here, such as comments, processing instructions and the
                // document type, fall to default and the loop reads on.
                switch (reader.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    String[] frame = new String[reader.getNamespaceCount() * 2];
                    for (int i = 0; i < reader.getNamespaceCount(); i++) {
                        // The default namespace is keyed by the empty string, as
                        // getNamespaceForPrefix expects.
                        String prefix = reader.getNamespacePrefix(i) == null ? "" : reader.getNamespacePrefix(i);
                        frame[i * 2] = prefix;
                        // put returns the binding being shadowed, which is saved for restoring.
                        frame[i * 2 + 1] = (String) prefixMap.put(prefix, reader.getNamespaceURI(i));
                    }
                    declared.add(frame);
                    return state = 2;
                case XMLStreamConstants.END_ELEMENT:
                    return state = 3;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    return state = 4;
                case XMLStreamConstants.END_DOCUMENT:
                    return state = 1;
                default:
                }
            }
        } catch (XMLStreamException e) {
            throw new TokenizerException(e.getMessage());
        }
    }

    public byte currentState() {
        return state;
    }

    public String getLocalName() throws TokenizerException {
        checkElement();
        return reader.getLocalName();
    }

    public String getNamespace() throws TokenizerException {
        checkElement();
        return emptyToNull(reader.getNamespaceURI());
    }

    private void checkElement() throws TokenizerException {
        if (state != 2 && state != 3) {
            throw new TokenizerException("No current element");
        }
    }

    private static String emptyToNull(String s) {
        // The reader may give null or an empty string for no namespace; both become null.
        return s == null || s.length() == 0 ? null : s;
    }

    public String readContent() throws TokenizerException {
        if (state != 4) {
            throw new TokenizerException("No content available");
        }
        return reader.getText();
    }

    public boolean whitespaceContent() throws TokenizerException {
        // Throws like readContent when not on content; otherwise true only for text that trims to
        // nothing.
        return readContent().trim().length() == 0;
    }

    public String getNamespaceForPrefix(String prefix) {
        return (String) prefixMap.get(prefix == null ? "" : prefix);
    }

    public QName parseQName(String qName) {
        // A name in {uri}local form goes to QName.valueOf; otherwise the text before the first
        // colon is the prefix. With no colon p is -1, so the whole string is the local name and
        // the default namespace is looked up.
        if (qName.charAt(0) == '{') {
            return QName.valueOf(qName);
        }
        int p = qName.indexOf(':');
        return new QName(getNamespaceForPrefix(p > 0 ? qName.substring(0, p) : null), qName.substring(p + 1));
    }

    public void readToken(Token token) throws TokenizerException {
        checkElement();
        token.type = state;
        token.localName = reader.getLocalName();
        token.uri = emptyToNull(reader.getNamespaceURI());
        // The token is reused, so attEnd is reset; an end element keeps zero attributes.
        token.attEnd = 0;
        if (state == 2) {
            int count = reader.getAttributeCount();
            token.ensureCapacity(count);
            token.attEnd = count;
            for (int i = 0; i < count; i++) {
                Attribute a = token.attArr[i];
                a.localName = reader.getAttributeLocalName(i);
                a.uri = emptyToNull(reader.getAttributeNamespace(i));
                a.prefix = emptyToNull(reader.getAttributePrefix(i));
                a.qName = a.prefix == null ? a.localName : a.prefix + ":" + a.localName;
                a.value = reader.getAttributeValue(i);
            }
        }
    }

    public Map getCurrentPrefixMap() {
        // A shallow copy, so the caller cannot change the bindings tracked here.
        return (Map) prefixMap.clone();
    }

    public int pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack) {
        if (state != 2) {
            return 0;
        }
        // The top frame belongs to the element just started; each of its prefixes is appended with
        // its current and previous binding, and the number appended is returned.
        String[] frame = (String[]) declared.get(declared.size() - 1);
        int count = frame.length / 2;
        stack.enlarge(count);
        for (int i = 0; i < count; i++) {
            stack.prefixes[stack.used] = frame[i * 2];
            stack.prefixValues[stack.used] = (String) prefixMap.get(frame[i * 2]);
            stack.previousPrefixValues[stack.used] = frame[i * 2 + 1];
            stack.used++;
        }
        return count;
    }

    /**
     * Reads the current element with its subtree into an element of the document; the tokenizer
     * is left on its end element.
     */
    public Element getDOMRepresentation(Document doc) throws TokenizerException {
        Writer2Element writer = new Writer2Element(doc);
        // An IOException from the writer is rethrown as TokenizerException, keeping only its
        // message.
        try {
            Tokenizer2Writer.copy(this, writer);
            writer.flush();
        } catch (IOException e) {
            throw new TokenizerException(e.getMessage());
        }
        return (Element) writer.getRootElements().get(0);
    }
}
