/*
 * Returns a new WSDLCompilerImpl on each call, so callers never share compiler state.
 */
package com.garnetor.wasp.tools.wsdlc;

import org.garnetor.wasp.tools.wsdlc.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory;

public class WSDLCompilerFactoryImpl implements WSDLCompilerFactory {

  public WSDLCompiler newWSDLCompiler() {
    return new WSDLCompilerImpl();
  }
}
