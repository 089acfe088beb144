/*
 * Envelope element contract that builds Name objects from a local name alone, with a URI, or with
 * a prefix and URI, and gets or adds the header and body; every method may throw SOAPException.
 */
package javax.xml.soap;

public abstract interface SOAPEnvelope
        extends javax.xml.soap.SOAPElement
{
   
   public abstract Name createName(String localName, String prefix, String uri)
        throws SOAPException;

   public abstract Name createName(String localName)
        throws SOAPException;

   public abstract Name createName(String localName, String uri)
        throws SOAPException;

   public abstract SOAPHeader getHeader()
        throws SOAPException;

   public abstract SOAPBody getBody()
        throws SOAPException;

   public abstract SOAPHeader addHeader()
        throws SOAPException;

   public abstract SOAPBody addBody()
        throws SOAPException;
}
