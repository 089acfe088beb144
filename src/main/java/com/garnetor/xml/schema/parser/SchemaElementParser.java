package com.garnetor.xml.schema.parser;

import com.garnetor.xml.Writer2Element;
import com.garnetor.xml.schema.SchemaParserImpl;
import com.garnetor.xml.schema.parser.schema1999.Schema1999ElementParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Set;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class provides utility functions for XML Schema parsing.
 */
public class SchemaElementParser {

    /**
     * Parses the given XML Schema element.
     * @param schemaElement DOM element to parse (it's <schema> element)
     * @param parser the XML Schema parser that is used to parse the element
     * @param baseURL URL that is used for resolving paths to other XML Schemas
     * @param defaultTargetNamespace default namespace of the XML Schema if it's not
     * defined by the targetNamespace attribute
     *
     * @exception SchemaException thrown if some XML Schema conformance is violated
     */
    public static void parse(Element schemaElement, SchemaParserImpl parser, Endpoint baseURL, String defaultTargetNamespace) throws SchemaException {
        // Delegates with no original schema, so the default parse fills a new schema rather than
        // an existing one.
        parse(schemaElement, parser, baseURL, defaultTargetNamespace, null);
    }

    /**
     * Parses the given XML Schema element.
     * @param schemaElement DOM element to parse (it's <schema> element)
     * @param parser the XML Schema parser that is used to parse the element
     * @param baseURL URL that is used for resolving paths to other XML Schemas
     * @param defaultTargetNamespace default namespace of the XML Schema if it's not
     * defined by the targetNamespace attribute
     * @param originalSchema the original already filled schema to fill (<code>null</code> is on
     * default parse)
     *
     * @exception SchemaException thrown if some XML Schema conformance is violated
     */
    public static void parse(Element schemaElement, SchemaParserImpl parser, Endpoint baseURL, String defaultTargetNamespace, Schema originalSchema) throws SchemaException {
        String schemaNamespace = schemaElement.getNamespaceURI();

        // Only the 1999 namespace goes to the 1999 parser. Every other namespace, including null,
        // is handled as a 2001 schema.
        if ("http://www.w3.org/1999/XMLSchema".equals(schemaNamespace)) {
            Schema1999ElementParser.parse(schemaElement, parser, baseURL, defaultTargetNamespace, originalSchema);
            return;
        }
        Schema2001ElementParser.parse(schemaElement, parser, baseURL, defaultTargetNamespace, originalSchema);
    }

    /**
     * Creates new endpoint from given base endpoint and string that can
     * be either absolute or relative endpoint specification.
     * @param includedLocationString the included string location
     * @param baseLocation the base endpoint the included location to create
     * absolute endpoint from
     * @return the created absolute endpoint
     */
    public static Endpoint getLocation(String includedLocationString, Endpoint baseLocation) throws SchemaException {
        try {
            Endpoint includedSchemaLocation;
            // A location with no slash is taken as a bare file name and appended after the last
            // slash of the base's external form. For example, base "a/b.xsd" and "c.xsd" give
            // "a/c.xsd".
            if (includedLocationString.indexOf('/') < 0) {
                int ls = baseLocation.toExternalForm().lastIndexOf('/');
                if (ls >= 0) {
                    includedSchemaLocation = new Endpoint(baseLocation.toExternalForm().substring(0, ls + 1) + includedLocationString);
                } else {
                    // The base has no slash at all, so resolution is left to the Endpoint
                    // constructor.
                    includedSchemaLocation = new Endpoint(baseLocation, includedLocationString);
                }
            } else {
                // Any location containing a slash, whether relative or absolute, is resolved by
                // the Endpoint constructor against the base.
                includedSchemaLocation = new Endpoint(baseLocation, includedLocationString);
            }

            return includedSchemaLocation;
        } catch (MalformedURLException e) {
            // Callers see only SchemaException. The malformed URL is kept as its cause.
            throw new SchemaException(e);
        }
    }

    /**
     * Method for serializing Schema type into Element in DOM document
     * @param namespaceURI the namespace of the schema to write
     * @param doc the document to write type into
     * @param importedNamespaces the namespaces that might have been imported
     * @param schema the schema that is being serialized
     * @return the element that represents serialized type
     * @exception SchemaException thrown if some XML Schema conformance is violated
     */
    public static Element write(String namespaceURI, Document doc, Set importedNamespaces, Schema schema) throws SchemaException {
        try {
            Writer2Element writer = new Writer2Element(doc);

            writer.enter("http://www.w3.org/2001/XMLSchema", "schema");

            // Prefixes sns0, sns1 and so on follow the schema's namespace iteration order. The
            // 1999 namespace gets no prefix and does not advance the counter.
            int nsId = 0;
            for (Iterator it = schema.getNamespaces().iterator(); it.hasNext();) {
                String nsURI = (String) it.next();
                if (!"http://www.w3.org/1999/XMLSchema".equals(nsURI)) {
                    writer.setPrefixForNamespace("sns" + (nsId++), nsURI);
                }
            }

            // The xsd and map prefixes are bound after the loop.
            writer.setPrefixForNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
            writer.setPrefixForNamespace("map", "http://ixretia.com/mapping/");

            // targetNamespace is written unqualified. It comes before any child content is
            // entered.
            writer.writeAttribute(null, "targetNamespace", namespaceURI);

            // types written
            for (Iterator it = schema.getTypes(namespaceURI); it.hasNext();) {

                Type tp = (Type) it.next();
                TypeParser.write(writer, tp, importedNamespaces);
            }

            // groups written
            for (Iterator it = schema.getGroups(namespaceURI); it.hasNext();) {

                Type tp = (Type) it.next();
                GroupParser.write(writer, tp, importedNamespaces);
            }

            // elements written
            for (Iterator it = schema.getElements(namespaceURI); it.hasNext();) {

                Member tp = (Member) it.next();
                ElementParser.write(writer, tp, importedNamespaces, true);
            }

            // attributes written
            for (Iterator it = schema.getAttributes(namespaceURI); it.hasNext();) {

                Attribute tp = (Attribute) it.next();
                AttributeParser.write(writer, tp, importedNamespaces);
            }

            // attribute groups written
            for (Iterator it = schema.getAttributeGroups(namespaceURI); it.hasNext();) {

                AttributeGroup tp = (AttributeGroup) it.next();
                AttributeGroupParser.write(writer, tp, importedNamespaces);
            }


            writer.leave();

            writer.flush();

            // The writer is flushed first, so the root list is complete. The schema element
            // entered above is the only root, hence index 0.
            Element top = (Element) writer.getRootElements().get(0);

            // importedNamespaces is filled by the write calls above, so this loop must run after
            // them. Null, empty and target namespaces get no import.
            Iterator i = importedNamespaces.iterator();
            while (i.hasNext()) {
                String nsURI = (String) i.next();

                if (nsURI != null && !"".equals(nsURI) && !nsURI.equals(namespaceURI)) {
                    Element el = doc.createElement("xsd:import");
                    el.setAttribute("namespace", nsURI);
                    // Each import is inserted before the current first child, so imports precede
                    // all types and end up in reverse iteration order.
                    top.insertBefore(el, top.getFirstChild());
                }
            }

            return top;
        } catch (IOException e) {
            // I/O failures from the writer are reported as SchemaException.
            throw new SchemaException(e);
        }
    }

}
