/*
 * Produces holder classes and the argument declarations that use them. In
 * "java-holder-argument-decl", it asks the compiler for an argument's holder name (via
 * "java-type-holder") and value type name (via "java-type"), then appends type, holder and
 * argument name to the caller's "java-argument-decl" list, unless the argument is flattened into
 * its parts. In "java-type-holder" for types, a standard JAX-RPC holder name is used when one
 * exists; otherwise a holder class is named, written once through generateHolder, and published in
 * "java-type-name". Elements delegate that phase to their referenced type.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import com.garnetor.wasp.serialization.JaxRPC;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.garnetor.wasp.tools.holder.HolderGenerator;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;

public class JavaHolderGeneratorBackend extends AbstractWSDLCompilerBackend implements HolderGenerator {
  WSDLCompiler compiler;
  /**
   * Holder class names already written by this instance; a second type that maps to the same name
   * is rejected.
   */
  HashSet generatedJavaTypes  = new HashSet();
  /**
   * Names of referenced schema types that already have a generated holder, so repeated uses of a
   * type write its holder only once.
   */
  HashSet generatedWrappers   = new HashSet();
  
  /**
   * Options read lazily from "wsdl2java-options" on the first process call, after init resets it
   * to null.
   */
  JavaBackendData data;
  
  public void init (Map options, WSDLCompiler compiler, WSDLCompilerData cdata) throws WSDLCompilerException {
    this.compiler = compiler;
    this.data     = null;
  }

  public WSDLCompilerBackend.ProcessingState processType(String phase, Type type, WSDLCompilerData cdata) throws WSDLCompilerException {
    if (data == null) data = (JavaBackendData)cdata.variables.getVariable("wsdl2java-options");
    
    // Dereferenced so holder deduplication keys on the referenced type's name.
    Type refType = XMLSchemaUtil.dereferenceType(type);

    if (phase.equals("java-holder-argument-decl")) {
      cdata.variables.enter();
      try {
        // Both flags must have been defined as Booleans by the caller; if either is missing,
        // booleanValue() is called on null and throws.
        boolean generateHolder  = ((Boolean)cdata.variables.getVariable("java-generate-holder")).booleanValue();
        boolean shouldFlatten = ((Boolean)cdata.variables.getVariable("java-should-flatten-arguments")).booleanValue();
        // Flattening needs both the Helper test for this type and the caller's flag; the early
        // return still runs the finally block, so the scope is left.
        if (Helper.shouldFlatten(cdata, type) && shouldFlatten)
          return Helper.flattenType(compiler, phase, type, cdata);

        cdata.variables.defineVariable("java-type-name", null);//need this for inline types

        // get Holder type 
        String typeHolderName = null;
        if (generateHolder) {
          compiler.processType("java-type-holder", type, cdata);
          typeHolderName  = (String)cdata.variables.getVariable("java-type-name");
        }

        // get name of the type itself 
        cdata.variables.setVariable("java-type-name", null);
        compiler.processType("java-type", type, cdata);
        String typeName  = (String)cdata.variables.getVariable("java-type-name");

        // Void or unmapped arguments add nothing; otherwise three entries are added in order, with
        // a null holder when holders were not requested, e.g. "int", null, "count".
        if (!"void".equals(typeName) && typeName != null)
        {
          List decl = (List)cdata.variables.getVariable("java-argument-decl");
          decl.add(typeName);
          decl.add(typeHolderName);
          String argName = (String)cdata.variables.getVariable("java-argument-name");
          decl.add(argName);
        }
      }
      finally {
        cdata.variables.leave();
      }
      
      return ProcessingState.OK;
    }
    else if (phase.equals("java-type-holder")) {
      // Throws when the type has no Java mapping, so the void check below only sees real names.
      String valueTypeName    = getValueTypeName(type, cdata);
      // A null result means no standard JAX-RPC holder covers this value type, so a dedicated
      // holder class is named and written.
      String holderName       = JaxRPC.getJAXRPCHolderType(valueTypeName);

      if (!valueTypeName.equals("void")) {
        if (holderName == null){
          holderName = data.getFullClassName(type, "Holder");
          // Each referenced type writes its holder at most once per backend instance; the name
          // clash check only runs for types not seen before.
          if (!generatedWrappers.contains(refType.getName())) {
            if (generatedJavaTypes.contains(holderName))
              throw new RuntimeException("Java holder with name "+holderName+" has already beed generated.\n"+
                                         "Please specify another name using --map option.");

            generatedJavaTypes.add(holderName);
            generatedWrappers.add(refType.getName());
            generateHolder(holderName, valueTypeName, type, cdata);
          }
        }
        
        // Set without a nested scope so the caller's "java-type-name" receives the holder name;
        // for void nothing is set here.
        cdata.variables.setVariable("java-type-name", holderName);
      }
      return ProcessingState.OK;
    }

    return ProcessingState.CALL_NEXT;
  }

  public WSDLCompilerBackend.ProcessingState processElement(String phase, Member member, WSDLCompilerData data) throws WSDLCompilerException {
    if (this.data == null) this.data = (JavaBackendData)data.variables.getVariable("wsdl2java-options");
    
    Member refMember = XMLSchemaUtil.dereferenceMember(member);

    if (phase.equals("java-holder-argument-decl")) {

      data.variables.enter();
      try {
        boolean generateHolder  = ((Boolean)data.variables.getVariable("java-generate-holder")).booleanValue();
        boolean shouldFlatten = ((Boolean)data.variables.getVariable("java-should-flatten-arguments")).booleanValue();
        
        if (Helper.shouldFlatten(data, member) && shouldFlatten)
          return Helper.flattenElement(compiler, phase, member, data);
        
        data.variables.defineVariable("java-type-name", null);//need this for inline types
        
        // get Holder type 
        String typeHolderName = null;
        if (generateHolder) {
          compiler.processElement("java-type-holder", member, data);
          typeHolderName  = (String)data.variables.getVariable("java-type-name");
        }

        // get name of the type itself 
        data.variables.setVariable("java-type-name", null);
        compiler.processElement("java-type", member, data);
        String typeName  = (String)data.variables.getVariable("java-type-name");

        if (!"void".equals(typeName) && typeName != null && typeName != null)
        {
          List decl = (List)data.variables.getVariable("java-argument-decl");
          decl.add(typeName);
          decl.add(typeHolderName);
          String argName = (String)data.variables.getVariable("java-argument-name");
          decl.add(argName);
        }
      }
      finally {
        data.variables.leave();
      }
      
      return ProcessingState.OK;
    }

    else if (phase.equals("java-type-holder")) {
      // An element's holder is that of its referenced member's type, resolved by the options
      // object; OK if it was handled, otherwise later backends get the element.
      return this.data.processReferencedConstruct(refMember.getType(), phase, data) ?
        ProcessingState.OK : ProcessingState.CALL_NEXT;
    }

    return ProcessingState.CALL_NEXT;
  }

  /**
   * Runs the java-type phase in its own scope so the value name it reads neither leaks into nor
   * overwrites the caller's "java-type-name".
   */
  private String getValueTypeName(Type type, WSDLCompilerData cdata) throws WSDLCompilerException {
    String valueTypeName;
    cdata.variables.enter();
    try {
      cdata.variables.defineVariable("java-type-name", null);//need this for inline types
      compiler.processType("java-type", type, cdata);
      valueTypeName   = (String)cdata.variables.getVariable("java-type-name");
      
      // A null or empty name is reported as having no mapping.
      if (valueTypeName == null || valueTypeName.length() == 0){
        throw new WSDLCompilerException("No mapping for "+type);
      }
    }
    finally {
      cdata.variables.leave();
    }
    
    return valueTypeName;
  }
  

  public String[] getRecognizedPhases(){
    return new String[] {"java-holder-argument-decl","java-type-holder"};
  }

  /**
   * Writes one source file named from holderName; in interface mode a single template gets the
   * package flag, package, class name and value type, otherwise top and bottom templates also get
   * boxing and unboxing expressions and a class expression.
   */
  private void generateHolder(String holderName, String valueTypeName,  Type type, WSDLCompilerData cdata)
    throws WSDLCompilerException {
    try {
      compiler.verbosePrint(5, "Generating holder for type "+type);

      // The package comes from the type currently held in cdata, while the file and class names
      // come from holderName.
      PrintWriter writer = cdata.compilerIO.getWriter(data.getFName(holderName, ""));

      String structurePackage = data.getPackage(cdata.type);
      String holderClassName  = data.getClassName(holderName, "");
      
      // mode 1: types are generated as interfaces
      if (compiler.getTypesGeneratingMode() == WSDLCompiler.MODE_TYPES_AS_INTERFACES) {
        writer.println (MessageFormat.format (_messages.getString("wsdlcompiler.java.wrapper.iface"), 
                                              new Object[]{
                                                (structurePackage != null?new Integer(1):new Integer(0)),
                                                (structurePackage),
                                                (holderClassName),
                                                (valueTypeName)
                                              }));
      }
      else {
        // Defaults suit reference types: the value passes through unchanged and the class
        // expression is the type name plus ".class", e.g. "java.lang.String.class".
        String valueToObject = "value";
        String objectToValue = "value";
        String getClassName  = valueTypeName+".class";
        
        // Each primitive maps to its wrapper's TYPE constant, a wrapper constructor for boxing,
        // and an unboxing expression that yields zero or false for null; e.g. "int" gives
        // "Integer.TYPE", "new Integer(value)" and
        // "(value==null?((int)0):((Integer)value).intValue())".
        if (valueTypeName.equals("boolean")){
          getClassName = "Boolean.TYPE";
          valueToObject = "new Boolean(value)";
          objectToValue = "(value==null?false:((Boolean)value).booleanValue())";
        }
        else if (valueTypeName.equals("byte")){
          getClassName = "Byte.TYPE";
          valueToObject = "new Byte(value)";
          objectToValue = "(value==null?((byte)0):((Byte)value).byteValue())";
        }
        else if (valueTypeName.equals("char")){
          getClassName = "Character.TYPE";
          valueToObject = "new Character(value)";
          // The doubled backslash makes the generated source contain '\0'.
          objectToValue = "(value==null?'\\0':((Character)value).charValue())";
        }
        else if (valueTypeName.equals("double")){
          getClassName = "Double.TYPE";
          valueToObject = "new Double(value)";
          objectToValue = "(value==null?((double)0.0):((Double)value).doubleValue())";
        }
        else if (valueTypeName.equals("float")){
          getClassName = "Float.TYPE";
          valueToObject = "new Float(value)";
          objectToValue = "(value==null?((float)0.0):((Float)value).floatValue())";
        }
        else if (valueTypeName.equals("int")){
          getClassName = "Integer.TYPE";
          valueToObject = "new Integer(value)";
          objectToValue = "(value==null?((int)0):((Integer)value).intValue())";
        }
        else if (valueTypeName.equals("long")){
          getClassName = "Long.TYPE";
          valueToObject = "new Long(value)";
          objectToValue = "(value==null?((long)0):((Long)value).longValue())";
        }
        else if (valueTypeName.equals("short")){
          getClassName = "Short.TYPE";
          valueToObject = "new Short(value)";
          objectToValue = "(value==null?((short)0):((Short)value).shortValue())";
        }
        
        writer.println (MessageFormat.format (_messages.getString("wsdlcompiler.java.wrapper.struct.top"), 
                                              new Object[]{
                                                (structurePackage != null?new Integer(1):new Integer(0)),
                                                (structurePackage),
                                                (holderClassName),
                                                (valueTypeName),
                                                (valueToObject),
                                                (objectToValue),
                                                (getClassName)
                                              }));
        // The bottom template takes the same seven arguments as the top; both are printed in
        // sequence into the one file.
        writer.println (MessageFormat.format (_messages.getString("wsdlcompiler.java.wrapper.struct.bottom"), 
                                              new Object[]{
                                                (structurePackage != null?new Integer(1):new Integer(0)),
                                                (structurePackage),
                                                (holderClassName),
                                                (valueTypeName),
                                                (valueToObject),
                                                (objectToValue),
                                                (getClassName)
                                              }));
      }
      writer.close();
    }
    catch (IOException e){
      // An IOException raised while writing the holder is rethrown as a WSDLCompilerException.
      throw new WSDLCompilerException (e);
    }
  }


  /**
   * Loaded once at class initialization for the default locale; the holder templates come from
   * this bundle.
   */
  static ResourceBundle _messages = ResourceBundle.getBundle ("com/garnetor/wasp/tools/wsdlc/java/MessagesBundle", Locale.getDefault());
}
