package org.garnetor.wasp.tools.wsdlc.backend;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * Backend for given compiler is not managed by this compiler, but
 * by some top-level compiler or manager. This interface enables Backend
 * to access API of left parts (actually other Backends) of given
 * compilation.
 *
 */
public interface WSDLCompiler extends org.garnetor.wasp.tools.wsdlc.WSDLCompiler {
  /**
   * Backend can be added during some compiler (or WSDLC) lifecycle.
   * Usually just after object is created, but is doesn't necessarily
   * have to be like this.
   */
  public void addBackend(WSDLCompilerBackend backend);

  /**
   * Backend can be inserted during some compiler (or WSDLC) lifecycle.
   * To handle given WSDL
   */
  public void insertBackend(int location, WSDLCompilerBackend backend);

  /**
   * Backend can be removed during some compiler (or WSDLC) lifecycle.
   * To handle given WSDL
   */
  public void removeBackend(WSDLCompilerBackend backend);

  // processXXX methods

  /**
   * @return true if processing succeeded, false otherwise
   */
  public boolean processService(String phase, SOAPServiceInfo service, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * @return true if processing succeeded, false otherwise
   */
  public boolean processPort(String phase, SOAPPortInfo port, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * @return true if processing succeeded, false otherwise
   */
  public boolean processOperation(String phase, SOAPMethodInfo operation, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * @return true if processing succeeded, false otherwise
   */
  public boolean processType(String phase, Type type, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * @return true if processing succeeded, false otherwise
   */
  public boolean processElement(String phase, Member element, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * @return true if processing succeeded, false otherwise
   */
  public boolean processAttribute(String phase, Attribute attribute, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   * @return true if processing succeeded, false otherwise
   */
  public boolean processConstruct(String phase, SchemaConstruct construct, WSDLCompilerData state) throws WSDLCompilerException;

  // Verbose operation

  /**
   * Print verbose message to console in given verbose level (high level << normal verbose level << low level).
   * This enters log message to same stack frame as enter log message. Everything is flushed to log immediately.
   */
  public void verbosePrint(String verbose);

  /**
   * Print verbose message to console in verbose mode.
   * Following log message print functions can print on top of previously printed stack frame.
   */
  public void verboseEnter(String verbose);

  /**
   * Print verbose message to console in verbose mode.
   * Following log message print functions can print on top of previously printed stack frame.
   */
  public void verboseLeave();

  /**
   * Print verbose message to console in given verbose level (high level << normal verbose level << low level).
   * This enters log message to same stack frame as enter log message. Everything is flushed to log immediately.
   */
  public void verbosePrint(int level, String verbose);

  /**
   * Print verbose message to console in given verbose level (high level << normal verbose level << low level).
   * Following log message print functions can print on top of previously printed stack frame.
   */
  public void verboseEnter(int level, String verbose);

  /**
   * Print verbose message to console for given verbose level
   * (high level << normal verbose level << low level).
   */
  public void verboseLeave(int level);

  /**
   * Get a type for given name. Throws exception if a type cannot be loaded.
   * Name of a type can be given in typemappingorschema packages way.
   */
  public Type getType(QName typeName) throws SchemaException;

  /**
   * Get a set of parsed schemas.
   */
  public Schema getParsedSchemas() throws SchemaException;

  /**
   * Get element with given name.
   * Returns null/throws exception if no such element is found.
   */
  public Member getElement(QName typeNamespace) throws SchemaException;

  /**
   * Fully generates all types for given port.
   */
  public void generateAllTypes(SOAPPortInfo portInfo, WSDLCompilerData state) throws WSDLCompilerException;

  /**
   *
   * @return Serialization id for java generation (some prefix).
   */
  public String getSerializationId();
}
