/*
 * Reads an XML Schema group into a Type of kind GROUP and writes such a Type back out. A group
 * with ref only points at the named group obtained from the parser. Otherwise the content-model
 * children are parsed into the same Type, followed by occurrence bounds, facets and declared
 * namespaces. write mirrors this: it emits either a ref attribute or the name, subconstructs and
 * attributes, and collects referenced namespaces in importedNamespaces.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 *
 * Parser of <group> tag:
 * <group
 * 			ref							spaced-dec    ? 	Reference to a named model group.
 * 			name						spaced-dec    ? 	Denotes model group name for named model groups.
 * 			<annotation />?
 * 			(
 *  				<all /> |

 *				<choice /> |
 *				<sequence />
 * 			)?
 * <group /group>
 *
 */
public class GroupParser {

	public static void parse(
		Type parseInto,
		Element el,
		SchemaParserImpl parser,
		SchemaParserParams params)
		throws SchemaException {

		 // Set before either branch, so a reference group is also of kind GROUP.
		 parseInto.setKind(Type.GROUP);

		String ref = ElementHelper.getAttributeNS(el, null, "ref");



		// A reference group gets no occurrence bounds, facets or namespace mapping here.
		if(ref!=null) {
			QName refName = ElementHelper.getQName(el, ref);
			Type refType = parser.getSchemaGroup(refName, false);

			parseInto.setReferencedConstruct(refType);
		} else {

			Element all =
				ElementHelper.getChildElementByTagName(
					el,
					"http://www.w3.org/2001/XMLSchema",
					"all");

			Element choice =
				ElementHelper.getChildElementByTagName(
					el,
					"http://www.w3.org/2001/XMLSchema",
					"choice");

			Element sequence =
				ElementHelper.getChildElementByTagName(
					el,
					"http://www.w3.org/2001/XMLSchema",
					"sequence");

			// all, choice and sequence are each looked up once and parsed in that order into the
			// same Type, so every one that is present contributes.
			if (all!=null) {
				AllParser.parse(parseInto, all, parser, params);
			}
			if (choice!=null) {
				ChoiceParser.parse(parseInto, choice, parser, params);
			}
			if (sequence!=null) {
				SequenceParser.parse(parseInto, sequence, parser, params);
			}

			// Occurrence defaults to exactly one.
			Helper.setMinMaxOccurs(el, parseInto, 1,1);

			Helper.fillFacets(el, parseInto, parser.isParsingFacets());

			parseInto.setPrefixNamespaceMapping( ElementHelper.getDeclaredNamespaces(el,
			 		parseInto.getPrefixNamespaceMapping()));

		}
	}


    /**
     * Writes this group to a writer.

     *
     * @param writer
     * @throws IOException
     * @throws SchemaException
     */
	public static void write(TokenWriter writer, Type type, Set importedNamespaces) throws IOException, SchemaException {
    	QName name = type.getName();
    	Type referenced = (Type) type.getReferencedConstruct();

        writer.enter("http://www.w3.org/2001/XMLSchema", "group");


      	Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);

        	// The ref branch closes the group element itself, because the else branch closes it
        	// only after writing content.
        	if (referenced!=null) {
        		Helper.writeQNameAttribute(writer, null, "ref", referenced.getName());
        		importedNamespaces.add(referenced.getName().getNamespaceURI());
        		writer.leave(); // group
        	} else {
        		if (name!=null) {
        			writer.writeAttribute(null, "name", name.getLocalPart());
        		}


			// only sequence groups get a wrapping element
			switch (type.getKind()) {
				// A SEQUENCE kind gets an xs:sequence wrapper around the subconstructs; other
				// kinds write them directly under group.
				case Type.SEQUENCE:
					writer.enter("http://www.w3.org/2001/XMLSchema", "sequence");
				break;
				default:
				break;
			}

        	// Helper.writeConstruct dispatches each subconstruct to the group, type or element
        	// writer.
        	SchemaConstruct[] subconstructs = type.getSubconstructs();

        	if (subconstructs!=null) {
        		for (int i = 0; i < subconstructs.length; i++) {
        			Helper.writeConstruct(writer, subconstructs[i], importedNamespaces);
        		}
        	}

        	switch (type.getKind()) {
        		case Type.SEQUENCE:
        			writer.leave(); // sequence
        		break;
        		default:
        		break;
        	}

           	// Attributes and attribute groups follow the particles, still inside the group
           	// element.
           	AttributeParser.write(writer, type.getAttributes(), importedNamespaces);
           	AttributeGroupParser.write(writer, type.getAttributeGroups(), importedNamespaces);
       		writer.leave(); // group
        	}
	}
}
