package org.garnetor.wasp.tools.wsdlc.backend;

import java.util.List;
import java.util.Map;

import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

/**
 * This interface defines how Handlers should be handled by WSDLC compiler.
 */
public interface WSDLCompilerBackend {

  /**
   * Initializes the backend.
   *
   * @param compilerOptions mutable map, handlers can use this to put
   * necessary data to as long as no one conflicts there
   */
  public void init(Map compilerOptions, WSDLCompiler compiler, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * Receives a list supplied by the caller. The AbstractWSDLCompilerBackend default leaves it
   * unchanged, so a backend with no options may do nothing here.
   */
  public void getOpt(List options);

  /**
   * processing methods of single element (service/port...), list
   * should be obtained dynamically via some Manager class (like now types).
   * Types are put to singletons. Single components like QName[] handlers are
   * separate.
   * Compiler are sometimes dynamically retrieved, passed to WSDLC and
   * not put to it like singleton handlers.
   *
   * In case something fails here, exception is throwed - WSDL contains
   * some property that prevents from using it with this handler or the handler
   * is specially written, think about OneWayXXX for example, which should
   * cause all one-way operations to be logically managed, like input parameter should
   * cause completely no output, no return statements and so on and so on. Or string faults
   * to be converted to Java exceptions.
   *
   * @param phase phase of processing, e.g. signature/code
   */
  public ProcessingState processService(String phase, SOAPServiceInfo info, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * processing methods of single element (service/port...), list
   * should be obtained dynamically via some Manager class (like now types).
   * Types are put to singletons. Single components like QName[] handlers are
   * separate.
   * Compiler are sometimes dynamically retrieved, passed to WSDLC and
   * not put to it like singleton handlers.
   *
   * In case something fails here, exception is throwed - WSDL contains
   * some property that prevents from using it with this handler or the handler
   * is specially written, think about OneWayXXX for example, which should
   * cause all one-way operations to be logically managed, like input parameter should
   * cause completely no output, no return statements and so on and so on. Or string faults
   * to be converted to Java exceptions.
   */
  public ProcessingState processPort(String phase, SOAPPortInfo port, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * processing methods of single element (service/port...), list
   * should be obtained dynamically via some Manager class (like now types).
   * Types are put to singletons. Single components like QName[] handlers are
   * separate.
   * Compiler are sometimes dynamically retrieved, passed to WSDLC and
   * not put to it like singleton handlers.
   *
   * In case something fails here, exception is throwed - WSDL contains
   * some property that prevents from using it with this handler or the handler
   * is specially written, think about OneWayXXX for example, which should
   * cause all one-way operations to be logically managed, like input parameter should
   * cause completely no output, no return statements and so on and so on. Or string faults
   * to be converted to Java exceptions.
   */
  public ProcessingState processOperation(String phase, SOAPMethodInfo operation, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * processing methods of single element (service/port...), list
   * should be obtained dynamically via some Manager class (like now types).
   * Types are put to singletons. Single components like QName[] handlers are
   * separate.
   * Compiler are sometimes dynamically retrieved, passed to WSDLC and
   * not put to it like singleton handlers.
   *
   * In case something fails here, exception is throwed - WSDL contains
   * some property that prevents from using it with this handler or the handler
   * is specially written, think about OneWayXXX for example, which should
   * cause all one-way operations to be logically managed, like input parameter should
   * cause completely no output, no return statements and so on and so on. Or string faults
   * to be converted to Java exceptions.
   */
  public ProcessingState processType(String phase, Type type, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * processing methods of single element (service/port...), list
   * should be obtained dynamically via some Manager class (like now types).
   * Types are put to singletons. Single components like QName[] handlers are
   * separate.
   * Compiler are sometimes dynamically retrieved, passed to WSDLC and
   * not put to it like singleton handlers.
   *
   * In case something fails here, exception is throwed - WSDL contains
   * some property that prevents from using it with this handler or the handler
   * is specially written, think about OneWayXXX for example, which should
   * cause all one-way operations to be logically managed, like input parameter should
   * cause completely no output, no return statements and so on and so on. Or string faults
   * to be converted to Java exceptions.
   */
  public ProcessingState processElement(String phase, Member element, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * processing methods of single element (service/port...), list
   * should be obtained dynamically via some Manager class (like now types).
   * Types are put to singletons. Single components like QName[] handlers are
   * separate.
   * Compiler are sometimes dynamically retrieved, passed to WSDLC and
   * not put to it like singleton handlers.
   *
   * In case something fails here, exception is throwed - WSDL contains
   * some property that prevents from using it with this handler or the handler
   * is specially written, think about OneWayXXX for example, which should
   * cause all one-way operations to be logically managed, like input parameter should
   * cause completely no output, no return statements and so on and so on. Or string faults
   * to be converted to Java exceptions.
   */
  public ProcessingState processAttribute(String phase, Attribute attribute, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * Get phases
   */
  public String[] getRecognizedPhases();

  /**
   * Processing state constants
   */
  class ProcessingState {
    /**
     * This state forces compiler to continue only with same phase, with
     * current context receiver wrapped
     */
    public static ProcessingState OK = new ProcessingState();

    /**
     * This state forces compiler to continue with same phase, with
     * current context receiver wrapped, and to then send same data
     * to other phases (possibly being processed by the same handler)
     */
    public static ProcessingState OK_CALL_NEXT = new ProcessingState();

    /**
     * This state forces compiler to continue with other phases, current
     * phase is ignored. There will be typically handlers just for some
     * phases, then it shouldn't be just wrapped here
     */
    public static ProcessingState CALL_NEXT = new ProcessingState();
  }

}
