/*
 * Base servlet that turns an HTTP POST into a SOAP message and passes it to the subclass, which
 * must itself implement ReqRespListener or OnewayListener. The message factory is created in init
 * or replaced through setMessageFactory. doPost copies the request headers into MimeHeaders,
 * builds the message from the request body and dispatches it. It then writes any reply with its
 * MIME headers as an HTTP 200 response, or answers 204 when there is no reply.
 */
package javax.xml.messaging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public abstract class JAXMServlet extends HttpServlet
{
    protected static void putHeaders(MimeHeaders mimeheaders, HttpServletResponse response)
    {
        // HttpServletResponse.setHeader replaces earlier values, so when a name repeats only its
        // last value reaches the response.
        for(Iterator iterator = mimeheaders.getAllHeaders(); iterator.hasNext();)
        {
            MimeHeader mimeheader = (MimeHeader)iterator.next();
            response.setHeader(mimeheader.getName(), mimeheader.getValue());
        }
    }

    protected static MimeHeaders getHeaders(HttpServletRequest request)
    {
        Enumeration enumeration = request.getHeaderNames();
        MimeHeaders mimeheaders= new MimeHeaders();
        while(enumeration.hasMoreElements())
        {
            // getHeader yields only the first value of a repeated header, so further values are
            // not copied.
            String name = (String)enumeration.nextElement();
            String value = request.getHeader(name);
            mimeheaders.addHeader(name, value);
        }

        return mimeheaders;
    }

    public void init(ServletConfig servletconfig) throws ServletException
    {
        super.init(servletconfig);
        try {
            msgFactory = MessageFactory.newInstance();
        }
        catch(SOAPException ex) {
            throw new ServletException("Unable to create message factory" + ex.getMessage());
        }
    }

    public void setMessageFactory(MessageFactory factory)
    {
        msgFactory = factory;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        try
        {
            MimeHeaders mimeheaders = getHeaders(request);
            ServletInputStream ins = ((ServletRequest)request).getInputStream();
            SOAPMessage msg = msgFactory.createMessage(mimeheaders, ins);
            SOAPMessage reply = null;
            // ReqRespListener is checked first, so a subclass implementing both interfaces is
            // treated as request-response.
            if(this instanceof ReqRespListener)
                reply = ((ReqRespListener)this).onMessage(msg);
            else
            if(this instanceof OnewayListener)
                ((OnewayListener)this).onMessage(msg);
            else
                throw new ServletException("JAXM component: " + ((Object)this).getClass().getName() + " also has to" + " implement SyncListener or AsyncListener");
            if(reply != null)
            {
                // Pending changes are saved before the MIME headers are copied and the message is
                // written.
                if(reply.saveRequired())
                    reply.saveChanges();
                response.setStatus(200);
                putHeaders(reply.getMimeHeaders(), response);
                ServletOutputStream out = ((ServletResponse)response).getOutputStream();
                reply.writeTo((OutputStream)out);
                ((OutputStream)out).flush();
            } else
            {
                // 204 No Content covers one-way listeners and request-response listeners that
                // return null.
                response.setStatus(204);
            }
        }
        catch(Exception exception)
        {
            // Every failure, including the ServletException thrown for a servlet implementing
            // neither listener, is rethrown as a new ServletException carrying only the message
            // text.
            throw new ServletException("JAXM POST failed " + exception.getMessage());
        }
    }

    /**
     * Null until init or setMessageFactory runs; doPost relies on one of them having run first.
     */
    protected MessageFactory msgFactory;
}
