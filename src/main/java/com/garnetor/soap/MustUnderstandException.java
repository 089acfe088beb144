package com.garnetor.soap;

import javax.xml.namespace.QName;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Thrown when headers marked mustUnderstand are not understood.
 */
public class MustUnderstandException extends MessageProcessingException {
    private QName[] causeHeaders;

    public MustUnderstandException(String message, QName[] causeHeaders) {
        super(message);
        this.causeHeaders = causeHeaders;
    }

    /** The headers that were not understood. */
    public QName[] getCauseHeaders() {
        return causeHeaders;
    }
}
