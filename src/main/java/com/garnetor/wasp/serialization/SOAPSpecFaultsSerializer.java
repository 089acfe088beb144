/*
 * Maps a throwable onto a SOAP 1.1 style fault. Must-understand and version-mismatch exceptions
 * get their fault code and a fault string. Any other throwable is handed to
 * DefaultFaultSerializer.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.soap.MustUnderstandException;
import com.garnetor.soap.VersionMismatchException;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.Fault;

/**
 * Serialize SOAP faults according to SOAP specification
 *
 */

public class SOAPSpecFaultsSerializer implements FaultSerializer {
    /**
     * {@inheritDoc}
     */
    public void serializeFault (Fault fault, Throwable throwable) {

        QName faultCode = null;
        String faultString = null;

        if (throwable instanceof MustUnderstandException) {
            faultCode = Constants.MUST_UNDERSTAND_FAULT_CODE;
            StringBuffer tmp = new StringBuffer("do not understand headers: ");
            QName[] headers = ((MustUnderstandException)throwable).getCauseHeaders();
            // The null check is part of the loop condition, so a null header array leaves only the
            // prefix text. Headers are joined with ", ".
            for (int i = 0; headers != null && i < headers.length; i++) {
                tmp.append(headers[i].toString());
                if (i < headers.length - 1)
                    tmp.append(", ");
            }

            faultString=tmp.toString();
        } else if (throwable instanceof VersionMismatchException) {
            faultCode = Constants.VERSION_MISMATCH_FAULT_CODE;
            faultString = "received something that is not a SOAP Envelope";
        } else {
            new DefaultFaultSerializer().serializeFault(fault, throwable);
            // Returning here skips the two setters below, so the default serializer's code and
            // string stay in place.
            return;
        }

        fault.setFaultCode(faultCode);
        fault.setFaultString(faultString);
    }
}
