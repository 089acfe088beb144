package javax.xml.messaging;

import javax.xml.soap.SOAPMessage;

/**
 * A JAXMServlet that answers each message it receives with a reply.
 */
public interface ReqRespListener
{
    public SOAPMessage onMessage(SOAPMessage message);
}
