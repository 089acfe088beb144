/*
 * Factory contract that produces Java2WSDL compilers; its constant equals this interface's fully
 * qualified name.
 */
package org.garnetor.wasp.tools.java2wsdl;

public interface Java2WSDLFactory {
    public static final String CONTEXT_JAVA2WSDL_FACTORY =
        "org.garnetor.wasp.tools.java2wsdl.Java2WSDLFactory";

    /**
     * Creates new Java2WSDL.
     */
    public Java2WSDL newJava2WSDL();
}
