/*
 * Turns a received SOAP fault back into an exception. When the fault detail starts with an element
 * whose local name begins with the Java mapping prefix, it takes the class name after the prefix.
 * It then tries to build that exception with a message that holds the fault string and the
 * server's stack trace. It falls back to a no-argument constructor through this class's loader,
 * and finally to a SoapFaultException carrying the fault data.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.serialization.FaultDeserializer;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Fault;

public class DefaultFaultDeserializer implements FaultDeserializer {

    public Exception deserializeFault(Fault fault) {
        try {
            String faultString = fault.getFaultString();

            StringBuffer faultText = new StringBuffer();
            Tokenizer t = fault.getDetailTokenizer();
            // A fault without detail cannot name an exception class, so it is wrapped as it is.
            if (t == null) {
                return new SoapFaultException(fault);
            } else {

                String exceptionName = null;
                String mName = null;

                int token = t.currentState();
                // 2 = start of an element
                if (token == 2) {
                    mName = t.getLocalName();
                }


                if (mName != null) {
                    if (mName.startsWith("garnetor-java-mapping.")) {
                        t.next(); // Charachers
                        t.next();  // End Element

                        String stackTrace = t.readContent();

                        // For a local name such as garnetor-java-mapping.java.io.IOException, the
                        // substring leaves java.io.IOException.
                        exceptionName = mName.substring(GARNETOR_JAVA_MAPPING_ID_LENGTH);

                        try {
                            // The message ends with the client stack trace heading, so the new
                            // exception's own printed trace reads as the client half.
                            faultText.append(faultString + "\n" +
                                faultText.toString() + "\n" +
                                "======= Server stack trace =======\n\n" +
                                stackTrace + "\n" +
                                "======= Client stack trace =======\n\n");
                            ClassLoader loader;
                            loader = Thread.currentThread().getContextClassLoader();
                            // Without a context class loader, the loader that loaded this class is
                            // used.
                            if (loader == null) {
                                loader = (defaultFaultDeserializerClass == null ? (defaultFaultDeserializerClass = loadClass("com.garnetor.wasp.serialization.DefaultFaultDeserializer")) : defaultFaultDeserializerClass).getClassLoader();
                            }
                            // only exception classes named by the remote side may be instantiated
                            Class exceptionClass = Class.forName(exceptionName, false, loader);
                            if (!Exception.class.isAssignableFrom(exceptionClass)) {
                                throw new ClassCastException(exceptionName);
                            }
                            return (Exception) exceptionClass
                                    .getConstructor(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)
                                    .newInstance(faultText.toString());
                        } catch (Exception ee) {
                            // This second try only uses the no-argument constructor and this
                            // class's own loader; any failure here falls through to the generic
                            // fault.
                            try {
                                Class fallbackClass = Class.forName(exceptionName, false, (defaultFaultDeserializerClass == null ? (defaultFaultDeserializerClass = loadClass("com.garnetor.wasp.serialization.DefaultFaultDeserializer")) : defaultFaultDeserializerClass).getClassLoader());
                                if (Exception.class.isAssignableFrom(fallbackClass)) {
                                    return (Exception) fallbackClass.getConstructor().newInstance();
                                }
                            } catch (Exception e) {
                                // fall back to a generic SOAP fault below
                            }
                        }
                    }
                }
                // The exception name, when known, prefixes the fault string so the caller still
                // sees which remote class failed.
                return new SoapFaultException(fault.getFaultCode(), (exceptionName != null ? (exceptionName + ": ") : "") + fault.getFaultString(), fault.getFaultActor(), fault.getDetailTokenizer());
            }
        } catch (SoapFaultException e) {
            throw e;
        } catch (Exception e) {
            throw new org.garnetor.util.RuntimeWrappedException("", e);
        }

    }

    /**
     * The prefix length lets the class name be cut out of the element's local name; it must match
     * the prefix DefaultFaultSerializer writes.
     */
    private int GARNETOR_JAVA_MAPPING_ID_LENGTH = "garnetor-java-mapping.".length();

    static Class defaultFaultDeserializerClass;
    static Class stringClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
