/*
 * Turns an XML Schema element declaration into a Member, and writes a Member back out as an
 * element declaration. parse resolves the name or ref attribute and hands named declarations to
 * parseDefinition. parseDefinition picks the type from a type attribute, an inline simpleType or
 * complexType, or the any type, and records a java-field mapping. parse then adds occurrence
 * bounds, facets, namespace mappings and nillable. write reverses this: it turns the name's
 * qualification into a form facet for local declarations and adds the namespaces it references to
 * the caller's importedNamespaces set.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 *
 *
 * Parser of <element> tag:
 * <element
 * 		name="NCName"
 * 		type="QName"
 * 		minOccurs="1|int"
 * 		maxOccurs="1|int|unbounded"
 * 		form="qualified|unqualified"
 * 		default="string"
 * 		fixed="string"
 * >
 * 		(simpleType|complexType)?, (unique|key|keyref)*
 * <element>
 *
 *
 */
public class ElementParser {
	/**
	 * Fallback type for a member that ends up with neither a type nor a reference.
	 */
	private static final QName ANYTYPE_QNAME = new QName("http://www.w3.org/2001/XMLSchema", "anyType");

	/**
	 * top level flag indicates, that element to parse is top level.
	 */
	public static Member parse(
		Element el,
		SchemaParserImpl parser,
		SchemaParserParams params,
		boolean topLevel)
		throws SchemaException {

		Member ret;

		String localName = ElementHelper.getAttributeNS(el, null, "name");
		String ref = ElementHelper.getAttributeNS(el, null, "ref");

		// Exactly one of name and ref must be present; both or neither throws SchemaException with
		// the element's path.
		if (localName != null) {
			if (ref != null) {
				throw new SchemaException(
					"Expecting one of <name> or <ref> attributes, not both. Context : "
						+ ElementHelper.getFullPath(el));
			}

			String targetNs = null;

			// An explicit form attribute decides qualification. Without one, top-level
			// declarations and schemas with elementFormDefault qualified get the target namespace.
			// Example: a local element with no form under an unqualified default keeps targetNs
			// null, which QName stores as the empty namespace. write later turns that into form
			// unqualified.
			String form = ElementHelper.getAttribute(el, "form");

			if (form == null) {
				if (params.elementFormDefault || topLevel) {
					targetNs = params.targetNamespace;
				}
			} else if ("qualified".equals(form)) {
				targetNs = params.targetNamespace;
			}

			QName name = new QName(targetNs, localName);

			// A top-level element the parser already knows is returned as is, skipping the
			// occurrence, facet, namespace and nillable steps below.
			if (topLevel && parser.isDefinedElement(name)) {
				return parser.getSchemaElement(name, false);
			}

			ret = parseDefinition(name, el, parser, params, topLevel);
		} else if (ref != null) {

			// A reference becomes an unnamed Member pointing at the global element; it has no type
			// of its own, so the anyType fallback at the end does not apply to it.
			ret = new Member();

			ret.setReferencedConstruct(
				parser.getSchemaElement(ElementHelper.getQName(el, ref), false));

		} else {
			throw new SchemaException( "Attribute <name> or <ref> must be present on " + ElementHelper.getFullPath(el));
		}

		// Default occurrence is exactly one; maxOccurs unbounded is stored as -1.
		Helper.setMinMaxOccurs(el, ret, 1, 1);

		// Unless the parser collects all facets, only the array type attributes are kept.
		Helper.fillFacets(el, ret, parser.isParsingFacets());
		// Top-level declarations take namespaces from getAllNamespaces, local ones from
		// getDeclaredNamespaces; both are merged into the mapping already on the member.
		if (topLevel) {
			ret.setPrefixNamespaceMapping(
				ElementHelper.getAllNamespaces(el, ret.getPrefixNamespaceMapping()));
		} else {
			ret.setPrefixNamespaceMapping(
				ElementHelper.getDeclaredNamespaces(el, ret.getPrefixNamespaceMapping()));
		}

		// Only "1" or "true" set nillable; any other value, "false" included, leaves the member
		// unchanged.
		String nillableString = ElementHelper.getAttribute(el, "nillable");
		if (nillableString != null)
			if ("1".equals(nillableString) || "true".equals(nillableString))
				ret.setNillable(true);

		if (ret.getType() == null && ret.getReferencedConstruct() == null) {
			ret.setType(parser.getSchemaType(ANYTYPE_QNAME, false));
		}

		return ret;
	}

	/**
	 * Top-level members are fetched from the parser with the flag true, and local ones are created
	 * here; the type and optional Java name are then filled in.
	 */
	private static Member parseDefinition(
		QName name,
		Element el,
		SchemaParserImpl parser,
		SchemaParserParams params,
		boolean topLevel)
		throws SchemaException {
		Member returnedMember;

		if (topLevel) {
			returnedMember = parser.getSchemaElement(name, true);
		} else {
			returnedMember = new Member(name);
		}

		String type = ElementHelper.getAttributeNS(el, null, "type");

		Element simpleType =
			ElementHelper.getChildElementByTagName(
				el,
				"http://www.w3.org/2001/XMLSchema",
				"simpleType");

		Element complexType =
			ElementHelper.getChildElementByTagName(
				el,
				"http://www.w3.org/2001/XMLSchema",
				"complexType");

		Type typeType;

		// A type attribute combined with an inline simpleType or complexType is rejected before
		// any annotation is read.
		if (type != null) {
			if (simpleType != null || complexType != null) {
				throw new SchemaException(	"Element's type should be defined using attribute <type> or element <simpleType> or <complexType>, not both. Context : "
						+ ElementHelper.getFullPath(el));
			}
		}

		// Java fields and Java types mappings
		Element annotation =
			ElementHelper.getChildElementByTagName(
				el,
				"http://www.w3.org/2001/XMLSchema",
				"annotation");

		if (annotation != null) {
			Element[] appinfos =
				ElementHelper.getChildrenElementsByTagName(
					annotation,
					"http://www.w3.org/2001/XMLSchema",
					"appinfo");

			// Each appinfo may carry one java-field; a second one, or a member that already has a
			// Java name, throws.
			for (int i = 0; i < appinfos.length; i++) {
				Element javaField =
					ElementHelper.getChildElementByTagName(
						appinfos[i],
						"http://ixretia.com/mapping/",
						"java-field");

				 if(javaField!=null) {
					 String javaName = ElementHelper.getAttribute(javaField, "name");

					 if(javaName==null) {
						 throw new SchemaException("Missing attribute <name> in element <java-field>. Context: " +
						 		ElementHelper.getFullPath(javaField));
					 }

					 if(returnedMember.getJavaName()!=null) {
						 throw new SchemaException("Duplicated <java-field name=''> declaration. Context: " +
										 ElementHelper.getFullPath(javaField));
					 }


					 returnedMember.setJavaName(javaName);
				 }

			}

		}


		// The type attribute takes precedence, then an inline simpleType, then an inline
		// complexType. Anonymous types are parsed as non-top-level and get this member as parent.
		if (type != null) {
			typeType =
				parser.getSchemaType(ElementHelper.getQName(el, type), false);
		} else if (simpleType != null) {
			typeType = new Type();
			SimpleTypeParser.parse(typeType, simpleType, parser, params, false);

			typeType.setParent(returnedMember);
		} else if (complexType != null) {
			typeType = new Type();
			ComplexTypeParser.parse(
				typeType,
				complexType,
				parser,
				params,
				false);

			typeType.setParent(returnedMember);
		} else {
			// With no type information at all, the declaration gets the schema's any type.
			typeType = parser.getSchemaType(Constants.ANY_TYPE, false);
		}

		returnedMember.setType(typeType);

		return returnedMember;
	}

	/**
	 * Writes this member to a writer.

	 *
	 * @throws IOException
	 * @throws SchemaException
	 */
	public static void write(TokenWriter writer, Member member, Set importedNamespaces) throws IOException, SchemaException {
		// Treated as a local declaration, so a form facet is added.
		write(writer, member, importedNamespaces, false);
	}

	/**
	 * A top-level declaration (topLevel) is written without form, which XML Schema allows on local
	 * ones only.
	 */
	public static void write(TokenWriter writer, Member member, Set importedNamespaces, boolean topLevel) throws IOException, SchemaException {
    	QName name = member.getName();
    	Type type = member.getType();
    	Member referenced = (Member) member.getReferencedConstruct();

    	// The element's own namespace is recorded even when it is the empty string of an
    	// unqualified local name.
    	if (name!=null) {
    		importedNamespaces.add(name.getNamespaceURI());
    	}

        writer.enter("http://www.w3.org/2001/XMLSchema", "element");


		// This changes the member itself: a local non-ref member gets a form facet. An empty
		// namespace gives "unqualified"; a null name gives "qualified".
		if (referenced==null && !topLevel) {
			if (member.getFacets() == null) {
				member.setFacets(new HashMap(7));
			}

			if (name != null && name.getNamespaceURI().equals("")) {
				member.getFacets().put(new QName(null, "form"), "unqualified");
			} else {
				member.getFacets().put(new QName(null, "form"), "qualified");
			}
    	}

    	// Facets, including the form facet just added, become attributes once the writer knows the
    	// member's prefixes; base, type and ref facets are skipped there and written below
    	// instead.
    	Helper.writeNamespacesAndFacets(writer, member, importedNamespaces);



        	// A reference writes only ref; the referenced name's namespace needs a prefix already
        	// registered on the writer.
        	if (referenced!=null) {
        		Helper.writeQNameAttribute(writer, null, "ref", referenced.getName());
        		importedNamespaces.add(referenced.getName().getNamespaceURI());
        	} else {
        		writer.writeAttribute(null, "name", name.getLocalPart());

        		// A named type becomes a type attribute; an anonymous one is written nested inside
        		// the element by TypeParser.
        		if (type != null) {
        			if (type.getName()!=null) {
        				importedNamespaces.add(type.getName().getNamespaceURI());
        				Helper.writeQNameAttribute(writer, null, "type", type.getName());
        			} else {
        				TypeParser.write(writer, type, importedNamespaces);
        			}
        		}
        	}

        writer.leave(); // element
	}
}
