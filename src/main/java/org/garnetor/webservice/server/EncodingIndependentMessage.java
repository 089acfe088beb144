/*
 * Message that hands out an encoding tokenizer for reading and an encoding token writer for
 * writing.
 */
package org.garnetor.webservice.server;

import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public interface EncodingIndependentMessage {
    
    public EncodingTokenizer getEncodingTokenizer();
    public EncodingTokenWriter getEncodingTokenWriter();
}
