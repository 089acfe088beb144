/*
 * Compiler backend that turns a schema type or element into Java method argument entries during
 * the "java-argument-decl" phase and passes every other phase on with CALL_NEXT. Each argument
 * appends three items to the List held in the "java-argument-decl" variable: the Java type name,
 * null, and the argument name, taken from "java-argument-name" if set or else the Java name of the
 * type or member. When the "java-should-flatten-arguments" flag is true and Helper.shouldFlatten
 * agrees, the structure is instead expanded member by member through Helper.flattenType.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import java.util.List;
import java.util.Map;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

public class JavaArgumentBackend extends AbstractWSDLCompilerBackend {
  
  WSDLCompiler compiler;
  /**
   * Fetched lazily from the "wsdl2java-options" variable on the first process call, since init
   * does not read it from its data.
   */
  JavaBackendData data;
  SerializationRepository serializationRepository = (SerializationRepository)Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");	
  
  public JavaArgumentBackend() {
  }
  
  public void init(Map options, WSDLCompiler compiler, WSDLCompilerData data) throws WSDLCompilerException {
    this.compiler = compiler;
  }
  
  public WSDLCompilerBackend.ProcessingState processType(String phase, Type type, WSDLCompilerData data) throws WSDLCompilerException {
    if (this.data == null)
      this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");
    
    // Work runs in a nested variable scope, left in the finally block, so values defined during
    // this call stay confined to it.
    if (phase.equals("java-argument-decl")) {
      data.variables.enter();
      try {
        // Both conditions must hold; the flag is false inside Helper.flattenType, so members of a
        // flattened type are declared whole.
        boolean shouldFlatten = ((Boolean)data.variables.getVariable("java-should-flatten-arguments")).booleanValue();
        if (Helper.shouldFlatten(data, type) && shouldFlatten) {
          return Helper.flattenType(compiler, phase, type, data);
        }
        
        List decl = (List)data.variables.getVariable("java-argument-decl");
        String typeName;
        // Attachment types map directly to Java class names without the "java-type" phase; any
        // other name in the attachment namespace uses its local part verbatim as the class name,
        // e.g. local part "a.b.C" gives type "a.b.C".
        if (Helper.ATTACHMENT_TYPE.equals(type.getName())) {
          typeName = "org.garnetor.wasp.MessageAttachment";
        }
        else if (Helper.REQUEST_ATTACHMENT_TYPE.equals(type.getName())) {
          typeName =  "org.garnetor.wasp.RequestMessageAttachment";
        }
        else if (Helper.RESPONSE_ATTACHMENT_TYPE.equals(type.getName())) {
          typeName =  "org.garnetor.wasp.ResponseMessageAttachment";
        }
        else if (type.getName().getNamespaceURI().equals(Helper.ATTACHMENT_NS)) {
          typeName = type.getName().getLocalPart();
        }
        else {
          // Cleared first so that a null after the "java-type" phase means no backend produced a
          // mapping, which is reported as an exception below.
          data.variables.defineVariable("java-type-name", null);        
          compiler.processType("java-type", type, data);
          typeName = (String)data.variables.getVariable("java-type-name");
        }      
        if (typeName != null) {
          // A "void" mapping adds nothing, so that type contributes no argument to the list.
          if (!("void".equals(typeName))) {
            decl.add(typeName); // type name
            decl.add(null); // argument name
            String argName = (String)data.variables.getVariable("java-argument-name");
            if (argName != null)
              decl.add(argName);
            else {
              // argument name is not specified, use type name
              decl.add(this.data.getJavaName(type.getName())); 
            }
          }
        }
        else
          throw new WSDLCompilerException("No mapping for " + type);
        
        return WSDLCompilerBackend.ProcessingState.OK;
      } finally {
        data.variables.leave();
      }
    }
    return WSDLCompilerBackend.ProcessingState.CALL_NEXT;      
  }
  
  
  /**
   * Same flow as processType but for elements: flattening is judged on the member and its
   * dereferenced declaration, the type comes from the "java-type" element phase, and the fallback
   * argument name comes from the member name rather than the type.
   */
  public WSDLCompilerBackend.ProcessingState processElement(String phase, Member member, WSDLCompilerData data) throws WSDLCompilerException {
    if (this.data == null)
      this.data =  (JavaBackendData)data.variables.getVariable("wsdl2java-options");
    if (phase.equals("java-argument-decl")) {
      data.variables.enter();
      try {          
        boolean shouldFlatten = ((Boolean)data.variables.getVariable("java-should-flatten-arguments")).booleanValue();
        if (Helper.shouldFlatten(data, member) && shouldFlatten) {
          return Helper.flattenElement(compiler, phase, member, data);
        } else {
          data.variables.defineVariable("java-type-name", null);      
          compiler.processElement("java-type", member, data);
          String typeName = (String)data.variables.getVariable("java-type-name");
          if (typeName != null) {
            if (!("void".equals(typeName))) {
              List decl = (List)data.variables.getVariable("java-argument-decl");
              decl.add(typeName); // type name
              decl.add(null); // argument name
              String argName = (String)data.variables.getVariable("java-argument-name");
              if (argName != null)
                decl.add(argName);
              else {
                // argument name is not specified, use member name
                decl.add(this.data.getJavaName(member.getName())); 
              }
            }
          }
          else
            throw new WSDLCompilerException("No mapping for " + member);          
          return WSDLCompilerBackend.ProcessingState.OK;
        }
      } finally {
        data.variables.leave();
      }
    }
    return WSDLCompilerBackend.ProcessingState.CALL_NEXT;
  }
  
  
  /**
   * The single phase this backend handles; all others fall through to CALL_NEXT.
   */
  public String[] getRecognizedPhases() {
    return new String[] { "java-argument-decl" };
  }
  
}
