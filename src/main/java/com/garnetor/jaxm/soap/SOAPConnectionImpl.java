package com.garnetor.jaxm.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.messaging.Endpoint;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.Message;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.util.RuntimeWrappedException;

/**
 * The connection that javax.xml.soap.SOAPConnection.newInstance() creates. A call posts the
 * message to the URL of the endpoint through the runtime's transport for its scheme and reads the
 * reply with the message factory; a reply without content (204) gives null.
 */
public class SOAPConnectionImpl extends SOAPConnection {

    public SOAPMessage call(SOAPMessage message, Endpoint endpoint) throws SOAPException {
        try {
            if (message.saveRequired())
                message.saveChanges();
            ClientConnection connection = new org.garnetor.transport.client.Endpoint(endpoint.toString())
                .newConnection(TransportMethod.POST);
            OutputMessage request = connection.getOutputMessage();
            for (Iterator i = message.getMimeHeaders().getAllHeaders(); i.hasNext();) {
                MimeHeader header = (MimeHeader)i.next();
                request.setStringHeader(header.getName(), header.getValue());
            }
            message.writeTo(request);
            request.close();

            InputMessage response = connection.getInputMessage();
            try {
                int status = response.getStatusCode();
                if (status == Message.SC_NO_CONTENT)
                    return null;
                // a SOAP fault comes back with 500, any other error status has no SOAP message
                if (status != Message.SC_OK && status != Message.SC_INTERNAL_ERROR)
                    throw new SOAPException("The endpoint " + endpoint + " answered with status " + status);
                MimeHeaders headers = new MimeHeaders();
                for (Iterator i = response.getHeaderNames().iterator(); i.hasNext();) {
                    String name = (String)i.next();
                    headers.addHeader(name, response.getStringHeader(name));
                }
                // read whole: closing the response gives its connection back to the transport
                return MessageFactory.newInstance().createMessage(headers, new ByteArrayInputStream(response.readAllBytes()));
            } finally {
                response.close();
            }
        } catch (IOException e) {
            throw new SOAPException("Sending the message to " + endpoint + " failed: " + e, e);
        } catch (RuntimeWrappedException e) {
            throw new SOAPException(e.getMessage(), e);
        }
    }

    /**
     * Nothing is held between calls.
     */
    public void close() {
    }
}
