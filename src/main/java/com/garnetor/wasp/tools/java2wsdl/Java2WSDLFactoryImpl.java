/*
 * Factory giving a freshly built Java2WSDLImpl on every call, so no instance is handed out twice.
 */
package com.garnetor.wasp.tools.java2wsdl;

import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory;

public class Java2WSDLFactoryImpl implements Java2WSDLFactory {

    /**
     * Each call builds a new Java2WSDLImpl.
     */
    public Java2WSDL newJava2WSDL() {
        return new Java2WSDLImpl();
    }
}
