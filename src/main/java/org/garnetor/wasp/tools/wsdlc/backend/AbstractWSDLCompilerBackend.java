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
 * Simple static implementation of WSDLCompilerBackend interface.
 * All the processing methods return <code>CALL_NEXT</code> by default. Only
 * <code>init</code> and <code>getRecognizedPhases</code> are abstract.
 *
 */
public abstract class AbstractWSDLCompilerBackend implements WSDLCompilerBackend {

  /**
   * Adds no options, so the caller's list comes back unchanged. Override this only when the
   * backend has options of its own.
   */
  public void getOpt(List optList) {
    //compiler does nothing here
  }

  /**
   * processing methods of single element (service/port...), list
   * should be obtained dynamically via some Manager class (like now types).
   * Types are put to singletons. Single components like QName[] handlers are
   * separate.
   *
   * In case something fails here, exception is throwed - WSDL contains
   * some property that prevents from using it with this handler or the handler
   * is specially written, think about OneWayXXX for example, which should
   * cause all one-way operations to be logically managed, like input parameter should
   * cause completely no output, no return statements and so on and so on. Or string faults
   * to be converted to Java exceptions.
   */
  public ProcessingState processService(String phase, SOAPServiceInfo serviceInfo, WSDLCompilerData state) throws WSDLCompilerException {
    // CALL_NEXT tells the compiler that this backend skips the phase. A subclass overrides only
    // the element kinds it handles, and every other kind passes through untouched.
    return ProcessingState.CALL_NEXT;
  }

  public ProcessingState processPort(String phase, SOAPPortInfo servicePortInfo, WSDLCompilerData state) throws WSDLCompilerException {
    // Same default as processService: the port is left to other backends or phases.
    return ProcessingState.CALL_NEXT;
  }

  public ProcessingState processOperation(String phase, SOAPMethodInfo methodInfo, WSDLCompilerData state) throws WSDLCompilerException {
    // Same default: operations pass through unless a subclass overrides this.
    return ProcessingState.CALL_NEXT;
  }

  public ProcessingState processType(String phase, Type type, WSDLCompilerData state) throws WSDLCompilerException {
    // Same default: schema types pass through unless a subclass overrides this.
    return ProcessingState.CALL_NEXT;
  }

  public ProcessingState processElement(String phase, Member element, WSDLCompilerData state) throws WSDLCompilerException {
    // Same default: elements pass through unless a subclass overrides this.
    return ProcessingState.CALL_NEXT;
  }

  public ProcessingState processAttribute(String phase, Attribute attribute, WSDLCompilerData state) throws WSDLCompilerException {
    // Same default: attributes pass through unless a subclass overrides this.
    return ProcessingState.CALL_NEXT;
  }

  /**
   * Left abstract because each backend must state which phases it takes part in.
   */
  public abstract String[] getRecognizedPhases();

  /**
   * Left abstract so each backend must read its options and keep the compiler and shared state
   * before any processXXX call.
   */
  public abstract void init(Map compilerContext, WSDLCompiler parent, WSDLCompilerData state) throws WSDLCompilerException;

}
