package com.garnetor.wasp.serialization;

import com.garnetor.soap.BadArgumentsException;
import com.garnetor.soap.MustUnderstandException;
import com.garnetor.soap.ProcedureNotPresentException;
import com.garnetor.soap.VersionMismatchException;

import java.util.LinkedList;

import javax.xml.namespace.QName;

import org.garnetor.transport.Message;
import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.webservice.CallContext;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.Fault;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

/**
 * Serialize SOAP faults according to SOAP 1.2 specification
 *
 */

public class SOAP12SpecFaultsSerializer implements FaultSerializer {

    /**
     * This one list is put into the call context for every version mismatch, so it must not be
     * changed after the static block.
     */
    private static final LinkedList UNDERSTOOD_HEADERS = new LinkedList();
    private static final Integer BAD_REQUEST;
    
    static {
        UNDERSTOOD_HEADERS.add(new QName("http://www.w3.org/2002/06/soap-envelope", "Envelope"));
        // HTTP 400 Bad Request, stored as the transport status for sender-side faults below.
        BAD_REQUEST = new Integer(Message.SC_BAD_MESSAGE);
    }

    /**
     * {@inheritDoc}
     */
    public void serializeFault(Fault fault, Throwable throwable) {
        
        if (throwable instanceof MustUnderstandException) {
            fault.setFaultCode(Constants.MUST_UNDERSTAND_FAULT_CODE_12);
            StringBuffer tmp = new StringBuffer("do not understand headers: ");
            QName[] headers = ((MustUnderstandException)throwable).getCauseHeaders();
            LinkedList misunderstoodHeaders = new LinkedList();
            // Null headers give the bare prefix; the separator goes only between entries.
            for (int i = 0; headers != null && i < headers.length; i++) {
                misunderstoodHeaders.add(headers[i]);
                tmp.append(headers[i].toString());
                if (i < headers.length - 1)
                    tmp.append(", ");
            }
            // Here and in the version mismatch branch the call context is used without the null
            // check of the two Sender branches, so these branches need an active call context.
            CallContext context = CallContext.getInstance();
            // A list of the misunderstood headers.
            context.put("soap.MisunderstoodHeaders", misunderstoodHeaders);
            fault.setFaultReason(tmp.toString());
        } else if (throwable instanceof VersionMismatchException) {
            fault.setFaultCode(Constants.VERSION_MISMATCH_FAULT_CODE_12);
            fault.setFaultReason("received something that is not a SOAP Envelope");
            CallContext context = CallContext.getInstance();
            // A list of the understood top level headers.
            context.put("soap.VersionMismatchHeaders", UNDERSTOOD_HEADERS);
        } else if (throwable instanceof NoSuchEncodingException) {
            fault.setFaultCode(Constants.DATA_ENCODING_UNKNOWN_FAULT_CODE_12);            
            fault.setFaultReason("Data Encoding Unknown: "+throwable.getMessage());
        } else if (throwable instanceof BadArgumentsException || throwable instanceof DeserializationException) {
            // In case the arguments were wrong
            // it will be simulated using Sender fault code.
            fault.setFaultCode(Constants.SENDER_FAULT_CODE_12);
            fault.setFaultReason(throwable.getMessage());
            fault.addFaultSubcode(Constants.BAD_ARGUMENTS_FAULT_CODE_12);
            CallContext context = CallContext.getInstance();
            if (context != null)
                context.put("transport.StatusCode", BAD_REQUEST);
            // XXX - stack trace is not added to the fault message.
        } else if (throwable instanceof ProcedureNotPresentException) {
            fault.setFaultCode(Constants.SENDER_FAULT_CODE_12);
            fault.setFaultReason(throwable.getMessage());
            fault.addFaultSubcode(Constants.PROCEDURE_NOT_PRESENT_FAULT_CODE_12);
            CallContext context = CallContext.getInstance();
            if (context != null)
                context.put("transport.StatusCode", BAD_REQUEST);
        } else {
            // Every other throwable gets the default SOAP 1.2 fault.
            new Default12FaultSerializer().serializeFault(fault, throwable);
        }
    }
}
