/*
 * Abstract connection that sends a SOAP message to an Endpoint, returns the reply and can be
 * closed; newInstance creates a fixed implementation class by reflection.
 */
package javax.xml.soap;

import javax.xml.messaging.Endpoint;

public abstract class SOAPConnection
{
    public SOAPConnection()
    {
    }

    public abstract SOAPMessage call(SOAPMessage soapmessage, Endpoint endpoint)
        throws SOAPException;

    public abstract void close()
        throws SOAPException;

    public static SOAPConnection newInstance()
        throws SOAPException
    {
        try
        {
            ClassLoader classloader = Thread.currentThread().getContextClassLoader();
            // The class is loaded only on the first call and then reused, with the context class
            // loader preferred when set; every failure becomes a SOAPException holding only the
            // message.
            if (clz == null) {
                if (classloader == null)
                    clz = Class.forName(DEFAULT_SOAP_CONNECTION);
                else
                    clz = classloader.loadClass(DEFAULT_SOAP_CONNECTION);
            }
            return (SOAPConnection)clz.newInstance();
        }
         catch(Exception exception)
        { throw new SOAPException("Unable to create SOAP connection: " + exception.getMessage());
        }
    }

    /**
     * Cached apart from MessageFactory's class; being package-visible, it can be preset by code in
     * this package so the default class is never loaded.
     */
    static Class clz = null;
    private static final String DEFAULT_SOAP_CONNECTION = "com.garnetor.jaxm.soap.SOAPConnectionImpl";
}
