/*
 * Fills a SOAP fault from a thrown exception: a server fault code, the exception message as fault
 * string, and a detail element named by the exception's class with a stack-trace child holding the
 * printed trace. DefaultFaultDeserializer reads this detail layout back. Subclasses change only
 * the fault code, through getServerFaultCode.
 */
package com.garnetor.wasp.serialization;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import javax.xml.namespace.QName;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.serialization.FaultSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.Fault;

public class DefaultFaultSerializer implements FaultSerializer {


    public void serializeFault(Fault fault, Throwable e) {
        try {
            Throwable sub = e;
            // Reflective calls wrap the real exception, so its class and message are reported
            // instead of the wrapper's.
            if (sub instanceof InvocationTargetException) {
                sub = ((InvocationTargetException)sub).getTargetException();
            }
            fault.setFaultCode(getServerFaultCode());
            String faultString = sub.getMessage();
            if (faultString == null) {
                faultString = "An exception occurred: " + sub.getClass().getName();
            }
            fault.setFaultString(faultString);
            TokenWriter writer = fault.getDetailTokenWriter();
            writer.setPrefixForNamespace("ijm", "urn:garnetor-java-mapping");
            // The element's local name carries the class name after the prefix that
            // DefaultFaultDeserializer strips to rebuild the exception.
            writer.enter("urn:garnetor-java-mapping", "garnetor-java-mapping."+sub.getClass().getName());
            writer.enter("urn:garnetor-java-mapping", "stack-trace");
            StringWriter swriter = new StringWriter();
            // The trace printed is of the exception as received, wrapper included, while the name
            // and message come from the unwrapped one.
            e.printStackTrace(new PrintWriter(swriter));
            writer.writeContent(swriter.toString());
            writer.leave();
            writer.leave();

        } catch (IOException ioe) {
            throw new RuntimeWrappedException(ioe);
        }
    }

    /**
     * Hook for subclasses, as in Default12FaultSerializer, to report a different fault code.
     */
    protected QName getServerFaultCode() {
        return Constants.SERVER_FAULT_CODE;
    }
}
