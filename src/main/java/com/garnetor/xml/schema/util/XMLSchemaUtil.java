package com.garnetor.xml.schema.util;

import com.garnetor.wsdl.util.WSDLUtil;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Extension;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaHolder;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/** A class with a set of useful static methods to work with XML Schemas */
public class XMLSchemaUtil {
  public static final QName SOAPENC_ARRAY = new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array");
  public static final QName SOAPENC_ARRAYTYPE = new QName("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
  public static final QName WSDL_ARRAYTYPE = new QName("http://schemas.xmlsoap.org/wsdl/", "arrayType");
  public static final QName ANYTYPE_2001 = new QName("http://www.w3.org/2001/XMLSchema", "anyType");

  /** Initializes a schema parser using a wsdl definition object.
  *
  * @param def a parsed wsdl
  * @param schemaParser a SchemaParser implementation retrieved from the implementation of {@link org.garnetor.wasp.Context}
  * @return a SchemaParser implementation with a parsed document
  */
  public static SchemaParser parseTypes(Definition def, SchemaParser schemaParser) throws SchemaException {
    List schemas;
    try {
      // The Endpoint is discarded; constructing it turns a malformed document base URI into a
      // SchemaException before anything is parsed.
      new Endpoint(def.getDocumentBaseURI());
      schemas = null;
    } catch (MalformedURLException murle) {
      throw new SchemaException(murle);
    }
    try {
      // The bundled locations are put into the map the parser returns, not into a copy made here.
      Map namespacemap = schemaParser.getNamespaceLocationMap();
      // If a bundled xsd is not on the class path, getResource returns null and this fails with a
      // NullPointerException, not a SchemaException.
      String url_2001 = XMLSchemaUtil.class.getClassLoader().getResource("com/garnetor/xml/schema/known_schemas/2001.xsd").toExternalForm();
      String url_2001_xml = XMLSchemaUtil.class.getClassLoader().getResource("com/garnetor/xml/schema/known_schemas/2001-xml.xsd").toExternalForm();
      String url_soapenc = XMLSchemaUtil.class.getClassLoader().getResource("com/garnetor/xml/schema/known_schemas/soapenc.xsd").toExternalForm();
      String url_soap = XMLSchemaUtil.class.getClassLoader().getResource("com/garnetor/xml/schema/known_schemas/soap.xsd").toExternalForm();
      namespacemap.put("http://www.w3.org/2001/XMLSchema", url_2001);
      namespacemap.put("http://schemas.xmlsoap.org/soap/encoding/", url_soapenc);
      namespacemap.put("http://schemas.xmlsoap.org/soap/envelope/", url_soap);
      namespacemap.put("http://www.w3.org/XML/1998/namespace", url_2001_xml);
      schemas = WSDLUtil.flatGetSchemas(def);
      // Each pass consumes two entries, a URL string and then an Element that may be null, so the
      // list must hold whole pairs; an odd length ends in a NoSuchElementException.
      for(Iterator i = schemas.iterator(); i.hasNext();) {
        String schema_url = (String)i.next();
        Element el = (Element)i.next();
        if (el != null) {
          schemaParser.parse(el, new Endpoint(schema_url));
        } else { // no schema element available, so the schema is read from its URL
          schemaParser.parse(new Endpoint(schema_url));
        }
      }
    } catch (MalformedURLException murle) {
      throw new SchemaException(murle);
    } 
    return schemaParser;
  }
  
  /** Creates a schema parser, parses the schemas of a wsdl definition object and resolves them.
  *
  * @param def a parsed wsdl
  * @param urlmap additional mapping of namespace URIs to schema locations
  * @param parseFacets set to true if you need the information about the schema facets
  * @return the resolved schema
  */
  public static Schema parseTypes(Definition def, Map urlmap, boolean parseFacets) throws SchemaException {
    try {
      // The Endpoint is discarded; constructing it turns a malformed document base URI into a
      // SchemaException before anything is parsed.
      new Endpoint(def.getDocumentBaseURI());
    } catch (MalformedURLException murle) {
      throw new SchemaException(murle);
    }
    SchemaFactory factory = (SchemaFactory)Context.getInstance("org.garnetor.xml.schema.SchemaFactory");
    SchemaParser schemaParser = factory.newSchemaParser();
    List schemas = null;
    try {
      Map namespacemap = new HashMap();
      String url_2001 = XMLSchemaUtil.class.getClassLoader().getResource("com/garnetor/xml/schema/known_schemas/2001.xsd").toExternalForm();
      String url_2001_xml = XMLSchemaUtil.class.getClassLoader().getResource("com/garnetor/xml/schema/known_schemas/2001-xml.xsd").toExternalForm();
      String url_soapenc = XMLSchemaUtil.class.getClassLoader().getResource("com/garnetor/xml/schema/known_schemas/soapenc.xsd").toExternalForm();
      String url_soap = XMLSchemaUtil.class.getClassLoader().getResource("com/garnetor/xml/schema/known_schemas/soap.xsd").toExternalForm();
      namespacemap.put("http://www.w3.org/2001/XMLSchema", url_2001);
      namespacemap.put("http://schemas.xmlsoap.org/soap/encoding/", url_soapenc);
      namespacemap.put("http://schemas.xmlsoap.org/soap/envelope/", url_soap);
      namespacemap.put("http://www.w3.org/XML/1998/namespace", url_2001_xml);
      // Applied after the bundled entries, so a caller's location for one of those four namespaces
      // replaces the bundled one. A null urlmap throws a NullPointerException here.
      namespacemap.putAll(urlmap);
      schemaParser.setNamespaceLocationMap(namespacemap);
      schemas = WSDLUtil.flatGetSchemas(def);
      // Set before the loop so that every parse below uses it.
      schemaParser.setParsingFacets(parseFacets);
      // Each pass consumes two entries, a URL string and then an Element that may be null, so the
      // list must hold whole pairs; an odd length ends in a NoSuchElementException.
      for(Iterator i = schemas.iterator(); i.hasNext();) {
        String schema_url = (String)i.next();
        Element el = (Element)i.next();
        if (el != null) {
          schemaParser.parse(el, new Endpoint(schema_url));
        } else { // no schema element available, so the schema is read from its URL
          schemaParser.parse(new Endpoint(schema_url));
        }
      }
    } catch (MalformedURLException murle) {
      throw new SchemaException(murle);
    }
    // Runs only after every schema is parsed, so references between schemas of the definition can
    // be resolved together.
    schemaParser.resolve();
    return schemaParser.getSchema();
  }
  
  /**
   Returns a SchemaType which name matches the supplied QName. If the type is
   not known yet and its namespace has not been parsed, the namespace is parsed
   and resolved and the lookup is repeated.
  
   @exception SchemaException will be thrown if the type's namespace was already
   parsed without containing the type, or if parsing or resolving the namespace fails.
  */
  public static Type getSchemaType(SchemaHolder schema, QName typeQName) throws SchemaException {
    Type ret = schema.getSchemaType(typeQName);
    if(ret != null) {
      return ret;
    }
  
    try {
      // This could be a type we don't know about, forced to be loaded with import statement
      if(schema.getNamespaces().contains(typeQName.getNamespaceURI())) {
        throw new SchemaException("Not found in the schema document");
      }
      schema.getParser().parse(typeQName.getNamespaceURI());
      schema.getParser().resolve();
    } catch(SchemaException se) {
      throw new SchemaException("Error while looking for type " + typeQName, se);
    }
  
    // Can still be null if the newly parsed namespace does not define the type.
    return schema.getSchemaType(typeQName);
  }

  /**
   Returns a Member which name matches the supplied QName. If the element is
   not known yet and its namespace has not been parsed, the namespace is parsed
   and resolved and the lookup is repeated.
  
   @exception SchemaException will be thrown if the element's namespace was already
   parsed without containing the element, or if parsing or resolving the namespace fails.
  */
  public static Member getSchemaElement(SchemaHolder schema, QName elementQName) throws SchemaException {
    Member ret = schema.getSchemaElement(elementQName);
    if(ret != null) {
      return ret;
    }
  
    try {
      // This could be an element we don't know about, forced to be loaded with import statement
      if(schema.getNamespaces().contains(elementQName.getNamespaceURI())) {
        throw new SchemaException("Not found in the schema document");
      }
      schema.getParser().parse(elementQName.getNamespaceURI());
      schema.getParser().resolve();
    } catch(SchemaException se) {
      throw new SchemaException("Error while looking for element " + elementQName, se);
    }
  
    // Can still be null if the newly parsed namespace does not define the element.
    return schema.getSchemaElement(elementQName);
  }
  
  /** 
  Checks, if the given type is represented as a Microsoft array (an array that does not use the soap array type). */
  public static boolean isMSArray(Type type) {
    // An MS array is a type whose only subconstruct is a member with maxOccurs above 1 or -1
    // (unbounded), and which has no attributes of its own.
    SchemaConstruct[] subconstructs = type.getSubconstructs();
    if (subconstructs != null && subconstructs.length == 1 && subconstructs[0].getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
      int mo = ((Member)subconstructs[0]).getMaxOccurs();
      if (mo > 1 || mo == -1) {
        if (!(type.getAttributes() == null || type.getAttributes().length == 0)) return false;		
        return true;
      }
    }
    return false;
  }
  
  /**
  Checks, if the given type is <b>either</b> a repeated type (maxOccurs above 1 or unbounded) or a soap array. */
  public static boolean isArray(Type type) {
    // Looks only at the type's own maxOccurs and base type; a type that holds a repeated member is
    // not reported here, see isMSArray.
    if (type.getMaxOccurs() <= 1 && type.getMaxOccurs() != -1) {
      if (type.getBaseType() == null || !SOAPENC_ARRAY.equals(type.getBaseType().getName())) {
        return false;
      } else {
        return true;
      }
    } else {
      return true;
    }
  }
  
  /** Retrieves the type of the member of an MS array. */
  public static Type getMSArrayMemberType(SchemaHolder schema, Type type) throws SchemaException {
    // The single repeated member is looked for in the type this type refers to, if any.
    type = dereferenceType(type);
    SchemaConstruct[] subconstructs = type.getSubconstructs();
    if (subconstructs != null && subconstructs.length == 1 && subconstructs[0].getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
      int mo = ((Member)subconstructs[0]).getMaxOccurs();
      if (mo > 1 || mo == -1) {
        // Only one level of reference is followed, for the member and for the type alike.
        return dereferenceMember((Member)subconstructs[0]).getType(); // If the member is a reference to a global xsd element. If it's not, then it returns "this".
      }
    }
    throw new SchemaException("Don't know how to handle this type of array");
  }
  
  /** Returns the type this type refers to, or the type itself if it is not a reference. */
  public static Type dereferenceType(Type type) {
    // Follows a single reference; a target that is itself a reference is returned as it is.
    Type refType = (Type)type.getReferencedConstruct();
    if (refType != null) {
      return refType;
    } else {
      return type;
    }
  }
  
  /** Returns the member this member refers to, or the member itself if it is not a reference. */
	public static Member dereferenceMember(Member member) {
		Member refMember = (Member)member.getReferencedConstruct();
		if (refMember != null) {
			return refMember;
		} else {
			return member;
		}
	}
  
  /** Returns the attribute this attribute refers to, or the attribute itself if it is not a reference. */
	public static Attribute dereferenceAttribute(Attribute attribute) {
		Attribute refAttribute = (Attribute)attribute.getReferencedConstruct();
		if (refAttribute != null) {
			return refAttribute;
		} else {
			return attribute;
		}
	}
  
  /**
   * Retrieves a type of a childen of this array. If the type itself is repeated
   * (maxOccurs above 1 or unbounded), a copy of the type with maxOccurs set to 1
   * is returned and cached in the type.
   *
   * If this type is a SOAP Array, we test if it has a wsdl:arrayType attribute. 
   * If it does not, we retrieve the type from the member that is defined using the
   * "local complex type" mechanism.
   *
   * If it does, then we use this information to retrieve the type by name and namespace.
  */
  public static Type getArrayMemberType(SchemaHolder schema, Type type) throws SchemaException {
    // First we check if this is a repeated type
    if (type.getMaxOccurs() <= 1 && type.getMaxOccurs() != -1) {
      if (type.getBaseType() == null || !SOAPENC_ARRAY.equals(type.getBaseType().getName()))
        throw new SchemaException("Don't know how to handle this type of array");
        
      // This is a soap array, so we start searching for the wsdl:arrayType attribute
      Attribute soapencArrayType = XMLSchemaUtil.getAttribute(type, SOAPENC_ARRAYTYPE);
      if (soapencArrayType == null) {
        SchemaConstruct[] subconstructs = type.getSubconstructs();
        if (subconstructs != null && subconstructs.length == 1) {
          return getConstructType(subconstructs[0]);
        }
        // Everything else failed, so assume this is an array of anyType
        return getSchemaType(schema, XMLSchemaUtil.ANYTYPE_2001);
      }
      
      // Once the soapenc:arrayType is got, we still need to read the wsdl:arrayType
      String arrayTypeValue = (String)soapencArrayType.getFacets().get(WSDL_ARRAYTYPE);
      if (arrayTypeValue == null) {
        SchemaConstruct[] subconstructs = type.getSubconstructs();
        if (subconstructs != null && subconstructs.length == 1) {
          return getConstructType(subconstructs[0]);
        }
        // Everything else failed, so assume this is an array of anyType
        return getSchemaType(schema, XMLSchemaUtil.ANYTYPE_2001);
      }
      
      // Only the part before the first bracket names the member type, e.g. "xsd:int[,]" gives
      // "xsd:int", which is read with the prefixes in scope for the attribute.
      int p = arrayTypeValue.indexOf("[");
      // A value without "[" is rejected rather than read as a plain type name.
      if (p < 0) throw new SchemaException("wsdl:arrayType must be an array, but is " + arrayTypeValue);
      String memberQNameString = arrayTypeValue.substring(0, p);
      QName memberTypeName = soapencArrayType.parseQName(memberQNameString);
      return getSchemaType(schema, memberTypeName);
    } else {
      // This is obviously an MS array
      Type ret = XMLSchemaUtil.dereferenceType(type);
      // The cache is looked up and stored on the original type, not on the dereferenced one, so
      // repeated calls with the same type return the same copy.
      ItemTypeExtension extension = (ItemTypeExtension)type.getExtension(ItemTypeExtension.TYPE);
      if (extension != null) return extension.getItemType();
      // A clone is changed so that setting maxOccurs to 1 leaves the repeated type, or the type it
      // refers to, untouched.
      ret = (Type)ret.clone();
      ret.setMaxOccurs(1);
      type.setExtension(ItemTypeExtension.TYPE, new ItemTypeExtension(ret));
      return ret;
    }
  }
  
  /**
   * Retrieves the number of array dimensions in this type. Usually it is 1,
   * but SOAP arrays may also contain the comma-delimited list of dimensions 
   * in the wsdl:arrayType attribute.
   *
   * @return number of array dimensions in this type. At least 1.
   */
  public static int getArrayDimensions(SchemaHolder schema, Type type) throws SchemaException {
    // First we check if this is a repeated type
    if (type.getMaxOccurs() <=1 && type.getMaxOccurs() != -1) {
      // A type that is not repeated is either an MS array, which has one dimension, or a SOAP
      // array, whose dimensions come from wsdl:arrayType.
      if (type.getBaseType() == null || !SOAPENC_ARRAY.equals(type.getBaseType().getName())) {
        // This is not a SOAP array, so we test if this is an MS array
        SchemaConstruct[] subconstructs = type.getSubconstructs();
        if (subconstructs != null && subconstructs.length == 1 
        && subconstructs[0].getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
          int mo = ((Member)subconstructs[0]).getMaxOccurs();
          if (mo > 1 || mo == -1) {
            return 1;        
          }
        }
        // Neither MS, nor SOAP array
        throw new SchemaException("Don't know how to handle this type of array");
      }
        
      // This is a soap array, so we start searching for the wsdl:arrayType attribute
      Attribute soapencArrayType = XMLSchemaUtil.getAttribute(type, SOAPENC_ARRAYTYPE);
      // A SOAP array without a declared wsdl:arrayType is taken as one-dimensional.
      if (soapencArrayType == null) {
        return 1;
      }
      
      // Once the soapenc:arrayType is obtained, we still need to read the wsdl:arrayType
      String arrayTypeValue = (String)soapencArrayType.getFacets().get(WSDL_ARRAYTYPE);
      if (arrayTypeValue == null) {
        return 1;
      }
      
      // Counts every comma in the value, e.g. "xsd:int[,]" gives 2, "xsd:int[]" gives 1 and
      // "xsd:int[,][,,]" gives 4.
      int p = 0;
      int cnt = 1;
      while( (p = arrayTypeValue.indexOf(",", p)) >= 0 ) {
        p++;
        cnt++;
      }
      return cnt;
    } else {
      // This is obviously an MS array
      return 1;
    }
  }

  /**
   Returns the first occurance of an attribute with this name in a type.
  
   @param type a type to retrieve an attribute from
   @param attrName a name to search the attributes by
   @return the first matching attribute or null if no such attributes are found
  */
  public static Attribute getAttribute(Type type, QName attrName) {
    Attribute[] attrs = type.getAttributes();
    Attribute ret = findAttribute(attrs, attrName);
    if (ret != null) {
      return ret;
    }
    
    AttributeGroup[] attrg = type.getAttributeGroups();
    if (attrg != null) {
      // One set is shared by all groups of the type, so a group reached twice, or through a cycle
      // of groups, is searched only once.
      HashSet processedAttributeGroups = new HashSet(11);
      for (int i = 0; i < attrg.length; i++) {
        ret = XMLSchemaUtil.getAttribute(attrg[i], attrName, processedAttributeGroups);
        if (ret != null) return ret;
      }
      return null;
    } else {
      return null;
    }
  }
  
  /**
   Returns the first occurance of an attribute with this name in an attribute array.
  
   @param attrs an attribute array to search in
   @param attrName a QName to search the attributes for
   @return the first matching attribute or null if no such attributes are found
  */
  private static Attribute findAttribute(Attribute[] attrs, QName attrName) {
    if (attrs != null) {
      for (int i = 0; i < attrs.length; i++) {
        QName an = attrs[i].getName();
        if (an != null) {
          if (an.equals(attrName)) return attrs[i];
        } else {
          // An unnamed attribute is treated as a reference and matched by the name of its target,
          // but the reference itself is returned. An unnamed attribute without a target throws a
          // NullPointerException.
          Attribute a = (Attribute)attrs[i].getReferencedConstruct();
          if (a.getName().equals(attrName)) return attrs[i];
        }
      }
      return null;
    } else {
      return null;
    }
  }  
  
  /**
   Returns the first occurrance of an attribute with this name in an attribute group.
  
   @param group an attribute group to search in
   @param attrName a name to search the attributes by
   @param processedAttributeGroups an internal variable used to prevent recursive look for the same attribute group
   @return the first matching attribute or null if no such attribute is found
  */
  private static Attribute getAttribute(AttributeGroup group, QName attrName, HashSet processedAttributeGroups) {
    // Groups already visited return null, which stops the recursion when groups include each
    // other.
    if (processedAttributeGroups.contains(group)) return null;
    processedAttributeGroups.add(group);
    Attribute[] attrs = group.getAttributes();
    Attribute ret = XMLSchemaUtil.findAttribute(attrs, attrName);
    if (ret != null) return ret;
    AttributeGroup[] attrg = group.getAttributeGroups();
    if (attrg != null) {
      for (int i = 0; i < attrg.length; i++) {
        ret = XMLSchemaUtil.getAttribute(attrg[i], attrName, processedAttributeGroups);
        if (ret != null) return ret;
      }
      return null;
    } else {
      return null;
    }
  }
  
  /** 
   Returns a type of a given construct. There is a number of constructs in the schemas,
   such as attribute and member that hold types.
  
   @param construct a construct in the schema
   @return the type of the construct
  */
  public static Type getConstructType (SchemaConstruct construct) {
    Type constructSchemaType;
    SchemaConstruct.ConstructType constructType = construct.getConstructType();
    if (constructType == SchemaConstruct.ConstructType.MEMBER) {
      constructSchemaType = dereferenceMember(((Member)construct)).getType(); // This will be the schema type of this member
    } else if (constructType == SchemaConstruct.ConstructType.ATTRIBUTE) {
      constructSchemaType = dereferenceAttribute(((Attribute)construct)).getType();
    } else if (constructType == SchemaConstruct.ConstructType.TYPE){
      constructSchemaType = dereferenceType(((Type)construct));
    } else {
      // Other construct kinds raise an unchecked exception, not a SchemaException.
      throw new RuntimeException("Don't know how to handle " + construct);
    }
    return constructSchemaType; 
  }
  
  /** Used by getArrayMemberType to cache the item type of a repeated type.
  The item type is a copy of the type with maxOccurs set to 1. */
  static class ItemTypeExtension extends Extension {
    /**
     * Key under which the cached item type is stored on the repeated type.
     */
    public static final String TYPE = "ItemTypeExtension";
    
    private Type itemType;
    
    public ItemTypeExtension() { }
    
    public ItemTypeExtension(Type itemType) { this.itemType = itemType; }
    
    public Type getItemType() { return itemType; }
  
    public void setItemType(Type itemType) { this.itemType = itemType; }
  
  }
  
}
