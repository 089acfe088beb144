/*
 * Shared utilities for the Java code generator backends: string case and array-notation helpers, a
 * walker that feeds a schema type's attributes through the compiler, and the rules and routine for
 * flattening a sequence type into separate method arguments. processAttributes visits the type's
 * own attributes first, then its attribute groups depth-first, with the optional
 * AttributeCallHandler around each compiler.processAttribute call. shouldFlatten decides whether a
 * type or element qualifies, and flattenType or flattenElement then re-runs the current phase on
 * each member inside a fresh variable scope of WSDLCompilerData.
 */
package com.garnetor.wasp.tools.wsdlc.java;

import com.garnetor.wasp.tools.common.util.SignatureHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.HashSet;

import javax.xml.namespace.QName;

import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class Helper {
  /**
   * Namespace and qualified names of the three attachment types; JavaArgumentBackend compares
   * schema type names against these QNames to map them straight to the matching Java classes.
   */
  static String ATTACHMENT_NS =									"http://ixretia.com/attachments";
  static QName ATTACHMENT_TYPE =								new QName(ATTACHMENT_NS, "org.garnetor.wasp.MessageAttachment");
  static QName REQUEST_ATTACHMENT_TYPE =			new QName(ATTACHMENT_NS, "org.garnetor.wasp.RequestMessageAttachment");
  static QName RESPONSE_ATTACHMENT_TYPE =			new QName(ATTACHMENT_NS, "org.garnetor.wasp.ResponseMessageAttachment");
  

  /**
   * Keeps the namespace URI unchanged and upper-cases only the first character of the local part.
   */
  public static QName capitalize(QName name) {
    return new QName(name.getNamespaceURI(), capitalize(name.getLocalPart()));
  }

  /**
   * Upper-cases the first character and keeps the rest as is, e.g. "fooBar" becomes "FooBar"; an
   * empty string makes charAt(0) throw StringIndexOutOfBoundsException, so callers must pass a
   * non-empty name.
   */
  public static String capitalize(String name) {
    StringBuffer result = new StringBuffer();        
    result.append(Character.toUpperCase(name.charAt(0)));
    result.append(name.substring(1));
    return result.toString();
  }

  /**
   * Mirror of capitalize: "FooBar" becomes "fooBar", with the same non-empty precondition.
   */
  public static String unCapitalize(String name) {
    StringBuffer result = new StringBuffer();        
    result.append(Character.toLowerCase(name.charAt(0)));
    result.append(name.substring(1));
    return result.toString();
  }

  /**
   * Removes the array brackets, i.e. everything from the first '[' on.
   * E.g., "java.lang.Object[][]" -> "java.lang.Object"
   */
  public static String removeArrays(String str) {
    int pos = str.indexOf("[");
    if (pos >= 0)
      return str.substring(0, pos);
    return str;
  }

    /**
     * Turns Java array notation into signature form: one '[' per trailing "[]" pair, followed by
     * SignatureHelper's simple-type signature of the element type, e.g. "int[][]" yields "[[" plus
     * the signature of "int". Null and strings not ending in "[]" are returned unchanged.
     */
    public static String convertToSignaturedArray(String array) {
        if (array != null && array.endsWith("[]")) {
            StringBuffer signature = new StringBuffer();
            // Pairs are stripped from the end only, so the loop stops at the element type name and
            // brackets elsewhere are left in place.
            while(array.endsWith("[]")) {
                signature.append('[');
                array = array.substring(0,array.length() - 2);
            }
            signature.append(SignatureHelper.getSimpleTypeSignature(array));
            return signature.toString();
        }
        return array;
    }


  /**
   * This method calls backends for the attributes of the type and
   * those in its attribute groups, skipping attributes already
   * declared by the base type.
   */
  public static void processAttributes(WSDLCompiler compiler, String phase, Type type, WSDLCompilerData cdata, AttributeCallHandler handler) throws WSDLCompilerException {
    // Own attributes are processed before those from attribute groups; a fresh set per call tracks
    // visited groups so each group is walked at most once for this type.
    processAttributes(compiler, type, type.getAttributes(), phase, cdata, handler);
    processAttributeGroups(compiler, type, type.getAttributeGroups(), phase, cdata, new HashSet(11), handler);
  }
  
  /**
   * Skips an attribute only when the very same object (identity, not equality) is listed in the
   * direct base type's getAttributes(); only that array is checked, not the base type's attribute
   * groups or further ancestors. A non-null handler brackets each compiler call with preCall and
   * postCall.
   */
  private static void processAttributes(WSDLCompiler compiler, Type type, Attribute[] attributes, String phase, WSDLCompilerData cdata, AttributeCallHandler handler) throws WSDLCompilerException {
    if (attributes != null) {
      AttributeLoop:
      for (int i = 0; i < attributes.length; i++) {
        // check, if attributes not already handled by the base type
        Attribute origAttr = attributes[i];
        Type baseType = type.getBaseType();
        if (baseType != null) {
          Attribute[] paAttrs = baseType.getAttributes();
          if (paAttrs != null) {
            for (int j = 0; j < paAttrs.length; j++)
              if (paAttrs[j] == origAttr) continue AttributeLoop;
          }
        }
        if (handler != null)
          handler.preCall(compiler, phase, attributes[i], cdata);
        compiler.processAttribute(phase, attributes[i], cdata);
        if (handler != null)
          handler.postCall(compiler, phase, attributes[i], cdata);
      }
    }
  }
  
  /**
   * Depth-first walk: each group's attributes are processed, then its nested groups. The shared
   * alreadyProcessedGroups set ends recursion on groups that reference each other and keeps a
   * group reached twice from emitting its attributes twice.
   */
  private static void processAttributeGroups(WSDLCompiler compiler, Type type, AttributeGroup[] attributeGroups, String phase, 
    WSDLCompilerData cdata, HashSet alreadyProcessedGroups, AttributeCallHandler handler) throws WSDLCompilerException 
  {
      if (attributeGroups != null) {
          for (int i = 0; i < attributeGroups.length; i++) {
              if (alreadyProcessedGroups.contains(attributeGroups[i]))
                  continue;
              alreadyProcessedGroups.add(attributeGroups[i]);
              processAttributes(compiler, type, attributeGroups[i].getAttributes(), phase, cdata, handler);
              processAttributeGroups(compiler, type, attributeGroups[i].getAttributeGroups(), phase, cdata, alreadyProcessedGroups, handler);
          }
      }
  }

  /**
   * No-op hooks around each attribute; subclasses override preCall or postCall to adjust cdata
   * before and after compiler.processAttribute, and an exception thrown from either hook stops the
   * walk.
   */
  public static class AttributeCallHandler {
      public void preCall(WSDLCompiler compiler, String phase, Attribute attribute, WSDLCompilerData cdata) throws WSDLCompilerException { }
      public void postCall(WSDLCompiler compiler, String phase, Attribute attribute, WSDLCompilerData cdata) throws WSDLCompilerException { }
  }
  
  
  /**
   * Returns true if parameters should be "flattened", i.e. members flattened / described separately as input parameters 
   */
  public static boolean shouldFlatten(WSDLCompilerData data, Type type) {
    // Flatten only those argument types, that occur at most once an have no attributes,
    // because in case of multiple elements one dimensional array would produce passing 
    // one parameter a time -- which is wrong.
    if (type.getMaxOccurs() > 1) return false;
    
    // If there are any attributes, do not flatten
    if ((type.getAttributes() != null && type.getAttributes().length > 0) || (type.getAttributeGroups() != null && type.getAttributeGroups().length > 0)) return false;
    
    // When the operation has a request message encoding URI, arguments are kept whole.
    if (data.operation.requestMessageEncodingURI != null)
      return false;
    
    // flatten only types of kind 35
    if (type.getKind() != Type.SEQUENCE) {
      return false;
    }
    return true;
  }  

  /**
   * Dereferences the member and refuses flattening if either the referring member or its target is
   * nillable; otherwise the dereferenced member's type is judged by the Type overload.
   */
  public static boolean shouldFlatten(WSDLCompilerData data, Member m) {
      Member refMember = XMLSchemaUtil.dereferenceMember(m);
      if (m.isNillable() || refMember.isNillable()) return false;      
      return shouldFlatten(data, refMember.getType());
  }


  /**
   * Re-dispatches the current phase for every subconstruct of the type inside a new variable
   * scope, so each member adds its own argument entries. A member that no backend handles aborts
   * with WSDLCompilerException, and the finally block leaves the scope even then.
   */
  public static WSDLCompilerBackend.ProcessingState flattenType(WSDLCompiler compiler, String phase, Type type, WSDLCompilerData data) throws WSDLCompilerException {
    data.variables.enter();
    try {
      // do not print any argument names
      data.variables.setVariable("java-argument-name", null);
      // now parse members in order to get its "formal" name and type-name
      SchemaConstruct[] members = type.getSubconstructs();
      // Turns flattening off in this scope, so JavaArgumentBackend declares each member as a
      // single argument instead of flattening it again.
      data.variables.defineVariable("java-should-flatten-arguments", new Boolean(false));
      if (members != null) {
        for (int i = 0; i < members.length; i++) {
          if (!compiler.processConstruct(phase, members[i], data)) {
            throw new WSDLCompilerException("Can not process " + members[i].toString());
          }
          // The first member is processed before this is defined in the scope; each later member
          // sees java-generate-holder as true.
          data.variables.defineVariable("java-generate-holder", new Boolean(true));
        }
      }
    } finally {
      data.variables.leave();
    }
    return WSDLCompilerBackend.ProcessingState.OK;
  }
  
  /**
   * Flattens an element by flattening the type of its dereferenced declaration.
   */
  public static WSDLCompilerBackend.ProcessingState flattenElement(WSDLCompiler compiler, String phase, Member element, WSDLCompilerData data) throws WSDLCompilerException {
    Type type = XMLSchemaUtil.dereferenceMember(element).getType();
    return flattenType(compiler, phase, type, data);
  }
}
