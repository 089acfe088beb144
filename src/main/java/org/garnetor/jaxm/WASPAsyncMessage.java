package org.garnetor.jaxm;

import javax.xml.messaging.Endpoint;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * A message that can be sent asynchronously and later queried for its response.
 */

public interface WASPAsyncMessage {

    public Endpoint setTarget(Endpoint target); 
    
    public long setTimeout(long timeout); 

    /**
     * hasResponse lets callers poll for a response without calling getResponse, which can throw
     * SOAPException.
     */
    public boolean hasResponse(); 

    public SOAPMessage getResponse() throws SOAPException; 

    public boolean setOneway(boolean oneway); 
}
