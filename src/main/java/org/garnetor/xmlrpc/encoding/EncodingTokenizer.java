package org.garnetor.xmlrpc.encoding;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Reads encoded data from a Tokenizer as a series of tokens, whose codes EncodingToken names:
 * 1 structure start, 2 structure or array end, 3 array start, 4 primitive, 5 reference, 6 nil.
 * The getters describe the current token.
 */
public interface EncodingTokenizer {

    public void init(Configurable conf);

    /**
     * Starts reading at the element the tokenizer stands on.
     */
    public void setInput(Tokenizer tokenizer, Message message) throws MessageProcessingException;

    public int getCurrentToken() throws MessageProcessingException;

    /**
     * Moves to the next token and returns its code.
     */
    public int next() throws MessageProcessingException;

    /**
     * Moves to the next token, as next does, and returns its code; after setInput it reads the
     * first token.
     */
    public int nextToken() throws MessageProcessingException;

    public String getTokenName() throws MessageProcessingException;

    public String getTokenNamespaceURI() throws MessageProcessingException;

    public String getTokenTypeName() throws MessageProcessingException;

    public String getTokenTypeNamespaceURI() throws MessageProcessingException;

    public String getID() throws MessageProcessingException;

    public String getReference() throws MessageProcessingException;

    public int[] getArrayDimensions() throws MessageProcessingException;

    public int[] getArrayOffset() throws MessageProcessingException;

    public int[] getArrayPosition(int dimensions) throws MessageProcessingException;

    public String getPrimitiveTokenValue() throws MessageProcessingException;

    public QName convertToQName(String value) throws MessageProcessingException;
}
