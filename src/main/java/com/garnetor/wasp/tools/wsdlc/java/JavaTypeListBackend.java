/*
 * Maps XML Schema list types to Java arrays in the "java-type" phase. The dereferenced type's list
 * extension supplies the item type, which is run through the compiler's backend chain. The
 * resulting name plus "[]" is then published in the shared "java-type-name" variable, and non-list
 * types get CALL_NEXT.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.AbstractWSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeListExtension;
import org.garnetor.xml.schema.Type;

public class JavaTypeListBackend
    extends AbstractWSDLCompilerBackend {

  WSDLCompiler compiler;
  /**
   * Backend data, fetched from "wsdl2java-options" on the first processType call.
   */
  JavaBackendData data;
  SerializationRepository serializationRepository = (SerializationRepository)
      Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");

  public void init (Map options, WSDLCompiler compiler, WSDLCompilerData data)
      throws WSDLCompilerException {
    this.compiler = compiler;
  }

  public WSDLCompilerBackend.ProcessingState processType (String phase, Type type,
      WSDLCompilerData data) throws WSDLCompilerException {

    try {

      if (this.data == null) {
        this.data = (JavaBackendData) data.variables.getVariable("wsdl2java-options");
      }

      if (phase.equals("java-type")) {
        type = XMLSchemaUtil.dereferenceType(type);
        if (type.getKind() == Type.SIMPLE_LIST) {
          String javaName = getJavaType(phase, type, data);
          data.variables.setVariable("java-type-name", javaName);
          return WSDLCompilerBackend.ProcessingState.OK;
        }
      }

      return WSDLCompilerBackend.ProcessingState.CALL_NEXT;

    } catch (SchemaException e) {
      throw new WSDLCompilerException(e);
    }
  }

  public String[] getRecognizedPhases() {
    return new String [] { "java-type" };
  }


  /**
   * Fails when the list extension or its item type is missing, or when no backend mapped the item.
   * An item that maps to int gives "int[]".
   */
  private String getJavaType (String phase, Type type, WSDLCompilerData data)
      throws WSDLCompilerException, SchemaException {

    SimpleTypeListExtension ext = (SimpleTypeListExtension)
        type.getExtension("SimpleTypeListExtension");
    if (ext == null) {
      throw new WSDLCompilerException("Do not have a type of list item for " + type);
    }

    Type listMemberType = ext.getItemType();

    if (listMemberType == null) {
      throw new WSDLCompilerException("Malformed type of list item for " + type);
    }

    // An anonymous item type borrows the list type's name while it is processed, and the name is
    // cleared again afterwards so the schema model is left as it was.
    QName pname = listMemberType.getName();
    if (pname == null) {
      listMemberType.setName(type.getName());
    }
    // Clearing the variable first lets a null value after processing signal that no backend mapped
    // the item, since the boolean result of processType is not checked.
    data.variables.setVariable("java-type-name", null);
    compiler.processType(phase, listMemberType, data);
    if (pname == null) {
      listMemberType.setName(null);
    }
    String typeMapping = (String)data.variables.getVariable("java-type-name");
    if (typeMapping == null) {
      throw new WSDLCompilerException("Cannot map the type of list item for " + type);
    }

    typeMapping += "[]";

    return typeMapping;

  }

}
