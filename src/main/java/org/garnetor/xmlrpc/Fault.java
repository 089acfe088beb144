package org.garnetor.xmlrpc;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;

/**
 * A SOAP fault: code, string (reason), actor (role), node, subcodes and detail.
 */
public interface Fault {
    public QName getFaultCode();

    public void setFaultCode(QName code);

    public String getFaultString();

    public void setFaultString(String faultString);

    public String getFaultActor();

    public void setFaultReason(String reason);

    public void addFaultSubcode(QName subcode);

    public void setFaultRole(String role);

    public void setFaultNode(String node);

    /** Writes the content of the detail element. */
    public TokenWriter getDetailTokenWriter();

    /** Reads the detail element, or null when there is none. */
    public Tokenizer getDetailTokenizer();
}
