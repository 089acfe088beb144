/*
 * Emits Java field declarations, and in some modes accessors, for the members of a generated
 * structure during the "create-subconstruct-field" phase. Each process method first runs the
 * compiler's "java-type" phase inside a fresh variable scope to learn the member's Java type from
 * "java-type-name". It then derives a field name and a capitalized name and hands them to
 * createSubconstructField, which appends text to the shared "construct-body-buffer" variable. The
 * compiler's types-generating mode picks between an interface template, a protected field plus
 * JavaBean template, and a bare public field. Any other phase returns CALL_NEXT so a later backend
 * can take it.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

public class JavaFieldBackend extends AbstractWSDLCompilerBackend {

  WSDLCompiler compiler;
  HashSet generatedStructures = new HashSet();
  HashSet generatedJavaTypes  = new HashSet();
  HashSet generatedWrappers   = new HashSet();

  /**
   * Backend options, fetched lazily from the "wsdl2java-options" variable on the first process
   * call; init resets it to null so the next process call reads it again.
   */
  JavaBackendData data;

  public void init (Map options, WSDLCompiler compiler, WSDLCompilerData cdata) throws WSDLCompilerException {
    this.compiler = compiler;
    data = null;
  }
  
  public WSDLCompilerBackend.ProcessingState processType(String phase, Type type, WSDLCompilerData cdata) throws WSDLCompilerException {
    if (data == null) data = (JavaBackendData)cdata.variables.getVariable("wsdl2java-options");
    // Only model groups of kind SEQUENCE or ALL become a field here; other type kinds fall through
    // to CALL_NEXT.
    if (phase.equals("create-subconstruct-field") && (
        type.getKind() == Type.SEQUENCE ||
        type.getKind() == Type.ALL
    )) {
      // The nested scope keeps the "java-type-name" set by the java-type phase from overwriting
      // the caller's value, and defining it as null first means a handler that sets nothing yields
      // null rather than an outer name.
      cdata.variables.enter();
      cdata.variables.defineVariable("java-type-name", null);//need this for inline types
      compiler.processType("java-type", type, cdata);

      String memberTypeName          = (String)cdata.variables.getVariable("java-type-name");
      cdata.variables.leave();
      
      // A null name means nothing mapped the group, so the type is passed on to the next backend
      // instead of failing as attributes and elements do.
      if (memberTypeName != null) {
        String memberName              = Helper.removeArrays(Helper.unCapitalize (memberTypeName));
        String uppercasedMemberName    = Helper.removeArrays(Helper.capitalize(memberTypeName));
        
        StringBuffer body = (StringBuffer)cdata.variables.getVariable("construct-body-buffer");

        return createSubconstructField(memberTypeName, memberName, uppercasedMemberName, body);
      }
    }

    return ProcessingState.CALL_NEXT;
  }
  
  public WSDLCompilerBackend.ProcessingState processAttribute(String phase, Attribute attribute, WSDLCompilerData cdata) throws WSDLCompilerException {
    if (data == null) data = (JavaBackendData)cdata.variables.getVariable("wsdl2java-options");
    if (phase.equals("create-subconstruct-field")) {
      // Dereferenced first so both the Java type and the field name come from the referenced
      // declaration.
      attribute = XMLSchemaUtil.dereferenceAttribute(attribute);

      cdata.variables.enter();
      cdata.variables.defineVariable("java-type-name", null);//need this for inline types
      compiler.processAttribute("java-type", attribute, cdata);

      String memberTypeName          = (String)cdata.variables.getVariable("java-type-name");
      cdata.variables.leave();
      if (memberTypeName == null)
        throw new WSDLCompilerException("No handler found for "+attribute);
      
      String memberName              =  data.getJavaName(attribute.getName ());
      // Only the first character is uppercased, e.g. "price" becomes "Price".
      String uppercasedMemberName    = java.lang.Character.toUpperCase(memberName.charAt (0)) + memberName.substring (1);
      
      StringBuffer body = (StringBuffer)cdata.variables.getVariable("construct-body-buffer");

      return createSubconstructField(memberTypeName, memberName, uppercasedMemberName, body);      

    }

    return ProcessingState.CALL_NEXT;
  }

  public WSDLCompilerBackend.ProcessingState processElement(String phase, Member element, WSDLCompilerData cdata) throws WSDLCompilerException {
    if (data == null) data = (JavaBackendData)cdata.variables.getVariable("wsdl2java-options");
    if (phase.equals("create-subconstruct-field")) {
      cdata.variables.enter();
      cdata.variables.defineVariable("java-type-name", null);//need this for inline types
      
      // A false return means no backend handled the element's java-type phase, which is reported
      // as an error.
      if (compiler.processElement("java-type", element, cdata) == false)
        throw new WSDLCompilerException("No handler found for "+element);

      String memberTypeName          = (String)cdata.variables.getVariable("java-type-name");
      cdata.variables.leave();

      String memberName              = data.getJavaName(element);
      String uppercasedMemberName    = java.lang.Character.toUpperCase(memberName.charAt (0)) + memberName.substring (1);
      
      StringBuffer body = (StringBuffer)cdata.variables.getVariable("construct-body-buffer");

      return createSubconstructField(memberTypeName, memberName, uppercasedMemberName, body);
    }

    return ProcessingState.CALL_NEXT;
  }

  
  public String[] getRecognizedPhases(){
    return new String[] {"create-subconstruct-field"};
  }

  /**
   * Uses the interface generator in MODE_TYPES_AS_INTERFACES and the structure generator in every
   * other mode.
   */
  private WSDLCompilerBackend.ProcessingState createSubconstructField (
    String memberTypeName, 
    String memberName, 
    String uppercasedMemberName,
    StringBuffer body
  ) throws WSDLCompilerException {
    // mode 1: types are generated as interfaces
    if (compiler.getTypesGeneratingMode() == WSDLCompiler.MODE_TYPES_AS_INTERFACES)
      return createSubconstructFieldInterface(memberTypeName, memberName, uppercasedMemberName, body);
    else
      return createSubconstructFieldStructure(memberTypeName, memberName, uppercasedMemberName, body);
  }
  
  /**
   * Writes "    <modifier> <type> <name>;\n", e.g. "    protected int count;\n" in JavaBean mode
   * and with public otherwise; JavaBean mode then adds accessor text from the
   * "wsdlcompiler.java.struct.javabean" template.
   */
  private WSDLCompilerBackend.ProcessingState createSubconstructFieldStructure (
    String memberTypeName, 
    String memberName, 
    String uppercasedMemberName,
    StringBuffer body
  ) throws WSDLCompilerException {
    // mode 2: javabeans with protected fields and accessors
    if (compiler.getTypesGeneratingMode() == WSDLCompiler.MODE_TYPES_AS_JAVABEANS)
      body.append("    protected ");
    else
      body.append("    public ");

    body.append(memberTypeName);
    body.append(" ");
    body.append(memberName);
    body.append(";\n");
    
    // The fourth template argument is 1 for boolean or java.lang.Boolean members and 0 for all
    // others, so the template can treat boolean members differently.
    if (compiler.getTypesGeneratingMode() == WSDLCompiler.MODE_TYPES_AS_JAVABEANS)
      body.append (MessageFormat.format (_messages.getString("wsdlcompiler.java.struct.javabean"), 
                                         new Object[]{
                                           memberTypeName,
                                           memberName,
                                           uppercasedMemberName,
                                           (memberTypeName.equals("boolean") || memberTypeName.equals("java.lang.Boolean")?new Integer(1):new Integer(0))
                                         }));
    
    return ProcessingState.OK;
  }

  /**
   * Appends only the "wsdlcompiler.java.struct.iface" template output, with no field declaration,
   * using the same four arguments as the JavaBean case.
   */
  private WSDLCompilerBackend.ProcessingState createSubconstructFieldInterface (
    String memberTypeName, 
    String memberName, 
    String uppercasedMemberName,
    StringBuffer body
  ) throws WSDLCompilerException {
    
    body.append (MessageFormat.format (_messages.getString("wsdlcompiler.java.struct.iface"), 
                                         new Object[]{
                                           memberTypeName,
                                           memberName,
                                           uppercasedMemberName,
                                           (memberTypeName.equals("boolean") || memberTypeName.equals("java.lang.Boolean")?new Integer(1):new Integer(0))
                                         }));
    
    return ProcessingState.OK;
  }


  /**
   * Loaded once at class initialization for the default locale and shared by all instances; every
   * generated fragment comes from its templates via MessageFormat.
   */
  static ResourceBundle _messages = ResourceBundle.getBundle ("com/garnetor/wasp/tools/wsdlc/java/MessagesBundle", Locale.getDefault());
}
