package org.garnetor.xmlrpc.encoding;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.w3c.dom.Element;

/**
 * Serializes a message through a series of calls. Each writeStructureStart needs a matching
 * writeStructureEnd, and each writeArrayStart a matching writeArrayEnd, nested the way the XML
 * elements are. Every write call takes its own encodingStyle, apart from writeElement and
 * writeNil, so a value can differ from the message default set by setEncoding. Output goes to the
 * TokenWriter given to setTokenWriter. Call flush when writing is done.
 */
public interface EncodingTokenWriter {

    /**
     * Sets encoding for current message.
     *
     * @param encodingStyle set encoding style
     * @throws NoSuchEncodingException if the specified encoding is not supported
     */
    public void setEncoding(String encodingStyle) throws NoSuchEncodingException;

    /**
     * Assigns new message to the writer.
     *
     * @param message a message that should be serialized
     * @throws MessageCreatingException
     */
    public void setMessage(Message message) throws MessageCreatingException;

    /**
     * Flushes the instance of the writer.
     *
     * @throws IOException if engine cannot flush.
     */
    public void flush() throws IOException;

    /**
     * Sets the writer that will actually serialize data in the XML form.
     *
     * @param writer an instance of the writer
     * @throws MessageCreatingException if the specified writer is not supported
     */
    public void setTokenWriter(TokenWriter writer) throws MessageCreatingException;

    /**
     * Writes the primitive value.
     *
     * @param name a name of the value
     * @param type a type of the value
     * @param value primitive value
     * @param dimensions array of single value
     * @param encodingStyle encoding style
     * @throws MessageCreatingException
     */
    public void writePrimitive(QName name, QName type, String value, int[] dimensions, String encodingStyle) throws MessageCreatingException;

    /**
     * Writes the DOM element.
     *
     * @param element DOM element
     * @throws MessageCreatingException
     */
    public void writeElement(Element element) throws MessageCreatingException;

    /**
     * Writes the qualified name.
     *
     * @param name a name of the value
     * @param type a type of the value
     * @param value QName value
     * @param dimensions array of single value
     * @param encodingStyle encoding style
     * @throws MessageCreatingException
     */
    public void writeQName(QName name, QName type, QName value, int[] dimensions, String encodingStyle) throws MessageCreatingException;

    /**
     * Starts serialization of the structure.
     *
     * @param name a name of the structure
     * @param type a type of the structure
     * @param dimensions array of dimensions
     * @param encodingStyle encoding style
     * @throws MessageCreatingException
     */
    public void writeStructureStart(QName name, QName type, int[] dimensions, String encodingStyle) throws MessageCreatingException;

    /**
     * Ends serialization of the structure.
     *
     * @throws MessageCreatingException
     */
    public void writeStructureEnd() throws MessageCreatingException;

    /**
     * Starts serialization of the array.
     *
     * @param name a name of the array
     * @param type a type of the array
     * @param size a size of the array
     * @param dimensions array of dimensions
     * @param encodingStyle encoding style
     * @throws MessageCreatingException
     */
    public void writeArrayStart(QName name, QName type, int[] size, int[] dimensions, String encodingStyle) throws MessageCreatingException;

    /**
     * Ends serialization of the array.
     *
     * @throws MessageCreatingException
     */
    public void writeArrayEnd() throws MessageCreatingException;

    /**
     * Writes reference value.
     *
     * @param name name of the reference
     * @param dimensions array of single value
     * @param encodingStyle encoding style
     * @throws MessageCreatingException
     */
    public void writeReference(QName name, int[] dimensions, String encodingStyle) throws MessageCreatingException;

    /**
     * Sets prefix to namespace mapping.
     *
     * @throws MessageCreatingException
     */
    public void setPrefixForNamespace(String prefix, String namespace) throws MessageCreatingException;

    /**
     * Writes 'nil' value.
     *
     * @param name name of the nil value
     * @param dimensions array of single value
     * @throws MessageCreatingException
     */
    public void writeNil(QName name, int[] dimensions) throws MessageCreatingException;

    /**
     * Initializes the token writer with XML configuration element that may contain any encoding specific informations.
     *
     * @param conf an instance of the <code>Configurable</code>
     */
    public void init(Configurable conf);
}
