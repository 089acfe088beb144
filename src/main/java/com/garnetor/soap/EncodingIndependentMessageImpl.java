/*
 * Adapts a SOAP request and response pair to the encoding-independent service interface. The
 * tokenizer and writer are taken lazily from the encoding repository, with null arguments, on
 * first request and reused after that. release must run once the service is done, so that the
 * writer is flushed into the response body and both objects go back to the repository. A service
 * that never asks for one takes nothing from the repository.
 */
package com.garnetor.soap;

import com.garnetor.xml.Element2Tokenizer;

import java.util.List;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.server.EncodingIndependentMessage;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingRepository;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.w3c.dom.Element;

/**
 * The request and the response of an EncodingIndependentService in the runtime's default
 * encoding: the tokenizer reads the first element of the request body, the writer writes into the
 * response body.
 */
class EncodingIndependentMessageImpl implements EncodingIndependentMessage {

    private SOAPMessage request;

    private SOAPMessage response;

    /**
     * Looked up from the runtime context once per message object.
     */
    private EncodingRepository encodings = (EncodingRepository) Context
            .getInstance("org.garnetor.xmlrpc.encoding.EncodingRepository");

    private EncodingTokenizer tokenizer;

    private EncodingTokenWriter writer;

    EncodingIndependentMessageImpl(SOAPMessage request, SOAPMessage response) {
        this.request = request;
        this.response = response;
    }

    public EncodingTokenizer getEncodingTokenizer() {
        if (tokenizer == null) {
            try {
                List elements = request.getBodyElements();
                // An empty body counts as bad arguments, wrapped unchecked because this getter
                // declares no checked exception.
                if (elements.isEmpty()) {
                    throw new BadArgumentsException("Empty SOAP body");
                }
                tokenizer = encodings.getEncodingTokenizer(null, null);
                tokenizer.setInput(new Element2Tokenizer((Element) elements.get(0)), request);
                // Advances once, so the caller gets a tokenizer already standing on the first
                // token of the first body element.
                tokenizer.nextToken();
            } catch (MessageProcessingException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return tokenizer;
    }

    public EncodingTokenWriter getEncodingTokenWriter() {
        if (writer == null) {
            try {
                writer = encodings.getEncodingTokenWriter(null, null);
                writer.setTokenWriter(response.getBodyWriter());
            } catch (MessageProcessingException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return writer;
    }

    /**
     * Flushes the writer and gives the tokenizer and writer back to their pools.
     */
    void release() throws Exception {
        if (tokenizer != null) {
            encodings.releaseEncodingTokenizer(null, null, tokenizer);
        }
        if (writer != null) {
            // Flushed before release so buffered tokens reach the response body before the writer
            // can be handed to anyone else.
            writer.flush();
            encodings.releaseEncodingTokenWriter(null, null, writer);
        }
    }
}
