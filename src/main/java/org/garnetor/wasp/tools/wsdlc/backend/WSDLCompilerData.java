package org.garnetor.wasp.tools.wsdlc.backend;

import javax.wsdl.Definition;

import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

/**
 * This class is used to encapsulate all data that are being
 * passed to processXXX methods of compiler
 */
public class WSDLCompilerData {

  /**
   * Compilers can create own wrappers for BASIC objects necessary
   * to perform mapping - Definition, Service and so on.
   */
  public Definition definition;
  /**
   * The fields below are public and mutable, and the same instance goes to every processXXX call,
   * so a value set by one handler is seen by the handlers that follow. Each field stays null until
   * some code assigns it.
   */
  public SOAPServiceInfo service;
  /**
   * Current port for the port, operation and type phases; null until assigned.
   */
  public SOAPPortInfo port;
  /**
   * Current operation; null until assigned.
   */
  public SOAPMethodInfo operation;
  /**
   * Current schema type; null until assigned.
   */
  public Type type;
  /**
   * Current schema element (Member); null until assigned.
   */
  public Member element;
  /**
   * Current schema attribute; null until assigned.
   */
  public Attribute attribute;

  /**
   * Stack of variables shared by handlers
   */
  public VariableStack variables;
  
  /**
   * Runtime type mapping shared by all handlers of one compilation.
   */
  public TypeMappingContext typeContext;
  
  /**
   * Output sink for generated files. Handlers write through it rather than to the file system
   * directly.
   */
  public CompilerIO compilerIO;
}
