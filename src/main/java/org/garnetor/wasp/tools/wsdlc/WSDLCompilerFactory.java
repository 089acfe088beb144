/*
 * Factory contract that produces WSDLCompiler instances; its constant equals this interface's
 * fully qualified name.
 */
package org.garnetor.wasp.tools.wsdlc;

public interface WSDLCompilerFactory {
    public final static String CONTEXT_WSDLCOMPILER_FACTORY =
        "org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory";

    public WSDLCompiler newWSDLCompiler();
}
