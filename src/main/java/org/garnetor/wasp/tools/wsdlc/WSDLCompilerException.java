/*
 * Failure type that WSDLCompiler.process declares; each constructor forwards its message and cause
 * unchanged to WrappedException.
 */
package org.garnetor.wasp.tools.wsdlc;

import org.garnetor.util.WrappedException;

public class WSDLCompilerException extends WrappedException {
  public WSDLCompilerException() {
    super();
  }

  public WSDLCompilerException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure together with a readable message.
   */
  public WSDLCompilerException(String message, Throwable reason) {
    super(message, reason);
  }

  public WSDLCompilerException(Throwable reason) {
    super(reason);
  }

}
