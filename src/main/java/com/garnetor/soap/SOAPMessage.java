/*
 * Holds a SOAP envelope as a namespace-aware DOM, together with MIME attachments keyed by content
 * id. `read` splits a multipart/related stream into a root part and attachments, parses the root,
 * and the private constructor finds Header and Body and takes the version from the envelope
 * namespace. Callers then add headers, write body content through ElementWriter or put in a fault.
 * `write` serializes the DOM and, when attachments exist, sends it as the first MIME part with the
 * attachments after it in insertion order. The soap12 flag decides which envelope namespace every
 * lookup and created element uses.
 */
package com.garnetor.soap;

import com.garnetor.Namespaces;
import com.garnetor.xml.Element2Tokenizer;
import com.garnetor.xml.Tokenizer2Writer;
import com.garnetor.xml.Writer2Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.garnetor.wasp.MessageAttachment;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.Fault;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP 1.1 or 1.2 envelope held as a DOM, with its MIME attachments (multipart/related) by
 * content id.
 */
public class SOAPMessage implements Message {

    /**
     * Shared by every instance and configured once by the static block below; a new builder is
     * taken from it for each parse or new document.
     */
    private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    static {
        // Needed because every envelope check compares getLocalName and getNamespaceURI, which are
        // null on nodes built without namespace awareness.
        factory.setNamespaceAware(true);
        try {
            // Makes the parser reject any document that contains a DOCTYPE, so DTD declarations in
            // a received message fail the parse; a parser without this feature parses with its
            // defaults instead.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            // the parser has no such feature
        }
    }

    /**
     * Set once, by the constructor argument or by the namespace of a parsed envelope;
     * getEnvelopeNamespace and isEnvelopeElement follow it.
     */
    private boolean soap12;

    private Document doc;

    private Element envelope;

    /**
     * Null until a parsed envelope has a Header child or addHeader creates one; getHeaders,
     * getMustUnderstandHeaders and removeHeader rely on this null check.
     */
    private Element header;

    /**
     * Never null once constructed: the public constructor creates it and the parsing constructor
     * throws when the envelope has none.
     */
    private Element body;

    /**
     * A LinkedHashMap keeps insertion order, which is the order write emits the parts in; read
     * replaces this map with the one it built.
     */
    private Map attachments = new LinkedHashMap();

    /**
     * An empty envelope.
     */
    public SOAPMessage(boolean soap12) throws IOException {
        this.soap12 = soap12;
        doc = newDocument();
        envelope = doc.createElementNS(getEnvelopeNamespace(), "env:Envelope");
        // Puts the env prefix declaration into the DOM as an attribute, so the serialized envelope
        // carries it.
        envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:env", getEnvelopeNamespace());
        doc.appendChild(envelope);
        // No Header is made here; addHeader inserts one before this body when the first header is
        // added.
        body = doc.createElementNS(getEnvelopeNamespace(), "env:Body");
        envelope.appendChild(body);
    }

    private SOAPMessage(Document doc) throws VersionMismatchException {
        this.doc = doc;
        envelope = doc.getDocumentElement();
        // Because && binds tighter than ||, this rejects a local name other than Envelope, or a
        // namespace that is neither SOAP 1.1 nor SOAP 1.2; {SOAP 1.2}Envelope passes,
        // {urn:x}Envelope throws.
        if (!"Envelope".equals(envelope.getLocalName())
                || !Namespaces.SOAPENV_NS.equals(envelope.getNamespaceURI())
                && !Namespaces.SOAP12_ENV_NS.equals(envelope.getNamespaceURI())) {
            throw new VersionMismatchException("Not a SOAP envelope: {" + envelope.getNamespaceURI() + "}"
                    + envelope.getLocalName());
        }
        soap12 = Namespaces.SOAP12_ENV_NS.equals(envelope.getNamespaceURI());
        // Only direct children of the envelope are looked at; with two Body elements the later one
        // is kept.
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isEnvelopeElement(n, "Header")) {
                header = (Element) n;
            } else if (isEnvelopeElement(n, "Body")) {
                body = (Element) n;
            }
        }
        // A missing Body is reported as VersionMismatchException, the same exception as a wrong
        // envelope.
        if (body == null) {
            throw new VersionMismatchException("SOAP envelope without a Body");
        }
    }

    private static Document newDocument() throws IOException {
        try {
            return factory.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            // Builder configuration failures surface as IOException carrying only the exception's
            // text.
            throw new IOException(e.toString());
        }
    }

    /**
     * Reads a message, a plain envelope or a multipart/related one whose root part is the envelope.
     */
    public static SOAPMessage read(InputStream in, String contentType) throws IOException, VersionMismatchException,
            BadArgumentsException {
        // The boundary is read first; a null content type, or one with a boundary that isn't
        // multipart, falls through to parsing the stream as a plain envelope.
        String boundary = getParameter(contentType, "boundary");
        Map attachments = new LinkedHashMap();
        if (boundary != null && contentType.toLowerCase().startsWith("multipart/")) {
            List parts = MimeParts.parse(in, boundary);
            if (parts.isEmpty()) {
                throw new IOException("Empty multipart message");
            }
            String start = getParameter(contentType, "start");
            // The root defaults to the first part and is replaced by the part whose Content-ID
            // equals start exactly, angle brackets included; start="<rootpart>" picks the part
            // with Content-ID <rootpart>, and if several match the last one wins.
            MimeParts.Part root = (MimeParts.Part) parts.get(0);
            for (Iterator i = parts.iterator(); i.hasNext();) {
                MimeParts.Part part = (MimeParts.Part) i.next();
                if (start != null && start.equals(part.getHeader("content-id"))) {
                    root = part;
                }
            }
            for (Iterator i = parts.iterator(); i.hasNext();) {
                MimeParts.Part part = (MimeParts.Part) i.next();
                // Every other part becomes an attachment keyed by its content id without brackets;
                // a repeated id overwrites the earlier part, and a part without Content-ID goes
                // under the null key.
                if (part != root) {
                    MessageAttachment attachment = new MessageAttachment();
                    attachment.setContentType(part.getHeader("content-type"));
                    attachment.setData(new ByteArrayInputStream(part.data));
                    attachments.put(stripBrackets(part.getHeader("content-id")), attachment);
                }
            }
            in = new ByteArrayInputStream(root.data);
        }
        Document doc;
        try {
            doc = factory.newDocumentBuilder().parse(in);
        } catch (org.xml.sax.SAXException e) {
            // Malformed XML, including a rejected DOCTYPE, is reported as BadArgumentsException so
            // bad input is told apart from an I/O failure.
            throw new BadArgumentsException("Not an XML message: " + e.getMessage());
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e.toString());
        }
        SOAPMessage message = new SOAPMessage(doc);
        // Replaces the empty map the constructor left, so the parsed attachments belong to the
        // message.
        message.attachments = attachments;
        return message;
    }

    /**
     * Writes the message (the DOM as it stands: the elements that the token writers make carry
     * their prefixes and declarations as names and attributes); returns its content type (with the boundary when there are attachments).
     */
    public String write(OutputStream out, String soapAction) throws IOException {
        // SOAP 1.2 carries the action in the action parameter of the content type; for SOAP 1.1
        // soapAction is not used here, and SOAPProtocolHandler sends it as a SOAPAction header
        // instead.
        String type = soap12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
        if (soap12 && soapAction != null) {
            type += "; action=\"" + soapAction + "\"";
        }
        if (attachments.isEmpty()) {
            writeEnvelope(out);
            return type;
        }
        // The boundary joins the identity hash of this message and the current time in
        // milliseconds, for example "----=_Part_42_1000".
        String boundary = "----=_Part_" + System.identityHashCode(this) + "_" + System.currentTimeMillis();
        // The envelope is buffered first because MimeParts.writePart takes each part as a whole
        // byte array.
        ByteArrayOutputStream envelopeBytes = new ByteArrayOutputStream();
        writeEnvelope(envelopeBytes);
        // The root always gets content id <rootpart>, which the start parameter of the returned
        // type names.
        MimeParts.writePart(out, boundary, type, "<rootpart>", envelopeBytes.toByteArray());
        for (Iterator i = attachments.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            MessageAttachment attachment = (MessageAttachment) e.getValue();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = attachment.getData();
            // A null data stream gives an empty part.
            if (in != null) {
                in.transferTo(data);
            }
            String partType = attachment.getContentType();
            // A part without its own content type is sent as application/octet-stream; its
            // Content-ID is the map key put back into angle brackets.
            MimeParts.writePart(out, boundary, partType == null ? "application/octet-stream" : partType,
                    "<" + e.getKey() + ">", data.toByteArray());
        }
        // The closing delimiter that ends the multipart body.
        out.write(("--" + boundary + "--\r\n").getBytes("US-ASCII"));
        // The caller must send this as the Content-Type: type gives the root's media type and
        // start points to the root part.
        return "multipart/related; type=\"" + (soap12 ? "application/soap+xml" : "text/xml") + "\"; boundary=\""
                + boundary + "\"; start=\"<rootpart>\"";
    }

    private void writeEnvelope(OutputStream out) throws IOException {
        try {
            // A new identity Transformer is built on every write.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e.toString());
        }
    }

    public boolean isSOAP12() {
        return soap12;
    }

    public String getEnvelopeNamespace() {
        return soap12 ? Namespaces.SOAP12_ENV_NS : Namespaces.SOAPENV_NS;
    }

    public Document getDocument() {
        return doc;
    }

    public Element getBody() {
        return body;
    }

    /**
     * The child elements of the body.
     */
    public List getBodyElements() {
        // Only element children are returned, so whitespace, text and comments between body
        // entries are skipped.
        return getChildElements(body);
    }

    public static List getChildElements(Element parent) {
        List ret = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                ret.add(n);
            }
        }
        return ret;
    }

    /**
     * A writer appending to the body.
     */
    public TokenWriter getBodyWriter() {
        // Each call makes a new writer with its own depth, appending after the body's existing
        // children.
        return new ElementWriter(body);
    }

    /**
     * Writes into an element of the message. The prefixes bound while no child is open are
     * declared on that element, which the writer beneath it has already made.
     */
    class ElementWriter implements TokenWriter {

        private Element top;

        private Writer2Element writer;

        /**
         * The number of elements opened through this writer and not yet left; prefixes are
         * declared on top only while it is zero.
         */
        private int depth;

        ElementWriter(Element top) {
            this.top = top;
            writer = new Writer2Element(top, doc);
        }

        private void declare(String prefix, String namespace) {
            // Adds xmlns:prefix to top only at depth zero, for a non-empty prefix that neither top
            // nor an ancestor binds; a prefix "ns1" obtained before any enter is therefore
            // declared on the body element.
            if (depth == 0 && prefix != null && prefix.length() > 0 && top.lookupNamespaceURI(prefix) == null) {
                top.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, namespace);
            }
        }

        public void enter(String namespace, String localName) throws IOException {
            writer.enter(namespace, localName);
            // Counted after the delegate call, so an enter that throws leaves depth unchanged.
            depth++;
        }

        public void leave() throws IOException {
            writer.leave();
            depth--;
        }

        public void writeAttribute(String namespace, String localName, String value) throws IOException {
            writer.writeAttribute(namespace, localName, value);
        }

        public void writeXmlAttribute(String localName, String value) throws IOException {
            writer.writeXmlAttribute(localName, value);
        }

        public void writeContent(String content) throws IOException {
            writer.writeContent(content);
        }

        public String getPrefixForNamespace(String namespace) throws IOException {
            String prefix = writer.getPrefixForNamespace(namespace);
            // Asks the underlying writer for the prefix first, then declares it on top if this
            // happens at depth zero.
            declare(prefix, namespace);
            return prefix;
        }

        public void setPrefixForNamespace(String prefix, String namespace) throws IOException {
            writer.setPrefixForNamespace(prefix, namespace);
            declare(prefix, namespace);
        }

        public void flush() throws IOException {
            writer.flush();
        }
    }

    /**
     * The attachments by content id (without angle brackets).
     */
    public Map getAttachments() {
        // The live map: write sends whatever it holds, and SOAPProtocolHandler.writeParts adds
        // attachment parts to it under their part names.
        return attachments;
    }

    /**
     * The fault the body holds, or null.
     */
    public Fault getFault() {
        List elements = getBodyElements();
        // A fault counts only when it is the body's single element and is in this message's
        // envelope namespace.
        if (elements.size() == 1 && isEnvelopeElement((Node) elements.get(0), "Fault")) {
            return new SOAPFault(this, (Element) elements.get(0));
        }
        return null;
    }

    /**
     * Empties the body and puts a new fault into it.
     */
    public Fault newFault() {
        // Removes every child, including text, so the new fault is the only content of the body.
        while (body.getFirstChild() != null) {
            body.removeChild(body.getFirstChild());
        }
        Element fault = doc.createElementNS(getEnvelopeNamespace(), "env:Fault");
        body.appendChild(fault);
        return new SOAPFault(this, fault);
    }

    boolean isEnvelopeElement(Node n, String localName) {
        // Needs both the local name and this message's envelope namespace; in a SOAP 1.1 message a
        // SOAP 1.2 Fault element does not count.
        return n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())
                && getEnvelopeNamespace().equals(n.getNamespaceURI());
    }

    // ---------------------------------------------------------------- headers

    private List getHeaders(QName name) {
        List ret = new ArrayList();
        if (header != null) {
            for (Iterator i = getChildElements(header).iterator(); i.hasNext();) {
                Element e = (Element) i.next();
                // A DOM null namespace is treated as "", matching QName's empty namespace;
                // QName("", "Id") matches an unqualified <Id> child of Header.
                if (name.getLocalPart().equals(e.getLocalName())
                        && name.getNamespaceURI().equals(e.getNamespaceURI() == null ? "" : e.getNamespaceURI())) {
                    ret.add(e);
                }
            }
        }
        return ret;
    }

    /**
     * The qualified names of the header elements that must be understood.
     */
    public List getMustUnderstandHeaders() {
        List ret = new ArrayList();
        if (header != null) {
            for (Iterator i = getChildElements(header).iterator(); i.hasNext();) {
                Element e = (Element) i.next();
                // The attribute is read in the envelope namespace; "1" and "true" count, while
                // "0", "false" or no attribute do not. The QName uses "" for no namespace so it
                // equals the QNames that header processors report.
                String mu = e.getAttributeNS(getEnvelopeNamespace(), "mustUnderstand");
                if ("1".equals(mu) || "true".equals(mu)) {
                    ret.add(new QName(e.getNamespaceURI() == null ? "" : e.getNamespaceURI(), e.getLocalName()));
                }
            }
        }
        return ret;
    }

    public void addHeader(QName name, Map properties, Tokenizer content) throws IOException {
        if (header == null) {
            // The Header is created on first use and inserted before the Body, since SOAP requires
            // it to come first.
            header = doc.createElementNS(getEnvelopeNamespace(), "env:Header");
            envelope.insertBefore(header, body);
        }
        // Each header element uses the prefix h and declares it on itself, so headers from
        // different namespaces never share a declaration.
        Element e = doc.createElementNS(name.getNamespaceURI(), "h:" + name.getLocalPart());
        e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:h", name.getNamespaceURI());
        header.appendChild(e);
        if (properties != null) {
            Object mu = properties.get(Constants.MUST_UNDERSTAND_PROPERTY);
            if (mu != null) {
                // Under SOAP 1.2 the value "1" becomes "true" and other values are written as
                // given; under SOAP 1.1 every value is written as given, so an Integer 1 gives
                // "true" in 1.2 and "1" in 1.1.
                e.setAttributeNS(getEnvelopeNamespace(), "env:mustUnderstand",
                        soap12 ? ("1".equals(mu.toString()) ? "true" : mu.toString()) : mu.toString());
            }
            Object role = properties.get(Constants.ROLE_PROPERTY);
            if (role != null) {
                // The target attribute is role under SOAP 1.2 and actor under SOAP 1.1.
                e.setAttributeNS(getEnvelopeNamespace(), soap12 ? "env:role" : "env:actor", role.toString());
            }
        }
        if (content != null) {
            ElementWriter writer = new ElementWriter(e);
            try {
                // Walks the tokenizer from its current state until it reports state 1: in state 2
                // it hands the tokenizer to Tokenizer2Writer.copy, in state 4 it writes the
                // content as text, and any other state is passed over by next().
                for (byte state = content.currentState(); state != 1; state = content.next()) {
                    if (state == 2) {
                        Tokenizer2Writer.copy(content, writer);
                    } else if (state == 4) {
                        writer.writeContent(content.readContent());
                    }
                }
            } catch (TokenizerException ex) {
                throw new IOException(ex.toString());
            }
            // Flushes so that everything the writer holds reaches the header element before the
            // method returns.
            writer.flush();
        }
    }

    public Tokenizer getHeader(QName name) throws MultipleHeadersException {
        List headers = getHeaders(name);
        // Two headers of the same name are an error rather than a silent choice of one.
        if (headers.size() > 1) {
            throw new MultipleHeadersException("More than one header " + name);
        }
        return headers.isEmpty() ? null : new Element2Tokenizer((Element) headers.get(0));
    }

    public void removeHeader(QName name) {
        for (Iterator i = getHeaders(name).iterator(); i.hasNext();) {
            // header is not null here, because getHeaders returns an empty list when there is no
            // Header.
            header.removeChild((Node) i.next());
        }
    }

    // ---------------------------------------------------------------- MIME helpers

    static String getParameter(String contentType, String name) {
        if (contentType == null) {
            return null;
        }
        // The first piece is the media type and is skipped; for 'multipart/related;
        // type="text/xml"; boundary="abc"', asking for boundary gives abc, with the name compared
        // ignoring case.
        String[] pieces = contentType.split(";");
        for (int i = 1; i < pieces.length; i++) {
            String p = pieces[i].trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = p.substring(eq + 1).trim();
                // A length above one is needed, so a lone quote character is returned as it is.
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    static String stripBrackets(String id) {
        // "<part1>" becomes "part1"; null and unbracketed ids are returned unchanged.
        if (id != null && id.startsWith("<") && id.endsWith(">")) {
            return id.substring(1, id.length() - 1);
        }
        return id;
    }
}
