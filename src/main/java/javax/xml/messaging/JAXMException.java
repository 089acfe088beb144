/*
 * Messaging exception that extends SOAPException, so handlers for that type catch it too; each
 * constructor only forwards its message and cause to the superclass.
 */
package javax.xml.messaging;

import javax.xml.soap.SOAPException;

public class JAXMException extends SOAPException
{
    public JAXMException()
    {
        super();
    }

    public JAXMException(String s)
    {
        super(s);
    }

    public JAXMException(String s, Throwable throwable)
    {
        super(s, throwable);
    }

    public JAXMException(Throwable throwable)
    {
        super(throwable);
    }

    private Throwable cause;
}
