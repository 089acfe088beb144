/*
 * Turns the calls of an encoding serializer into SOAP 1.1 section 5 markup on a TokenWriter, which
 * setTokenWriter must supply before any write or flush. Each write method opens an element through
 * start, which adds xsi:type, id and soapenc:position when they are given. Primitives, QNames,
 * references and nils close their element at once, while structures and arrays stay open until the
 * matching end call. Every IOException of the writer comes back as a MessageCreatingException.
 */
package com.garnetor.xmlrpc.encoding;

import com.garnetor.util.xml.DOM2XMLWriter;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;
import org.w3c.dom.Element;

/**
 * Writes SOAP 1.1 encoded data (section 5) to a TokenWriter: values with xsi:type, arrays as
 * soapenc:Array with soapenc:arrayType, multirefs with id and href, nils with xsi:nil. The last
 * String argument of the write calls is the id of the value, or for writeReference its href.
 */
public class EncodingTokenWriterImpl implements EncodingTokenWriter {
    /**
     * Also the namespace of the position, arrayType and Array markup written below; setEncoding
     * accepts this exact string only.
     */
    private static final String SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private TokenWriter writer;

    public void init(Configurable conf) {
    }

    /**
     * A null style fails the equals test and is refused too.
     */
    public void setEncoding(String encodingStyle) throws NoSuchEncodingException {
        if (!SOAP_ENCODING.equals(encodingStyle)) {
            throw new NoSuchEncodingException("Encoding " + encodingStyle + " is not supported");
        }
    }

    /** The data is written through the token writer alone; the message isn't needed. */
    public void setMessage(Message message) {
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void setTokenWriter(TokenWriter writer) {
        this.writer = writer;
    }

    /**
     * Attributes are written right after enter, before any content or child of the element; a null
     * type, id or position is left out, and the id attribute has no namespace.
     */
    private void start(QName name, QName type, int[] position, String id) throws IOException {
        writer.enter(name.getNamespaceURI(), name.getLocalPart());
        if (type != null) {
            writer.writeAttribute(XSI, "type", toString(type));
        }
        if (id != null) {
            writer.writeAttribute(null, "id", id);
        }
        if (position != null) {
            writer.writeAttribute(SOAP_ENCODING, "position", toString(position));
        }
    }

    /**
     * A QName without a namespace is written as its bare local part; otherwise the writer supplies
     * the prefix bound to the namespace, e.g. namespace urn:a bound to prefix a with local part b
     * gives a:b.
     */
    private String toString(QName name) throws IOException {
        String ns = name.getNamespaceURI();
        return ns == null || ns.length() == 0 ? name.getLocalPart() : writer.getPrefixForNamespace(ns) + ":" + name.getLocalPart();
    }

    /**
     * {2, 3} gives "[2,3]" and an empty array gives "[]".
     */
    private static String toString(int[] dimensions) {
        StringBuffer ret = new StringBuffer("[");
        for (int i = 0; i < dimensions.length; i++) {
            ret.append(i > 0 ? "," : "").append(dimensions[i]);
        }
        return ret.append(']').toString();
    }

    public void writePrimitive(QName name, QName type, String value, int[] position, String id) throws MessageCreatingException {
        try {
            start(name, type, position, id);
            writer.writeContent(value);
            writer.leave();
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void writeElement(Element element) throws MessageCreatingException {
        try {
            // DOM2XMLWriter writes the element to the same token writer, so it lands at the
            // current place in the output.
            DOM2XMLWriter.writeElement(element, writer);
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void writeQName(QName name, QName type, QName value, int[] position, String id) throws MessageCreatingException {
        try {
            start(name, type, position, id);
            // The value is turned into prefix:local form by the same rule as xsi:type, through the
            // writer's prefixes.
            writer.writeContent(toString(value));
            writer.leave();
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Leaves the element open for the members written next; each start needs one
     * writeStructureEnd, which closes the innermost open element.
     */
    public void writeStructureStart(QName name, QName type, int[] position, String id) throws MessageCreatingException {
        try {
            start(name, type, position, id);
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void writeStructureEnd() throws MessageCreatingException {
        try {
            writer.leave();
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void writeArrayStart(QName name, QName type, int[] size, int[] position, String id) throws MessageCreatingException {
        try {
            // The xsi:type written is always soapenc:Array; the type argument is the item type and
            // goes into arrayType with the sizes, e.g. item type p:string and size {3} give
            // p:string[3].
            start(name, new QName(SOAP_ENCODING, "Array"), position, id);
            writer.writeAttribute(SOAP_ENCODING, "arrayType", toString(type) + toString(size));
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void writeArrayEnd() throws MessageCreatingException {
        // Arrays close like structures, with one leave.
        writeStructureEnd();
    }

    public void writeReference(QName name, int[] position, String href) throws MessageCreatingException {
        try {
            // A reference carries no type or id of its own, only the href to the element that
            // holds the value.
            start(name, null, position, null);
            writer.writeAttribute(null, "href", href);
            writer.leave();
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void setPrefixForNamespace(String prefix, String namespace) throws MessageCreatingException {
        try {
            writer.setPrefixForNamespace(prefix, namespace);
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        }
    }

    public void writeNil(QName name, int[] position) throws MessageCreatingException {
        try {
            // A nil has no type or id; its empty element carries only xsi:nil="true".
            start(name, null, position, null);
            writer.writeAttribute(XSI, "nil", "true");
            writer.leave();
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        }
    }
}
