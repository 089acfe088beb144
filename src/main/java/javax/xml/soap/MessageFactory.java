/*
 * Abstract factory for SOAP messages that creates an empty message or one read from MIME headers
 * and an input stream; newInstance picks a fixed implementation class by reflection.
 */
package javax.xml.soap;

import java.io.IOException;
import java.io.InputStream;

public abstract class MessageFactory
{
    public MessageFactory()
    {
    }

    public abstract SOAPMessage createMessage()
        throws SOAPException;

    public abstract SOAPMessage createMessage(MimeHeaders mimeheaders, InputStream in)
        throws IOException, SOAPException;

    public static MessageFactory newInstance()
        throws SOAPException
    {
        try
        {
            ClassLoader classloader = Thread.currentThread().getContextClassLoader();
            // The class is loaded once and cached in clz, through the thread's context class
            // loader when there is one. Later calls reuse it regardless of their own loader, and
            // each call still returns a new instance.
            if (clz == null)
            {
                if (classloader == null) {
                    clz = Class.forName(DEFAULT_MESSAGE_FACTORY);
                } else {
                    clz = classloader.loadClass(DEFAULT_MESSAGE_FACTORY);
                }
            }
            return (MessageFactory)clz.newInstance();
        }
        catch(Exception exception) {
            // Any failure becomes a SOAPException that holds only the original message.
            throw new SOAPException("Unable to create message factory for SOAP: " + exception.getMessage());
        }
    }

    static Class clz = null;
    private static final String DEFAULT_MESSAGE_FACTORY = "com.garnetor.jaxm.soap.SOAPMessageFactoryImpl";
}
