/*
 * Contract for a provider connection: create a message factory from a string argument, read
 * provider metadata, send a SOAP message and close, with every operation able to throw
 * JAXMException.
 */
package javax.xml.messaging;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

public interface ProviderConnection
{

    public abstract MessageFactory createMessageFactory(String s)
        throws JAXMException;

    public abstract ProviderMetaData getMetaData()
        throws JAXMException;

    public abstract void send(SOAPMessage soapmessage)
        throws JAXMException;

    public abstract void close()
        throws JAXMException;
}
