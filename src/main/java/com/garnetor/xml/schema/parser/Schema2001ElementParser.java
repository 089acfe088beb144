/*
 * Parses one XML Schema 2001 schema element into the shared SchemaParserImpl. parse puts the
 * target namespace and the form defaults into a SchemaParserParams and hands each kind of
 * top-level declaration to its top-level parser in a fixed order. It then queues includes and
 * imports on the parser by location and gathers namespace declarations from the schema element and
 * its ancestors. When the target namespace is the XML Schema namespace itself, addDefaultTypes
 * first makes sure anySimpleType exists as a simple type.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Schema2001ElementParser {

	public static void parse(
			Element schemaElement,
			SchemaParserImpl parser,
			Endpoint baseLocation,
			String defaultTargetNamespace)
			throws SchemaException {

		// Without a Schema, addDefaultTypes cannot check for an existing anySimpleType and always
		// asks the parser.
		parse(schemaElement, parser, baseLocation, defaultTargetNamespace, null);
	}

	public static void parse(
		Element schemaElement,
		SchemaParserImpl parser,
		Endpoint baseLocation,
		String defaultTargetNamespace,
		Schema schema)
		throws SchemaException {

		// One params object is shared by every top-level parser of this schema element.
		SchemaParserParams params = new SchemaParserParams();

		params.targetNamespace =
			ElementHelper.getTargetNamespace(
				schemaElement,
				defaultTargetNamespace);

		if ("http://www.w3.org/2001/XMLSchema".equals(params.targetNamespace)) {
			addDefaultTypes(parser, schema);
		}
		// Each default is true only for the exact value qualified; an absent or unqualified
		// attribute gives false.
		params.elementFormDefault =
			"qualified".equals(
				ElementHelper.getAttribute(schemaElement, "elementFormDefault"));
		params.attributeFormDefault =
			"qualified".equals(
				ElementHelper.getAttribute(
					schemaElement,
					"attributeFormDefault"));

		Element[] simpleTypes =
			ElementHelper.getChildrenElementsByTagName(
				schemaElement,
				"http://www.w3.org/2001/XMLSchema",
				"simpleType");

		Element[] complexTypes =
			ElementHelper.getChildrenElementsByTagName(
				schemaElement,
				"http://www.w3.org/2001/XMLSchema",
				"complexType");

		Element[] elements =
			ElementHelper.getChildrenElementsByTagName(
				schemaElement,
				"http://www.w3.org/2001/XMLSchema",
				"element");

		Element[] groups =
			ElementHelper.getChildrenElementsByTagName(
				schemaElement,
				"http://www.w3.org/2001/XMLSchema",
				"group");

		Element[] attributes =
			ElementHelper.getChildrenElementsByTagName(
				schemaElement,
				"http://www.w3.org/2001/XMLSchema",
				"attribute");

		Element[] attributeGroups =
			ElementHelper.getChildrenElementsByTagName(
				schemaElement,
				"http://www.w3.org/2001/XMLSchema",
				"attributeGroup");

		Element[] includes =
			ElementHelper.getChildrenElementsByTagName(
				schemaElement,
				"http://www.w3.org/2001/XMLSchema",
				"include");

		Element[] imports =
			ElementHelper.getChildrenElementsByTagName(
				schemaElement,
				"http://www.w3.org/2001/XMLSchema",
				"import");


        Type parent = new Type(null);

		// Declarations are parsed kind by kind, simple types first and attribute groups last, and
		// each is collected under an unnamed Type built for this schema element.
		for (int i = 0; i < simpleTypes.length; i++) {
            parent.addSubconstruct(TopLevelSimpleTypeParser.parse(
					simpleTypes[i],
					parser,
					params));
		}

		for (int i = 0; i < complexTypes.length; i++) {
            parent.addSubconstruct(TopLevelComplexTypeParser.parse(
					complexTypes[i],
					parser,
					params));
		}

		for (int i = 0; i < elements.length; i++) {
            parent.addSubconstruct(TopLevelElementParser.parse(
					elements[i],
					parser,
					params));
		}

		for (int i = 0; i < groups.length; i++) {
            parent.addSubconstruct(TopLevelGroupParser.parse(groups[i], parser, params));
		}

		for (int i = 0; i < attributes.length; i++) {
            parent.addSubconstruct(TopLevelAttributeParser.parse(attributes[i], parser, params));
		}

		for (int i = 0; i < attributeGroups.length; i++) {
            parent.addSubconstruct(TopLevelAttributeGroupParser.parse(
					attributeGroups[i],
					parser,
					params));
		}

		// Includes and imports reach the parser only after all local declarations have been
		// parsed.
		processIncludes(includes, parser, baseLocation, params);

		processImports(imports, parser, baseLocation, params);



		// Walks from the schema element up through its ancestors, merging each element's declared
		// namespaces into the parent's mapping, starting with the schema element itself.
		Node node = schemaElement;

		while (node!=null) {
			if (node instanceof Element) {
				parent.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces((Element) node,parent.getPrefixNamespaceMapping()));
			}
			node = node.getParentNode();
		}

	}

	private static void processIncludes(
			Element[] includes,
			SchemaParserImpl parser,
			Endpoint baseLocation,
			SchemaParserParams params)
			throws SchemaException {
		for(int i=0; i<includes.length; i++) {

			String includedLocationString = ElementHelper.getAttribute(includes[i], "schemaLocation");


			if(includedLocationString!=null) {
				// The location string is turned into an Endpoint together with baseLocation; an
				// include without schemaLocation is ignored.
				Endpoint includedSchemaLocation = SchemaElementParser.getLocation(includedLocationString, baseLocation);
				// Includes are registered with a null expected namespace.
				parser.addImport(includedSchemaLocation, null);
			}
		}

	}

	private static void processImports(
			Element[] imports,
			SchemaParserImpl parser,
			Endpoint baseLocation,
			SchemaParserParams params)
			throws SchemaException {
		for(int i=0; i<imports.length; i++) {

			String includedLocationString = ElementHelper.getAttribute(imports[i], "schemaLocation");
			String expectedNamespace = ElementHelper.getAttribute(imports[i], "namespace");
			Endpoint includedSchemaLocation = null;


			// An import without schemaLocation is ignored even when it names a namespace; the
			// namespace passed along may be null.
			if(includedLocationString!=null) {
				includedSchemaLocation = SchemaElementParser.getLocation(includedLocationString, baseLocation);
				parser.addImport(includedSchemaLocation, expectedNamespace);
			}

		}
	}

	/**
	 * Predefined schema types
	 * @param parser
	 */
	private static void addDefaultTypes(SchemaParserImpl parser, Schema schema) throws SchemaException {
		// anySimpleType is fetched from the parser with the flag true only when the given Schema
		// is null or lacks it.
		if(schema == null || schema.getSchemaType(Constants.ANY_SIMPLE_TYPE)==null) {
			Type anySimpleType = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, true);

			// Only an UNSET kind becomes SIMPLE; a kind set earlier is left alone.
			if(anySimpleType.getKind() == Type.UNSET) {
				anySimpleType.setKind(Type.SIMPLE);
			}
		}
	}

}
