package org.garnetor.xmlrpc.header;

import org.garnetor.xmlrpc.Message;

/**
 * Processes the headers of incoming and outgoing messages and faults.
 */
public interface HeaderProcessor {
    public void processInput(Message message) throws HeaderProcessingException;

    public void processOutput(Message message) throws HeaderProcessingException;

    public void processInputFault(Message message) throws HeaderProcessingException;

    public void processOutputFault(Message message) throws HeaderProcessingException;
}
