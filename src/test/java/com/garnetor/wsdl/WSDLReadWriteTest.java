/*
 * Tests the project's WSDL reader and writer. A document is read by URL through the runtime's WSDL
 * repository, once from a file and once from a local HTTP server, and the two readings, plus a
 * write-and-reread of the file reading, must give the same summary. summary flattens messages,
 * port types, bindings and ports into one sorted string, so that two Definitions can be compared
 * as text. The other tests read small inline documents or files written to the class-level
 * temporary folder, which also becomes wasp.location before any test runs. They cover import
 * cycles, a binding that precedes its port type, HTTP binding round trips, a Definition built in
 * code, and documents the reader must refuse with INVALID_WSDL.
 */
package com.garnetor.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.wsdl.extensions.soap.SOAPBinding;
import com.garnetor.wsdl.extensions.soap12.SOAP12Header;
import com.garnetor.wsdl.factory.WSDLFactoryImpl;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.wsdl.xml.WSDLReaderImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reading WSDL by URL through the runtime's WSDL repository, writing it back, and the reader's
 * refusals.
 */
public class WSDLReadWriteTest {

    /**
     * Target namespace of every inline document, and the namespace under which quote.wsdl's names
     * are looked up.
     */
    private static final String TNS = "urn:test:quote";

    /**
     * Opening tag shared by the inline documents: it makes WSDL the default namespace and binds
     * tns to TNS and http to the HTTP binding namespace, so callers only append the content and
     * the closing tag.
     */
    private static final String HEAD = "<definitions targetNamespace='" + TNS + "' xmlns='http://schemas.xmlsoap.org/wsdl/'"
        + " xmlns:tns='" + TNS + "' xmlns:http='http://schemas.xmlsoap.org/wsdl/http/'>";

    @ClassRule
    public static TemporaryFolder waspHome = new TemporaryFolder();

    @BeforeClass
    public static void setWaspLocation() {
        // Set before any test calls Context, so that every runtime lookup in this class already
        // sees the temporary location.
        System.setProperty("wasp.location", waspHome.getRoot().getPath());
    }

    @Test
    public void readsFromFileAndHttpUrlAndWritesBack() throws Exception {
        // The repository is fetched from the runtime's Context by name, so this path exercises the
        // repository's URL handling rather than WSDLReaderImpl directly, as the other tests do.
        WSDLRepository repository = (WSDLRepository) Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository");
        String fileUrl = getClass().getResource("quote.wsdl").toExternalForm();
        Definition fromFile = repository.getDefinition(fileUrl);
        checkQuote(fromFile);

        // The folder holding quote.wsdl, so that the HTTP server can also serve the faults.wsdl
        // that it imports by a relative location.
        File dir = new File(getClass().getResource("quote.wsdl").toURI()).getParentFile();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved directly under dir, so /quote.wsdl and any relative
            // import of it map to files next to the resource.
            byte[] body = Files.readAllBytes(new File(dir, exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URL is built from the port that was actually bound.
        String httpUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/quote.wsdl";
        Definition fromHttp;
        try {
            fromHttp = repository.getDefinition(httpUrl);
        } finally {
            // Stopped in finally so that a failing read does not leave the server running.
            // checkQuote runs after the stop, so everything it touches, the imported fault message
            // included, must already have been loaded by getDefinition.
            server.stop(0);
        }
        checkQuote(fromHttp);
        // Equal summaries show that both URLs give the same model, which is more than each passing
        // checkQuote.
        assertEquals(summary(fromFile), summary(fromHttp));

        WSDLFactory factory = WSDLFactory.newInstance();
        // newInstance with no class name must pick the project's factory, so the writer used below
        // is the project's own.
        assertTrue(factory instanceof WSDLFactoryImpl);
        StringWriter written = new StringWriter();
        factory.newWSDLWriter().writeWSDL(fromFile, written);
        // The written text is reread with fileUrl as its base URI, so that relative imports in it
        // still resolve against the original location.
        Definition reread = new WSDLReaderImpl().readWSDL(fileUrl, new InputSource(new StringReader(written.toString())));
        assertEquals(summary(fromFile), summary(reread));
    }

    private static void checkQuote(Definition def) {
        PortType portType = def.getPortType(new QName(TNS, "QuotePort"));
        // Passing null input and output names matches the operation by its name alone.
        Operation getQuote = portType.getOperation("getQuote", null, null);
        assertEquals(2, portType.getOperations().size());
        Message fault = getQuote.getFault("unknown").getMessage();
        // defined in the imported faults.wsdl
        assertFalse(fault.isUndefined());
        assertEquals(1, fault.getParts().size());
        // The types section must hold exactly one schema element.
        assertEquals(1, def.getTypes().getExtensibilityElements().size());

        Binding soap12 = def.getBinding(new QName(TNS, "QuoteSoap12"));
        // assertSame requires the binding operation to refer to the port type's own Operation
        // object, not to a copy.
        assertSame(getQuote, soap12.getBindingOperation("getQuote", null, null).getOperation());
        // Index 1 of the input's extensibility elements must be the SOAP 1.2 header; any other
        // element there fails the cast.
        SOAP12Header header = (SOAP12Header) soap12.getBindingOperation("getQuote", null, null)
            .getBindingInput().getExtensibilityElements().get(1);
        assertEquals(1, header.getSOAPHeaderFaults().size());
        // Two ports, one for each binding, must be read into the service.
        assertEquals(2, def.getService(new QName(TNS, "QuoteService")).getPorts().size());
    }

    /**
     * The messages, port types, bindings and services of def as text: names, parts, operation
     * styles and the element types of every extensibility element.
     */
    private static String summary(Definition def) {
        // TreeMap keeps the keys sorted, so the result does not depend on map iteration order; the
        // kind prefix on each key keeps a message and a port type with the same QName apart.
        Map out = new TreeMap();
        for (Iterator i = def.getMessages().values().iterator(); i.hasNext();) {
            Message m = (Message) i.next();
            out.put("message " + m.getQName(), m.getParts().keySet().toString());
        }
        for (Iterator i = def.getPortTypes().values().iterator(); i.hasNext();) {
            PortType p = (PortType) i.next();
            Element doc = p.getDocumentationElement();
            // The port type's entry is present even when it has no documentation, with null as its
            // value.
            out.put("portType " + p.getQName(), doc == null ? null : doc.getTextContent());
            for (Iterator o = p.getOperations().iterator(); o.hasNext();) {
                Operation op = (Operation) o.next();
                // Each operation contributes its style, the QName of its input message and its
                // fault names, so every summarized operation needs an input with a message.
                out.put("operation " + p.getQName() + " " + op.getName(), op.getStyle() + " "
                    + op.getInput().getMessage().getQName() + " " + op.getFaults().keySet());
            }
        }
        for (Iterator i = def.getBindings().values().iterator(); i.hasNext();) {
            Binding b = (Binding) i.next();
            // A binding's value is its port type's QName followed by the class and element type of
            // each of its extensibility elements.
            out.put("binding " + b.getQName(), b.getPortType().getQName() + types(b.getExtensibilityElements()));
            for (Iterator o = b.getBindingOperations().iterator(); o.hasNext();) {
                BindingOperation op = (BindingOperation) o.next();
                // The output is optional and is skipped when absent, while the input is read
                // unconditionally; fault names end the value.
                out.put("binding " + b.getQName() + " " + op.getName(), types(op.getExtensibilityElements())
                    + types(op.getBindingInput().getExtensibilityElements())
                    + (op.getBindingOutput() == null ? "" : types(op.getBindingOutput().getExtensibilityElements()))
                    + op.getBindingFaults().keySet());
            }
        }
        for (Iterator i = def.getServices().values().iterator(); i.hasNext();) {
            Service s = (Service) i.next();
            for (Iterator p = s.getPorts().values().iterator(); p.hasNext();) {
                Port port = (Port) p.next();
                // Ports are keyed by service and port name, and carry their binding's QName and
                // their own extensibility elements, such as the address.
                out.put("port " + s.getQName() + " " + port.getName(), port.getBinding().getQName()
                    + types(port.getExtensibilityElements()));
            }
        }
        // TreeMap.toString gives "{key=value, ...}" in key order, so equal models give equal
        // strings.
        return out.toString();
    }

    private static String types(List elements) {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = elements.iterator(); i.hasNext();) {
            ExtensibilityElement e = (ExtensibilityElement) i.next();
            // Both the implementation class and the QName are appended, so an element that is
            // reread as a different class, say an unknown element in place of a typed one, changes
            // the summary even when its element type is the same. QName.toString gives
            // "{namespace}local".
            sb.append(' ').append(e.getClass().getName()).append(e.getElementType());
        }
        return sb.toString();
    }

    private static Definition read(String text) throws WSDLException {
        // Every inline document is read with file:/test.wsdl as its base; none of them imports, so
        // the base only names the document.
        return new WSDLReaderImpl().readWSDL("file:/test.wsdl", new InputSource(new StringReader(text)));
    }

    /** Two documents importing each other through "../" are each read once. */
    @Test
    public void documentsImportingEachOtherAreReadOnce() throws Exception {
        // a and b are siblings under the folder root, so "../b/two.wsdl" from a/one.wsdl reaches
        // two.wsdl, and "../a/one.wsdl" leads back.
        File one = new File(waspHome.newFolder("a"), "one.wsdl");
        File two = new File(waspHome.newFolder("b"), "two.wsdl");
        Files.write(one.toPath(), (HEAD + "<import namespace='" + TNS + "' location='../b/two.wsdl'/><message name='One'/></definitions>").getBytes("UTF-8"));
        Files.write(two.toPath(), (HEAD + "<import namespace='" + TNS + "' location='../a/one.wsdl'/><message name='Two'/></definitions>").getBytes("UTF-8"));
        // A null context URI makes the second argument the absolute location of the document.
        Definition def = new WSDLReaderImpl().readWSDL(null, one.toURI().toString());
        // getImports maps a namespace to a List of imports; the first import for TNS holds the
        // definition read from two.wsdl.
        Definition imported = (Definition) ((javax.wsdl.Import) ((List) def.getImports().get(TNS)).get(0)).getDefinition();
        // A defined message Two shows that two.wsdl was parsed, not merely named.
        assertFalse(imported.getMessage(new QName(TNS, "Two")).isUndefined());
        // The base URI ending in /b/two.wsdl shows that "../" was resolved against one.wsdl's
        // folder.
        assertTrue(imported.getDocumentBaseURI(), imported.getDocumentBaseURI().endsWith("/b/two.wsdl"));
    }

    /** Definitions importing each other are each listed once. */
    @Test(timeout = 20000)
    public void flatGetDefinitionsEndsOnImportCycle() throws Exception {
        // c and d differ from the previous test's folder names because the class-level folder is
        // shared and newFolder refuses a name that already exists.
        File one = new File(waspHome.newFolder("c"), "one.wsdl");
        File two = new File(waspHome.newFolder("d"), "two.wsdl");
        Files.write(one.toPath(), (HEAD + "<import namespace='" + TNS + "' location='../d/two.wsdl'/><message name='One'/></definitions>").getBytes("UTF-8"));
        Files.write(two.toPath(), (HEAD + "<import namespace='" + TNS + "' location='../c/one.wsdl'/><message name='Two'/></definitions>").getBytes("UTF-8"));
        Definition def = new WSDLReaderImpl().readWSDL(null, one.toURI().toString());
        // Exactly two definitions must come back for the cycle of two files; the test's timeout
        // turns a walk that never ends into a failure.
        assertEquals(2, WSDLUtil.flatGetDefinitions(def).size());
    }

    @Test
    public void refusesWhatIsNotValidWSDL() {
        // The four documents are, in order: a schema rather than definitions as root, an input
        // naming an undefined message, two messages with the same name, and two operations with
        // the same name in one port type.
        String[] documents = {
            "<schema xmlns='http://www.w3.org/2001/XMLSchema'/>",
            HEAD + "<portType name='P'><operation name='o'><input message='tns:Missing'/></operation></portType></definitions>",
            HEAD + "<message name='M'/><message name='M'/></definitions>",
            HEAD + "<message name='M'/><portType name='P'><operation name='o'><input message='tns:M'/></operation>"
                + "<operation name='o'><input message='tns:M'/></operation></portType></definitions>",
        };
        for (int i = 0; i < documents.length; i++) {
            try {
                read(documents[i]);
                fail("accepted " + documents[i]);
            } catch (WSDLException e) {
                // Each document must fail with INVALID_WSDL specifically, not with just any
                // WSDLException.
                assertEquals(WSDLException.INVALID_WSDL, e.getFaultCode());
            }
        }
    }

    @Test
    public void bindingReadBeforeItsPortTypeGetsTheOperationFilledInPlace() throws Exception {
        // The binding comes before its port type, so the reader meets tns:P and operation o before
        // either is defined.
        Definition def = read(HEAD + "<message name='M'/>"
            + "<binding name='B' type='tns:P'><operation name='o'><input/></operation></binding>"
            + "<portType name='P'><operation name='o' parameterOrder='a'><input message='tns:M'/></operation></portType>"
            + "</definitions>");
        // The binding's operation must be the port type's own object, defined and carrying the
        // input message and the parameter order, so the reader fills in the entry it made for the
        // forward reference instead of replacing it.
        Operation op = def.getBinding(new QName(TNS, "B")).getBindingOperation("o", null, null).getOperation();
        assertSame(op, def.getPortType(new QName(TNS, "P")).getOperation("o", null, null));
        assertFalse(op.isUndefined());
        assertEquals(new QName(TNS, "M"), op.getInput().getMessage().getQName());
        assertEquals("[a]", op.getParameterOrdering().toString());
    }

    @Test
    public void httpBindingOutputIsWrittenBackAsRead() throws Exception {
        // An HTTP binding with verb GET, urlEncoded on the input and urlReplacement on the output.
        Definition def = read(HEAD + "<message name='M'/>"
            + "<portType name='P'><operation name='o'><input message='tns:M'/><output message='tns:M'/></operation></portType>"
            + "<binding name='B' type='tns:P'><http:binding verb='GET'/><operation name='o'><http:operation location='/o'/>"
            + "<input><http:urlEncoded/></input><output><http:urlReplacement/></output></operation></binding>"
            + "</definitions>");
        StringWriter written = new StringWriter();
        // The factory is named by class here, not found through the default lookup.
        WSDLFactory.newInstance(WSDLFactoryImpl.class.getName()).newWSDLWriter().writeWSDL(def, written);
        // The summary lists the element types of the binding's input and output, so the
        // urlReplacement element must come back under the output for the summaries to match.
        assertEquals(summary(def), summary(read(written.toString())));
    }

    @Test
    public void definitionBuiltInCodeIsWrittenWithItsNamespacesDeclared() throws Exception {
        String xsd = "http://www.w3.org/2001/XMLSchema";
        // The Definition is built in code, so it has no namespace declarations from a parsed
        // document.
        Definition def = WSDLFactory.newInstance(WSDLFactoryImpl.class.getName()).newDefinition();
        def.setTargetNamespace(TNS);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element schema = doc.createElementNS(xsd, "xsd:schema");
        // declared as a plain attribute, as the schema generators do
        schema.setAttribute("xmlns:xsd", xsd);
        UnknownExtensibilityElement schemaEl = new UnknownExtensibilityElement();
        schemaEl.setElement(schema);
        // The element type is set explicitly, since the summary and the writer read it from the
        // wrapper, not from the DOM element.
        schemaEl.setElementType(new QName(xsd, "schema"));
        def.setTypes(def.createTypes());
        def.getTypes().addExtensibilityElement(schemaEl);
        Message m = def.createMessage();
        m.setQName(new QName(TNS, "M"));
        Part part = def.createPart();
        part.setName("p");
        part.setTypeName(new QName(xsd, "string"));
        m.addPart(part);
        def.addMessage(m);
        PortType portType = def.createPortType();
        portType.setQName(new QName(TNS, "P"));
        def.addPortType(portType);
        Binding binding = def.createBinding();
        binding.setQName(new QName(TNS, "B"));
        binding.setPortType(portType);
        // An empty SOAP binding element, whose namespace the writer must declare on its own.
        binding.addExtensibilityElement(new SOAPBinding());
        def.addBinding(binding);

        // The written text is read again, which only succeeds if every prefix used in it is
        // declared.
        Definition reread = read(WSDLUtil.writeWSDL(def));
        assertEquals(summary(def), summary(reread));
        // The part's type must come back as xsd:string, so the prefix written for the XML Schema
        // namespace was declared and resolves to it.
        assertEquals(new QName(xsd, "string"), reread.getMessage(new QName(TNS, "M")).getPart("p").getTypeName());
        // The schema must be written once, not once more for its own xmlns attribute.
        assertEquals(1, reread.getTypes().getExtensibilityElements().size());
    }
}
