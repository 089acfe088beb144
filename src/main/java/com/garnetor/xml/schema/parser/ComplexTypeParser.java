/*
 * Reads a complexType element into a Type and writes a Type back out as complexType markup. parse
 * checks that at most one content child is present and that attributes do not sit beside
 * simpleContent or complexContent, passes that child to its parser, then adds attributes, groups,
 * facets, the Java type mapping, the mixed flag and namespace mappings. write emits either a ref
 * or a full definition with an annotation, an optional complexContent extension or restriction
 * wrapper, the particle element for the kind, the subconstructs and the attributes, and it adds
 * every namespace it refers to into importedNamespaces. The private contains helpers let write
 * skip subconstructs whose names also appear in an extension's base.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class ComplexTypeParser {
  
  public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel) throws SchemaException {

    // SEQUENCE is only a default: a dispatched content or particle parser may overwrite it, and
    // with no content child the type stays an empty sequence.
    parseInto.setKind(Type.SEQUENCE);
    Element simpleContent = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "simpleContent");
    Element complexContent = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "complexContent");
    Element group = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "group");
    Element all = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "all");
    Element choice = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "choice");
    Element sequence = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "sequence");
    Element[] attributes = ElementHelper.getChildrenElementsByTagName(el, "http://www.w3.org/2001/XMLSchema", "attribute");
    Element[] attributeGroups = ElementHelper.getChildrenElementsByTagName(el, "http://www.w3.org/2001/XMLSchema", "attributeGroup");
  
    boolean simpleOrComplexContentFound = false;
    int c = 0;

    c += (simpleContent != null ? 1 : 0);
    c += (complexContent != null ? 1 : 0);
    // This is captured before the particle counts are added, so it records only whether
    // simpleContent or complexContent is present. For example, complexContent plus sequence gives
    // found = true and c = 2, and the count check throws first.
    simpleOrComplexContentFound = (c != 0);                
    c += (group != null ? 1 : 0);
    c += (all != null ? 1 : 0);
    c += (choice != null ? 1 : 0);
    c += (sequence != null ? 1 : 0);
    
    if (c > 1) {
      throw new SchemaException("Only one of <simpleContent>, <complexContent>, <group>, <all>, <choice>, <sequence> allowed in " + ElementHelper.getFullPath(el));
    }
    // An empty attribute array passes, and only actual attribute children beside a content child
    // throw.
    if (simpleOrComplexContentFound && attributes != null && attributes.length > 0) {
      throw new SchemaException("Can not contain <attribute> when containing <simpleContent> or <complexContent> in " + ElementHelper.getFullPath(el) + ". Place the <attribute> into <...Content>/[extension|restriction]");
    }
    if (simpleOrComplexContentFound && attributeGroups != null && attributeGroups.length > 0) {
      throw new SchemaException("Can not contain <attributeGroup> when containing <simpleContent> or <complexContent> in " + ElementHelper.getFullPath(el) + ". Place the <attributeGroup> into <...Content>/[extension|restriction]");
    }
        
    if (simpleContent != null) {
      SimpleContentParser.parse(parseInto, simpleContent, parser, params);
    } else if (complexContent != null) {
      ComplexContentParser.parse(parseInto, complexContent, parser, params);
    } else if (group != null) {
      GroupParser.parse(parseInto, group, parser, params);
    } else if (all != null) {
      AllParser.parse(parseInto, all, parser, params);
    } else if (choice != null) {
      ChoiceParser.parse(parseInto, choice, parser, params);
    } else if (sequence != null) {
      SequenceParser.parse(parseInto, sequence, parser, params);
    } 

    Attribute attr;
    if (attributes != null) {
      for (int i = 0; i < attributes.length; i++) {
        attr = AttributeParser.parse(attributes[i], parser, params, false);
        parseInto.addAttribute(attr);
      }
    }
    AttributeGroup attrGroup;        
    if (attributeGroups != null) {
      for (int i = 0; i < attributeGroups.length; i++) {
        attrGroup = AttributeGroupParser.parse(attributeGroups[i], parser, params, false);
        parseInto.addAttributeGroup(attrGroup);
      }
    }
    Helper.fillFacets(el, parseInto, parser.isParsingFacets());        
    // The Java type mapping is read from the complexType element itself, after the content and
    // attributes are in place.
    Helper.fillJavaType(el, parseInto, parser);
    String mixed = ElementHelper.getAttribute(el, "mixed");
    if ("1".equals(mixed) || "true".equals(mixed)) {
      parseInto.setMixed(true);
    }
    // Top-level types use getAllNamespaces on el, while nested ones use getDeclaredNamespaces.
    if (topLevel) {    
      parseInto.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    } else {
      parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));      
    }   
  }
  
  /**
   * Emits one complexType element through writer and adds to importedNamespaces the namespace of
   * every type name it writes; every enter is matched by a leave within the method.
   */
  public static void write(TokenWriter writer, Type type, Set importedNamespaces) throws IOException, SchemaException {
    QName name = type.getName();
    // The cast requires the referenced construct to be a Type; any other construct throws
    // ClassCastException.
    Type referenced = (Type) type.getReferencedConstruct();
    
    if (name != null) {
      importedNamespaces.add(name.getNamespaceURI());
    }
    writer.enter("http://www.w3.org/2001/XMLSchema", "complexType");
    if (referenced != null) {
      // For a reference only the ref attribute is written; name, facets, content and attributes
      // are all skipped. The referenced type must have a name.
      Helper.writeQNameAttribute(writer, null, "ref", referenced.getName());
      importedNamespaces.add(referenced.getName().getNamespaceURI());
    } else {
      if (name != null) {
        writer.writeAttribute(null, "name", name.getLocalPart());  
      }
      Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
      // The annotation is always opened and closed, so an empty annotation element is written when
      // there is no Java type name.
      writer.enter("http://www.w3.org/2001/XMLSchema", "annotation");
      String javaTypeName = type.getJavaTypeName();
      if (javaTypeName != null) {
        writer.enter("http://www.w3.org/2001/XMLSchema", "appinfo");
        writer.enter("http://ixretia.com/mapping/", "java-type");
        writer.writeAttribute(null, "name", javaTypeName);
        writer.leave();
        writer.leave();
      } 
      writer.leave();
      
      Type baseType = type.getBaseType();
      boolean isExtension = false;
      // A base type wraps the content in complexContent plus extension or restriction, and both
      // are closed by the paired leave calls after the attributes. The base must have a name.
      if (baseType != null) {
        writer.enter("http://www.w3.org/2001/XMLSchema", "complexContent");
        if (type.isInheritedByExtension()) {
          writer.enter("http://www.w3.org/2001/XMLSchema", "extension");
          isExtension = true;
        } else {
          writer.enter("http://www.w3.org/2001/XMLSchema", "restriction");
        }
        Helper.writeQNameAttribute(writer, null, "base", baseType.getName());    
        importedNamespaces.add(baseType.getName().getNamespaceURI());
      }
      // Kinds other than SEQUENCE, CHOICE and ALL open no particle element, and the matching
      // switch below closes none, which keeps enter and leave balanced.
      switch (type.getKind()) {
        case Type.SEQUENCE:
          writer.enter("http://www.w3.org/2001/XMLSchema", "sequence");
          break;
        case Type.CHOICE:
          writer.enter("http://www.w3.org/2001/XMLSchema", "choice");
          break;
        case Type.ALL:
          writer.enter("http://www.w3.org/2001/XMLSchema", "all");
          break;
      }

// Write constructs
      SchemaConstruct[] subconstructs = type.getSubconstructs();
      int i;
      if (subconstructs != null) {
        for (i = 0; i < subconstructs.length; i++) {
          // In an extension, a subconstruct whose name matches one in the base's subconstructs is
          // omitted, while unnamed ones are always written. For example, a base with element id
          // and a type holding id and name writes only name.
          if (!(isExtension && contains(type.getBaseType(), subconstructs[i]))) {
            Helper.writeConstruct(writer, subconstructs[i], importedNamespaces);              
          }
        }  
      }
      
      switch (type.getKind()) {
        case Type.SEQUENCE:
        case Type.CHOICE:
        case Type.ALL:
          writer.leave();
          break;
      }

      Attribute[] attributes = type.getAttributes();
      // Attributes are written after the particle element is closed, so they become its siblings
      // inside the wrapper or the complexType.
      for (i = 0; attributes != null && i < attributes.length; i++) {
        // For an extension, the attributes merged in from the base (their parent is not this type)
        // are the base's to write.
        if (!isExtension || attributes[i].getParent() == type) {
          AttributeParser.write(writer, attributes[i], importedNamespaces);
        }
      }
      // Attribute groups are written in full whether or not the type is an extension.
      AttributeGroupParser.write(writer, type.getAttributeGroups(), importedNamespaces);

      // The two leave calls close extension or restriction and then complexContent, in reverse
      // order of opening.
      if (type.getBaseType() != null) {
        writer.leave();
        writer.leave();
      }

    }
    // This closes complexType in both the ref branch and the definition branch.
    writer.leave();      
  }
  /**
   * A null base yields false; otherwise only the base's direct subconstructs are searched.
   */
  private static boolean contains(Type t, SchemaConstruct searched) {
    if (t == null) return false;
    return contains(t.getSubconstructs(), searched);
  }
  /**
   * Matches on QName alone, not identity, and looks only at the top level of the array. An unnamed
   * construct, or a null array, never matches.
   */
  private static boolean contains(SchemaConstruct[] constructs, SchemaConstruct searched) {
    QName name = searched.getName();
    if (name == null) return false;
    if (constructs == null) return false;
    for (int i = 0; i < constructs.length; i++) {
      if (name.equals(constructs[i].getName())) {
        return true;
      }
    }
    return false;
  }
}
