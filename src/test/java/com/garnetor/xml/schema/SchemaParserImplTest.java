/*
 * Tests schema parsing with parsers from the runtime's SchemaFactory: parsing person.xsd by
 * location, resolving types across its import and include, and writing each target namespace back
 * as an element that is parsed again with the same results. Small inline schemas, given as DOM
 * elements, cover lists, attribute groups, group refs, a rebound prefix, an undefined type, two
 * content models and the 1999 namespace. Helpers turn XML text into a namespace-aware element and
 * elements back into text, because write-back is checked by reparsing the text. wasp.location is
 * set to a fresh temporary directory before the tests, so Context lookups have a location.
 */
package com.garnetor.xml.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.SimpleTypeListExtension;
import org.garnetor.xml.schema.Type;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

/**
 * Schemas parsed through the SchemaFactory of the runtime, resolved and written back.
 */
public class SchemaParserImplTest {

    /**
     * Target namespace of the types in person.xsd.
     */
    private static final String P = "urn:person";

    @BeforeClass
    public static void waspHome() throws Exception {
        // A new temporary directory on each run, set before the first Context lookup in this
        // class.
        System.setProperty("wasp.location", Files.createTempDirectory("wasphome").toString());
    }

    private static String resource(String name) {
        // The URL of a test resource as a string, used both for parseLocation and as the base
        // Endpoint given with inline schemas.
        return SchemaParserImplTest.class.getResource(name).toExternalForm();
    }

    /** A parser from the runtime's factory; its schema locations come from the serialization repository. */
    private static SchemaParser newParser() {
        // Each call gives a new parser, so the types parsed by one test or step do not show up in
        // another's getSchema.
        return ((SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory")).newSchemaParser();
    }

    private static Element element(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because the parser resolves names such as tns:Person by
        // namespace URI, which a non-aware DOM does not record.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    private static String text(Element e) throws Exception {
        StringWriter w = new StringWriter();
        // A transformer with no stylesheet copies the element unchanged into text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }

    private static List names(Member[] members) {
        List ret = new ArrayList();
        for (int i = 0; i < members.length; i++)
            ret.add(members[i].getName().getLocalPart());
        return ret;
    }

    private static void assertPersonTypes(Schema schema) throws SchemaException {
        TreeSet types = new TreeSet();
        for (Iterator i = schema.getTypes(P); i.hasNext(); )
            types.add(((Type) i.next()).getName().getLocalPart());
        // The TreeSet sorts the local names, so the order in which getTypes returns them does not
        // matter; P must hold exactly these five.
        assertEquals("[Base, Color, Person, PersonArray, Shade]", types.toString());

        Type person = schema.getSchemaType(new QName(P, "Person"));
        assertEquals(new QName(P, "Base"), person.getBaseType().getName());
        assertTrue(person.isInheritedByExtension());
        // the base's particles come first, then the extension's
        assertEquals("[id, name, address, color]", names(person.getMembers()).toString());
        // Index 2 is address in the member list just checked.
        Type address = person.getMembers()[2].getType();
        assertEquals(new QName("urn:address", "Address"), address.getName());
        // the members of a nested choice are listed with the others
        assertEquals("[street, zip, postcode]", names(address.getMembers()).toString());
        // Person's first attribute must be version.
        assertEquals("version", person.getAttributes()[0].getName().getLocalPart());

        // Color comes from an included file; Shade restricts it and so inherits its values
        String[] enums = {"Color", "Shade"};
        for (int i = 0; i < enums.length; i++) {
            Type t = schema.getSchemaType(new QName(P, enums[i]));
            assertEquals(20, t.getKind());
            // Color and Shade must both give red and green in this order; Shade, as a restriction
            // of Color, gets them from its base.
            assertEquals("[red, green]", ((SimpleTypeEnumExtension) t.getExtension("SimpleTypeEnumExtension")).getXMLValues().toString());
        }

        Type array = schema.getSchemaType(new QName(P, "PersonArray"));
        assertTrue(XMLSchemaUtil.isArray(array));
        // The array's member type must resolve to Person in the same namespace.
        assertEquals(new QName(P, "Person"), XMLSchemaUtil.getArrayMemberType(schema, array).getName());
    }

    /** A schema importing a second file is parsed, resolved and written back as xsd:schema with the same types. */
    @Test
    public void parseResolveAndWriteBack() throws Exception {
        SchemaParser parser = newParser();
        // Parsing from a location lets the parser follow person.xsd's import of urn:address and
        // its include of the file defining Color.
        parser.parseLocation(resource("person.xsd"));
        // Types are resolved in getSchema; undefinedTypeFails shows that a missing type fails
        // there, not during parse.
        Schema schema = parser.getSchema();
        assertPersonTypes(schema);

        // the elements are written as text and read again, as wsdlc's mapping files are
        Map written = schema.getAllSchemasAsElements();
        SchemaParser again = newParser();
        // Each written element is parsed with the Endpoint of the file it came from as its base
        // location.
        again.parse(element(text((Element) written.get(P))), new Endpoint(resource("person.xsd")));
        again.parse(element(text((Element) written.get("urn:address"))), new Endpoint(resource("address.xsd")));
        // The same assertions as for the parsed files must hold for the reparsed text.
        assertPersonTypes(again.getSchema());
    }

    /**
     * A list, an extension of a type with attributes, a top-level element and an attributeGroup ref,
     * written back, are valid XML Schema and read as before.
     */
    @Test
    public void writtenBackSchemaIsValid() throws Exception {
        SchemaParser parser = newParser();
        // The schema names person.xsd's URL only as its base; it has no import or include.
        parser.parse(element("<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:x' targetNamespace='urn:x'>"
                             + "<xsd:simpleType name='IntList'><xsd:list itemType='xsd:int'/></xsd:simpleType>"
                             + "<xsd:attributeGroup name='G'><xsd:attribute name='g' type='xsd:string'/></xsd:attributeGroup>"
                             + "<xsd:complexType name='Base'><xsd:sequence><xsd:element name='a' type='tns:IntList'/></xsd:sequence>"
                             + "<xsd:attribute name='b' type='xsd:string'/></xsd:complexType>"
                             + "<xsd:complexType name='Item'><xsd:complexContent><xsd:extension base='tns:Base'>"
                             + "<xsd:sequence><xsd:element name='c' type='xsd:string'/></xsd:sequence><xsd:attribute name='d' type='xsd:int'/>"
                             + "<xsd:attributeGroup ref='tns:G'/></xsd:extension></xsd:complexContent></xsd:complexType>"
                             + "<xsd:element name='item' type='tns:Item'/></xsd:schema>"), new Endpoint(resource("person.xsd")));
        String written = text((Element) parser.getSchema().getAllSchemasAsElements().get("urn:x"));
        // The JAXP schema factory compiles the written text and throws if it is not valid XML
        // Schema, which fails the test.
        javax.xml.validation.SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(written)));

        SchemaParser again = newParser();
        again.parse(element(written), new Endpoint(resource("person.xsd")));
        Type list = again.getSchema().getSchemaType(new QName("urn:x", "IntList"));
        // The written text is the assertion message, so a failure shows what was written.
        assertEquals(written, new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "int"),
                     ((SimpleTypeListExtension) list.getExtension("SimpleTypeListExtension")).getItemType().getName());
        Type item = again.getSchema().getSchemaType(new QName("urn:x", "Item"));
        // The attribute group must come back as a reference to G, not flattened into Item.
        assertEquals(new QName("urn:x", "G"), item.getAttributeGroups()[0].getReferencedConstruct().getName());
        // Attribute g is found on Item through the group, under an unqualified name.
        assertEquals("g", XMLSchemaUtil.getAttribute(item, new QName("", "g")).getName().getLocalPart());
    }

    @Test
    public void undefinedTypeFails() throws Exception {
        SchemaParser parser = newParser();
        // Parsing succeeds even though tns:Missing is undefined; only getSchema resolves the
        // reference.
        parser.parse(element("<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:x' targetNamespace='urn:x'>"
                             + "<xsd:element name='e' type='tns:Missing'/></xsd:schema>"), new Endpoint(resource("person.xsd")));
        try {
            parser.getSchema();
            fail();
        } catch (SchemaException e) {
            // The message must name the missing type.
            assertTrue(e.getMessage(), e.getMessage().indexOf("Missing") >= 0);
        }
    }

    /** A group ref written back is closed, so the types after it stay at the top of the schema. */
    @Test
    public void groupRefWrittenBackIsClosed() throws Exception {
        SchemaParser parser = newParser();
        // T refers to group G, and U follows T at the top level.
        parser.parse(element("<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:x' targetNamespace='urn:x'>"
                             + "<xsd:group name='G'><xsd:sequence><xsd:element name='a' type='xsd:string'/></xsd:sequence></xsd:group>"
                             + "<xsd:complexType name='T'><xsd:sequence><xsd:group ref='tns:G'/></xsd:sequence></xsd:complexType>"
                             + "<xsd:complexType name='U'><xsd:sequence><xsd:element name='b' type='xsd:int'/></xsd:sequence></xsd:complexType>"
                             + "</xsd:schema>"), new Endpoint(resource("person.xsd")));
        String written = text((Element) parser.getSchema().getAllSchemasAsElements().get("urn:x"));
        SchemaParser again = newParser();
        again.parse(element(written), new Endpoint(resource("person.xsd")));
        // U must still have its single member b after reparsing, which holds only if the written
        // group ref is closed and U is not nested inside T.
        assertEquals(written, 1, again.getSchema().getSchemaType(new QName("urn:x", "U")).getMembers().length);
    }

    /** A prefix that the schema binds to another namespace than the writer does is not used for the writer's namespace. */
    @Test
    public void reboundPrefixWrittenBackKeepsNamespaces() throws Exception {
        SchemaParser parser = newParser();
        // sns0 is bound to urn:y in the source, while the schema's own types are in urn:x.
        parser.parse(element("<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:x' xmlns:sns0='urn:y' targetNamespace='urn:x'>"
                             + "<xsd:complexType name='T'><xsd:sequence><xsd:element name='a' type='tns:U'/></xsd:sequence></xsd:complexType>"
                             + "<xsd:simpleType name='U'><xsd:restriction base='xsd:string'/></xsd:simpleType></xsd:schema>"),
                     new Endpoint(resource("person.xsd")));
        String written = text((Element) parser.getSchema().getAllSchemasAsElements().get("urn:x"));
        SchemaParser again = newParser();
        again.parse(element(written), new Endpoint(resource("person.xsd")));
        // Member a must still point to U in urn:x after reparsing, so the writer may not use sns0
        // for urn:x in the text.
        assertEquals(written, new QName("urn:x", "U"),
                     again.getSchema().getSchemaType(new QName("urn:x", "T")).getMembers()[0].getType().getName());
    }

    /** A complex type holds one content model at most. */
    @Test(expected = SchemaException.class)
    public void twoContentModelsFail() throws Exception {
        // A sequence and a choice side by side in one complex type; parse itself must throw,
        // without getSchema.
        newParser().parse(element("<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:x'>"
                                  + "<xsd:complexType name='T'><xsd:sequence/><xsd:choice/></xsd:complexType></xsd:schema>"),
                          new Endpoint(resource("person.xsd")));
    }

    /** A schema of the 1999 namespace is read as XML Schema, its built-in types included. */
    @Test
    public void schema1999() throws Exception {
        SchemaParser parser = newParser();
        // The s prefix is bound to the 1999 XML Schema namespace.
        parser.parse(element("<s:schema xmlns:s='http://www.w3.org/1999/XMLSchema' targetNamespace='urn:x'>"
                             + "<s:complexType name='T'><s:sequence><s:element name='a' type='s:string'/></s:sequence></s:complexType></s:schema>"),
                     new Endpoint(resource("person.xsd")));
        Type t = parser.getSchema().getSchemaType(new QName("urn:x", "T"));
        // s:string must resolve to the 2001 string type, so the 1999 built-ins map onto the
        // current ones.
        assertEquals(new QName("http://www.w3.org/2001/XMLSchema", "string"), t.getMembers()[0].getType().getName());
    }

    /** Locations are compared after "." and ".." are taken out, so a schema is loaded once. */
    @Test
    public void normalizeEndpoint() throws Exception {
        // Made directly rather than through the factory, to reach normalizeEndpoint.
        SchemaParserImpl parser = new SchemaParserImpl();
        // Trace: "/a/b/./c/../d.xsd" drops "." to "/a/b/c/../d.xsd", then ".." removes c, giving
        // "/a/b/d.xsd".
        assertEquals("/a/b/d.xsd", parser.normalizeEndpoint(new Endpoint("file:/a/b/./c/../d.xsd")).getPath());
        try {
            // ".." at the root has nothing to remove, so MalformedURLException is thrown; the
            // empty catch is the expected path.
            parser.normalizeEndpoint(new Endpoint("file:/../d.xsd"));
            fail();
        } catch (MalformedURLException e) {
        }
    }
}
