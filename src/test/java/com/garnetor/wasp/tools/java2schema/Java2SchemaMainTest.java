/*
 * Runs java2schema's Main in-process on beans of the shop package and of the default package,
 * writing Schema_definition.wsdl into a fresh folder. Each test then parses that file
 * namespace-aware and finds schema definitions with byName. The runs differ in their options:
 * package-to-namespace mapping, reuse of a referenced WSDL's types, and encoded single-dimension
 * arrays with an added type. A last test starts both java2wsdl and java2schema in child JVMs to
 * read their message and exit status.
 */
package com.garnetor.wasp.tools.java2schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * java2schema from its command line, and both tools' answer to a class that doesn't exist.
 */
public class Java2SchemaMainTest {

    /**
     * XML Schema namespace, used for every element lookup in the generated file.
     */
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void waspHome() throws Exception {
        System.setProperty("wasp.location", Files.createTempDirectory("wasphome").toString());
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // getElementsByTagNameNS matches by namespace and local name, which the parser sets only
        // when namespace-aware.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    /**
     * Scans the whole document in order and returns the first element of that tag whose name
     * attribute matches, or null; a type that must not be generated is asserted as null.
     */
    private static Element byName(Document doc, String tag, String name) {
        NodeList list = doc.getElementsByTagNameNS(XSD, tag);
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            if (name.equals(e.getAttribute("name")))
                return e;
        }
        return null;
    }

    /** The README's command on a bean: its complex type with sorted, typed elements; "=ns" maps the default package. */
    @Test
    public void beanBecomesComplexType() throws Exception {
        File out = tmp.newFolder();
        // "=urn:plain" has an empty package name, which maps classes of the default package such
        // as Point.
        Main.main(new String[] {"-d", out.getPath(), "-p", "com.garnetor.wasp.tools.java2wsdl.shop=urn:shop", "-p", "=urn:plain",
                                "com.garnetor.wasp.tools.java2wsdl.shop.Item", "Point"});
        Document doc = parse(new File(out, "Schema_definition.wsdl"));
        Element item = byName(doc, "complexType", "Item");
        // The schema holding Item is its parent, and its targetNamespace shows the mapping was
        // applied.
        Element schema = (Element) item.getParentNode();
        assertEquals("urn:shop", schema.getAttribute("targetNamespace"));
        NodeList elements = item.getElementsByTagNameNS(XSD, "element");
        List fields = new ArrayList();
        for (int i = 0; i < elements.getLength(); i++) {
            Element e = (Element) elements.item(i);
            String type = e.getAttribute("type");
            // Keeps only the type's local part, so a value like "xsd:string" becomes "string";
            // with no colon, indexOf gives -1 and the whole value stays.
            fields.add(e.getAttribute("name") + " " + type.substring(type.indexOf(':') + 1) + " " + e.getAttribute("nillable"));
        }
        // price has no nillable attribute, which getAttribute returns as an empty string, hence
        // the trailing space; the elements come in name order.
        assertEquals(List.of("name string true", "price int ", "tags ArrayOfstring true"), fields);
        Element array = byName(doc, "complexType", "ArrayOfstring");
        Element member = (Element) array.getElementsByTagNameNS(XSD, "element").item(0);
        assertEquals("unbounded", member.getAttribute("maxOccurs"));
        assertEquals("urn:plain", ((Element) byName(doc, "complexType", "Point").getParentNode()).getAttribute("targetNamespace"));
    }

    /** java2schema's own output given back with --reference: its types (known by their java-type) are used, not generated again. */
    @Test
    public void referencedSchemaTypeIsReused() throws Exception {
        File first = tmp.newFolder();
        String item = "com.garnetor.wasp.tools.java2wsdl.shop.Item";
        Main.main(new String[] {"-d", first.getPath(), "-p", "com.garnetor.wasp.tools.java2wsdl.shop=urn:shop", item});
        File out = tmp.newFolder();
        // The second run has no -p option, so urn:shop can come only from the referenced file.
        Main.main(new String[] {"-d", out.getPath(), "--reference", new File(first, "Schema_definition.wsdl").getPath(), item});
        Document doc = parse(new File(out, "Schema_definition.wsdl"));
        // Item is taken from the referenced schema, so no complexType of that name is written
        // again.
        assertEquals(null, byName(doc, "complexType", "Item"));
        Element imp = (Element) doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "import").item(0);
        assertEquals("urn:shop", imp.getAttribute("namespace"));
    }

    /** A --reference WSDL without a types section adds no import and the run goes on. */
    @Test
    public void referencedWSDLWithoutTypes() throws Exception {
        File wsdl = tmp.newFile("notypes.wsdl");
        Files.writeString(wsdl.toPath(), "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' targetNamespace='urn:none'/>");
        File out = tmp.newFolder();
        Main.main(new String[] {"-d", out.getPath(), "--reference", wsdl.getPath(), "com.garnetor.wasp.tools.java2wsdl.shop.Item"});
        Document doc = parse(new File(out, "Schema_definition.wsdl"));
        // The run still writes Item's own type.
        assertTrue(byName(doc, "complexType", "Item") != null);
        assertEquals(0, doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "import").getLength());
    }

    /** Encoded single-dimension arrays: int[][] is an array of ArrayOfint. */
    @Test
    public void encodedSingledimArrayOfArrays() throws Exception {
        File out = tmp.newFolder();
        // int[][] is added although Item uses no such type.
        Main.main(new String[] {"-d", out.getPath(), "--ses", "encoded", "--singledim-arrays", "--add-type", "int[][]",
                                "com.garnetor.wasp.tools.java2wsdl.shop.Item"});
        Document doc = parse(new File(out, "Schema_definition.wsdl"));
        Element outer = byName(doc, "complexType", "ArrayOfArrayOfint");
        assertTrue(outer != null);
        Element member = (Element) outer.getElementsByTagNameNS(XSD, "element").item(0);
        // Only the local part is checked, since the prefix is the generator's choice.
        assertTrue(member.getAttribute("type"), member.getAttribute("type").endsWith(":ArrayOfint"));
    }

    /** An unknown class name ends java2wsdl and java2schema with an error message and a non-zero exit. */
    @Test
    public void unknownClassFails() throws Exception {
        String[] mains = {"com.garnetor.wasp.tools.java2wsdl.Main", Main.class.getName()};
        for (int i = 0; i < mains.length; i++) {
            // Each main runs in its own JVM with output merged, so its exit status and error text
            // can be read.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Dwasp.location=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"),
                    mains[i], "-d", tmp.getRoot().getPath(), "no.such.Clazz").redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes());
            assertNotEquals(output, 0, p.waitFor());
            assertTrue(output, output.contains("ERROR: Loading class 'no.such.Clazz'"));
        }
    }
}
