/*
 * Maps XML Schema types, elements and attributes to Java type names during the compiler's
 * "java-type" phase, passing each result to other backends through the shared "java-type-name"
 * variable. processType resolves a name through getJavaType and publishes it. processElement and
 * processAttribute hand the referenced type to the backend data, then adjust the published name:
 * they box primitives for nillable elements and optional attributes, and add "[]" for repeated
 * elements. Array types recurse through the compiler to map their member type.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import com.garnetor.wasp.Constants;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

public class JavaTypeBackend
    extends AbstractWSDLCompilerBackend {


  /**
   * Key under which an attribute's facet map holds its "use" value, which processAttribute
   * compares against "required".
   */
  private static QName USE_ATTR_FACET = new QName("use");

  WSDLCompiler compiler;
  /**
   * Backend data taken lazily from the "wsdl2java-options" variable on the first process call,
   * because init only stores the compiler.
   */
  JavaBackendData data;
  SerializationRepository serializationRepository = (SerializationRepository)
      Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");

  public void init (Map options, WSDLCompiler compiler, WSDLCompilerData data)
      throws WSDLCompilerException {
    this.compiler = compiler;
  }

  /**
   * Returns OK only when getJavaType finds a name; otherwise CALL_NEXT lets a later backend try
   * the same type, and schema errors are wrapped as compiler exceptions.
   */
  public WSDLCompilerBackend.ProcessingState processType (String phase, Type type,
      WSDLCompilerData data) throws WSDLCompilerException {
    try {

      if (this.data == null) {
        this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
      }

      if (phase.equals("java-type")) {
        String typeName = getJavaType(phase, type, data);
        if (typeName != null) {
          // The type receives the form converted by Helper, while the variable below keeps the
          // plain Java name for the caller to read.
          type.setJavaTypeName(Helper.convertToSignaturedArray(typeName));

          data.variables.setVariable("java-type-name", typeName);
          return WSDLCompilerBackend.ProcessingState.OK;
        }
      }
      return ProcessingState.CALL_NEXT;


    } catch (SchemaException e) {
      throw new WSDLCompilerException(e);
    }
  }

  /**
   * The element's name comes from its dereferenced type. It is boxed if either the element or the
   * declaration it refers to is nillable, and it gets "[]" when the element may repeat. For
   * example, a nillable element whose type maps to int and whose maxOccurs is -1 (unbounded) ends
   * as "java.lang.Integer[]".
   */
  public ProcessingState processElement (String phase, Member member, WSDLCompilerData
      data) throws WSDLCompilerException {

    if (this.data == null) {
      this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
    }

    if (phase.equals("java-type")) {
      Member refMember = XMLSchemaUtil.dereferenceMember(member);
      boolean ret = this.data.processReferencedConstruct(refMember.getType(), phase, data);
      if (ret) {
        if (member.isNillable() || refMember.isNillable()) {
          String typeMapping = (String)data.variables.getVariable("java-type-name");
          // Only the eight primitive names in typeToNillable are boxed; any other mapping is left
          // as is.
          if (typeToNillable.containsKey(typeMapping)) {
            data.variables.setVariable("java-type-name", (String)typeToNillable.get(typeMapping));
          }
        }
        String typeMapping = (String)data.variables.getVariable("java-type-name");
        // The type is tagged with the possibly boxed scalar name before the array suffix is added,
        // so the array form exists only in the variable.
        refMember.getType().setJavaTypeName(Helper.convertToSignaturedArray(typeMapping));
        if (member.getMaxOccurs() > 1 || member.getMaxOccurs() == -1) {
          data.variables.setVariable("java-type-name", typeMapping + "[]");
        }
        return ProcessingState.OK;
      }
      return ProcessingState.CALL_NEXT;
    }
    else {
      return ProcessingState.CALL_NEXT;
    }
  }

  /**
   * An attribute is boxed when it has a facet map whose "use" is anything other than "required",
   * so an optional attribute of an int-mapped type yields "java.lang.Integer". When the facet map
   * is null, the primitive name is kept, and attributes never become arrays here.
   */
  public ProcessingState processAttribute (String phase, Attribute attribute,
      WSDLCompilerData data) throws WSDLCompilerException {

    if (this.data == null) {
      this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
    }

    if (phase.equals("java-type")) {
      attribute = XMLSchemaUtil.dereferenceAttribute(attribute);
      boolean ret = this.data.processReferencedConstruct(attribute.getType(), phase, data);
      if (! ret) {
        return ProcessingState.CALL_NEXT;
      }
      Map facets = attribute.getFacets();
      if (facets != null && !"required".equals(facets.get(USE_ATTR_FACET))) {
        String typeMapping = (String)data.variables.getVariable("java-type-name");
        if (typeToNillable.containsKey(typeMapping)) {
          data.variables.setVariable("java-type-name", (String)typeToNillable.get(typeMapping));
        }
      }
      return ProcessingState.OK;
    }
    else {
      return ProcessingState.CALL_NEXT;
    }
  }


  public String[] getRecognizedPhases() {
    return new String [] { "java-type" };
  }


  /**
   * Primitive Java names mapped to their wrapper classes, so that an absent or nil value can be
   * held as null.
   */
  private static HashMap typeToNillable = new HashMap(19);

  static {
    typeToNillable.put("boolean", "java.lang.Boolean");
    typeToNillable.put("byte", "java.lang.Byte");
    typeToNillable.put("char", "java.lang.Character");
    typeToNillable.put("double", "java.lang.Double");
    typeToNillable.put("float", "java.lang.Float");
    typeToNillable.put("int", "java.lang.Integer");
    typeToNillable.put("long", "java.lang.Long");
    typeToNillable.put("short", "java.lang.Short");
  }


  /**
   * Tries four things in order: a remote reference name, a direct mapping from the type context,
   * the base type's mapping for a simple or simple-content type with no attributes, and finally
   * array handling. It returns null for an unmapped non-array type, which makes processType pass
   * the type on.
   */
  private String getJavaType (String phase, Type type, WSDLCompilerData data)
      throws WSDLCompilerException, SchemaException {

    Type refType = XMLSchemaUtil.dereferenceType(type);
    final String remoteReferenceName = getRemoteReferenceName(refType);
    if (remoteReferenceName != null) {
      return remoteReferenceName;
    }

    String typeMapping = data.typeContext.getType(type);
    if (typeMapping != null) {
      compiler.verbosePrint(5, "[From type mapping repository] " + type.toString() +
          " --> " + typeMapping);
      return typeMapping;
    }

    // Is this a MS array?
    boolean msArray = XMLSchemaUtil.isMSArray(type);
    if (! msArray && ! XMLSchemaUtil.isArray(type)) {
      if (refType.getKind() == Type.COMPLEX_SIMPLE_CONTENT ||
          refType.getKind() == Type.SIMPLE) {
        if (refType.getBaseType() != null) {
          if (refType.getAttributes() == null || refType.getAttributes().length == 0) {
            typeMapping = data.typeContext.getType(refType.getBaseType());
            if (typeMapping != null) {
              return typeMapping;
            }
          }
        }
      }
      return null;
    }

    // It is. Get element type

    Type arrayMemberType;

    if (msArray) {
      arrayMemberType = XMLSchemaUtil.getMSArrayMemberType(compiler.getParsedSchemas(), type);
    }
    else {
      arrayMemberType = XMLSchemaUtil.getArrayMemberType(compiler.getParsedSchemas(), type);
    }

    // Member types without a name are cloned through the backend data before the compiler
    // processes them.
    if (arrayMemberType.getName() == null) {
      arrayMemberType = this.data.cloneType(arrayMemberType);
    }

    // Recursing through the compiler runs the whole backend chain on the member type, which leaves
    // its Java name in "java-type-name" for the read below.
    boolean ret = compiler.processType(phase, arrayMemberType, data);

    if (! ret) {
      throw new WSDLCompilerException("No mapping for " + arrayMemberType);
    }

    typeMapping = (String)data.variables.getVariable("java-type-name");

    // Adds one "[]" per dimension, so a two-dimensional array of an int-mapped member yields
    // "int[][]".
    int dims = XMLSchemaUtil.getArrayDimensions(compiler.getParsedSchemas(), type);
    for (int i = 0; i < dims; i++) {
      typeMapping += "[]";
    }

    return typeMapping;

  }



  /**
   * The reference root type itself maps to java.rmi.Remote. A type derived from it maps to its
   * local name with '$' turned into '.', so "Outer$Inner" becomes "Outer.Inner".
   */
  private String getRemoteReferenceName (Type type) {
    if (isReferenceType(type)) {
      QName tn = type.getName();
      if (Constants.IREF_TYPE_QNAME.equals(tn)) {
        return "java.rmi.Remote";
      }

      return tn.getLocalPart().replace('$', '.');
    }
    else {
      return null;
    }
  }

  /**
   * Walks the base-type chain, so a type counts as a reference when it or any ancestor has the
   * reference type name.
   */
  private boolean isReferenceType (Type type) {
    do {
      QName tn = type.getName();
      if (Constants.IREF_TYPE_QNAME.equals(tn)) {
        return true;
      }
      type = type.getBaseType();
    } while (type != null);
    return false;
  }


}
