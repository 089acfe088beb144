package org.garnetor.wasp.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This interface specifies I/O aspects of WASP compilers, such as WSDLC, DDC or java2xsd
 *
 * No other I/O methods are necessary, since classpath is set using System.getProperty(..)
 * and other stuff is either command-line based or can be shared via CompilerIO context object.
 * Even I/O methods are not essential, output could still be done into file system, but since
 * this way provides maximum flexibility for compiler users... Any user can capture any compiler
 * output, like files generated during compilation etc. etc. WSDLC can be used to generate
 * parts of webapp into zip file or wherever, this is possibly the most flexible approach.
 *
 */

public interface CompilerIO {
  /**
   * Get writer to be used for output to some file from filesystem notation, like d:\AuctionSOAPImpl.java
   **/
  public PrintWriter getWriter(String fileName) throws IOException;

  /**
   * Get output stream to be used for output to some file from filesystem notation, typically .jar/.class files
   **/
  public OutputStream getOutputStream(String filename) throws IOException;
}
