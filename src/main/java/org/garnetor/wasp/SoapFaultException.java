package org.garnetor.wasp;

import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Fault;

/**
 * A SOAP fault that no Java exception stands for, thrown to the caller as it came.
 */
public class SoapFaultException extends RuntimeException {

    private QName faultCode;

    private String faultRole;

    private Tokenizer detail;

    public SoapFaultException(Fault fault) {
        this(fault.getFaultCode(), fault.getFaultString(), fault.getFaultActor(), fault.getDetailTokenizer());
    }

    public SoapFaultException(QName code, String string, String actor, Tokenizer detail) {
        super(string);
        this.faultCode = code;
        this.faultRole = actor;
        this.detail = detail;
    }

    public QName getFaultCode() {
        return faultCode;
    }

    public String getFaultReason() {
        return getMessage();
    }

    public String getFaultRole() {
        return faultRole;
    }

    /**
     * The node is not known from a SOAP 1.1 fault.
     */
    public String getFaultNode() {
        return null;
    }

    /**
     * The subcodes in their order: none from a SOAP 1.1 fault, never null.
     */
    public List getFaultSubcodes() {
        return Collections.EMPTY_LIST;
    }

    public Tokenizer getDetailTokenizer() {
        return detail;
    }
}
