package javax.xml.messaging;

import javax.xml.soap.SOAPMessage;

/**
 * A JAXMServlet that takes each message it receives without replying.
 */
public interface OnewayListener
{
    public void onMessage(SOAPMessage message);
}
