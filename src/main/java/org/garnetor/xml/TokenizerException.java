package org.garnetor.xml;

/**
 * Thrown when a tokenizer is asked for something its state does not hold or the XML is malformed.
 */
public class TokenizerException extends Exception {
    public TokenizerException(String message) {
        super(message);
    }
}
