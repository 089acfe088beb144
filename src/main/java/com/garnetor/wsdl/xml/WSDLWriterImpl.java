/*
 * Serializes a javax.wsdl Definition into WSDL 1.1 XML text by building the markup strings
 * directly. Both writeWSDL overloads go through generateDefinitions. It first prints each child
 * section into an in-memory PrintWriter: documentation, imports, types, messages, port types,
 * bindings, services, then top-level extensibility elements. It then wraps that text in a root
 * definitions element carrying the name, the target namespace and every declared namespace, and
 * getDocument reparses that text into a DOM. The indent feature chooses between a plain
 * PrintWriter and IndentWriter, whose print override works out nesting from how each printed
 * fragment starts and ends. Extensibility elements are written by serializers looked up in the
 * Definition's ExtensionRegistry, keyed by parent class objects that are loaded lazily and cached
 * in static fields.
 */
package com.garnetor.wsdl.xml;

import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wsdl.util.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * WSDLWriter implementation.
 */
public class WSDLWriterImpl implements WSDLWriter {
    /**
     * The only feature name that setFeature and getFeature accept; it maps to the doIndent flag.
     */
    public static final String FEATURE_INDENT = "indent";
    
    /**
     * Flag to indicate whether output should be indented.
     */
    private boolean doIndent = true;

    //
    // Public methods.
    //

    public void setFeature(String name, boolean value)
        throws IllegalArgumentException
    {
        // FEATURE_INDENT.equals(null) would just be false, so without this check a null name would
        // fall through to the generic "not recognized" message instead of this one.
        if (name == null) {
            throw new IllegalArgumentException("Feature name must not be null.");
        }
        // doIndent is read again by every later writeWSDL and getDocument call on this instance,
        // so the new value applies from the next call on.
        if (FEATURE_INDENT.equals(name)) {
            doIndent = value;
            return;
        }
        // Any other name is rejected rather than silently ignored.
        throw new IllegalArgumentException(
            "Feature name '" + name + "'" + "not recognized"
        );
    }

    /**
     * Mirrors setFeature: a null or unknown name throws, and "indent" returns the current flag,
     * which is true unless it was changed.
     */
    public boolean getFeature(String name)
        throws IllegalArgumentException
    {
        if (name == null) {
            throw new IllegalArgumentException("Feature name must not be null.");
        }
        if (FEATURE_INDENT.equals(name)) {
            return doIndent;
        }
        throw new IllegalArgumentException(
            "Feature name '" + name + "'" + "not recognized"
        );
    }

    /**
     * get a DOM document representing the WSDL Definition.
     * This allows a user to add extensibility elements by manipulation of the DOM tree.
     * @param  wsdlDef the definition object to be written
     * @return the Document for this definition
     */
    public Document getDocument(Definition wsdlDef) throws WSDLException {
        // Round trip through text: the definition is written to an in-memory string using the
        // current indent setting and then reparsed, so the returned Document is newly built and
        // edits to it do not reach wsdlDef.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        writeWSDL(wsdlDef, pw);
        StringReader sr = new StringReader(sw.toString());
        InputSource is = new InputSource(sr);
        return parseDocument(is);
    }

    /**
     * write the WSDL Definition to a Writer.
     * @param wsdlDef the definition object to be written
     * @param sink to Writer to write the DOM string representation
     */
    public void writeWSDL(Definition wsdlDef, Writer sink) throws WSDLException {
        // Unlike the stream overload, nothing is flushed or closed here; the caller owns sink and
        // must flush it.
        generateWSDL(wsdlDef, sink, doIndent);
    }

    /**
     * write the WSDL Definition to a Stream.
     * @param wsdlDef the definition object to be written
     * @param sink to OutputStream to write the DOM string representation
     */
    public void writeWSDL(Definition wsdlDef, OutputStream sink) throws WSDLException {
        // Characters are encoded as UTF-8, matching the XML declaration, which names no encoding. The
        // writer is flushed so its buffered bytes reach sink, but neither the writer nor sink is
        // closed, so the caller keeps ownership of the stream.
        Writer writer = new OutputStreamWriter(sink, Charset.forName("UTF-8"));
        generateWSDL(wsdlDef, writer, doIndent);
        try {
            writer.flush();
        } catch (IOException io) {
            // A flush failure is reported with the same OTHER_ERROR code that generateWSDL uses
            // for write failures.
            throw new WSDLException(
                WSDLException.OTHER_ERROR,
                "Can't write to writer: " + io.getMessage());
        }
    }

    //
    // Private methods
    //

    private static Document parseDocument(InputSource is) throws WSDLException
    {
        // A new factory is created on each call. Namespace awareness keeps prefixed WSDL names as
        // namespace-qualified nodes, and validation is off because no schema or DTD is supplied.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        try
        {
            // Asks the parser to reject any DOCTYPE. A JAXP implementation that does not know this
            // feature name throws here, and parsing then goes ahead without the feature.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (Throwable t)
        {
            // parser does not support the feature
        }
        try
        {
            // Any failure, from creating the builder to parsing malformed text, is wrapped as a
            // PARSER_ERROR WSDLException with the cause attached.
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            return doc;
        }
        catch (Throwable t)
        {
            throw new WSDLException(
                WSDLException.PARSER_ERROR, "Error parsing WSDL string ",
                t);
        }
    }

    private static void generateWSDL(Definition def, Writer sink, boolean doIndent) throws WSDLException {
        // The whole document is built as one string before sink is touched, so a failure during
        // generation leaves sink unchanged; only the single write can raise IOException.
        try {
            String wsdlString = generateDefinitions(def, doIndent);
            sink.write(wsdlString);
        } catch (IOException io) {
            throw new WSDLException(
                WSDLException.OTHER_ERROR,
                "Can't write to writer: " + io.getMessage());
        }
    }

    private static String generateDefinitions(Definition def, boolean doIndent) throws WSDLException {

        // strBuffer holds the final text. strWriter collects the body, which must be complete
        // before the root element is assembled around it.
        StringBuffer strBuffer = new StringBuffer();
        StringWriter strWriter = new StringWriter();
        // With indenting on, IndentWriter starts at level 1, so each top-level child gets 4
        // spaces. The root tag itself is built in strBuffer and never passes through pw.
        PrintWriter pw = doIndent ? new IndentWriter(strWriter) : new PrintWriter(strWriter);
        
        // The documentation element
        if (def.getDocumentationElement() != null)
            writeElement(pw, XmlUtil.smarterCloneElement(def, def.getDocumentationElement()), 4);

        // Namespaces output as part of the definition element attributes
        // Namespaces output as part of Definition and Extension elements.

        // imports
        generateImports(def, pw);

           // types
        if (def.getTypes() != null){
            // Types are written only when the definition has a Types object; the other sections
            // simply write nothing when their maps are empty.
            generateTypes(def, pw, doIndent);
        }

        // messages
        generateMessages(def, pw);

        // portTypes
        generatePortTypes(def, pw);

        // bindings
        generateBindings(def, pw);

        // services
        generateServices(def, pw);
            
        // Extensibility elements
        List extEL = def.getExtensibilityElements();
        // Top-level extensibility elements come last in the body, after the services. The
        // Definition class object is loaded on first use and cached in definitionClass for later
        // calls.
        printExtensibilityElements((definitionClass == null ? (definitionClass = loadClass("javax.wsdl.Definition")) : definitionClass), extEL, def, pw);
            
        // The prefix is concatenated straight onto local names such as "definitions", so whatever
        // XmlUtil returns must already include any separator.
        String wsdlPrefix = XmlUtil.getPrefix(def,
            "http://schemas.xmlsoap.org/wsdl/");

        // printAttr returns attribute text that is appended directly after the element name;
        // further down, this text is appended only when it is non-empty.
        String definitionNamespace =
            XmlUtil.printAttr("targetNamespace", def.getTargetNamespace());

        // definitionName stays null when the definition has no QName, and the name attribute is
        // then left out entirely.
        String definitionName = null;
        if (def.getQName() != null)
            definitionName =
                XmlUtil.printAttr("name", def.getQName().getLocalPart());

        strBuffer.append("<?xml version='1.0'?>");
        // These two newlines, after the declaration and after the opening root tag, are the only
        // line breaks the root element adds in indent mode.
        if (doIndent)
            strBuffer.append("\n");

        strBuffer.append("<");
        strBuffer.append(wsdlPrefix);
        strBuffer.append("definitions");
        if (definitionName != null)
            strBuffer.append(definitionName);

        if (definitionNamespace != null
            && definitionNamespace.length() > 0)
            strBuffer.append(definitionNamespace);

        // Every entry in the definition's namespace map is declared on the root, in the map's
        // iteration order, whether or not the body uses it.
        strBuffer.append(getMappedNamespaces(def));
        strBuffer.append(">");
        if (doIndent)
            strBuffer.append("\n");
        // The body text goes between the opening and closing root tags; the closing tag gets no
        // trailing newline.
        strBuffer.append(strWriter.toString());
        strBuffer.append("</");
        strBuffer.append(wsdlPrefix);
        strBuffer.append("definitions>");
        return strBuffer.toString();
    }

    /**
     * Writes the types element: the opening tag, optional documentation at indent 8, then the
     * schema content, which exists only as extensibility elements serialized through the registry
     * under the Types parent class. This is called only when getTypes() is non-null.
     */
    private static void generateTypes(
        Definition def,
        PrintWriter pw, boolean doIndent) throws WSDLException {

        String wsdlPrefix =
            XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/");

        Element typesDoc = def.getTypes().getDocumentationElement();

        // Extensibility elements
        List typesL = def.getTypes().getExtensibilityElements();

        // In indent mode the opening tag ends with "\n" rather than ">", so IndentWriter raises
        // the level but does not add a second newline. The types element is never self-closed,
        // even when empty.
        pw.print("<" + wsdlPrefix + "types>" + (doIndent ? "\n" : ""));
        if (typesDoc != null)
            writeElement(pw, XmlUtil.smarterCloneElement(def, typesDoc), 8);

        printExtensibilityElements((typesClass == null ? (typesClass = loadClass("javax.wsdl.Types")) : typesClass), typesL, def, pw);

        // The closing tag brings IndentWriter's level back down, balancing the increase from the
        // opening tag.
        pw.print("</" + wsdlPrefix + "types>");
    }

    /**
     * Writes one self-closing import element per Import. getImports maps each namespace to a List
     * of imports, so both levels are walked.
     */
    private static void generateImports(Definition def, PrintWriter pw)
        throws WSDLException
    {

        String wsdlPrefix =
            XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/");

        Collection imports = def.getImports().values();
        // This check covers only a null values() collection; an empty map just produces no
        // iterations.
        if (imports == null)
            return;
        Iterator impListI = imports.iterator();
        Iterator impI;
        Import imp;
        while (impListI.hasNext())
            {
                // Each map value is cast to List, so a value of any other type fails here with
                // ClassCastException.
                impI = ((List) impListI.next()).iterator();
                while (impI.hasNext())
                    {
                        imp = (Import) (impI.next());
                        // Printed in one call, the fragment starts with "<" and ends with "/>", so
                        // IndentWriter raises and lowers the level within the same call and the
                        // net depth is unchanged.
                        pw.print(
                            "<"
                                + wsdlPrefix
                                + "import"
                                + XmlUtil.printAttr(
                                    "namespace",
                                    imp.getNamespaceURI())
                                + XmlUtil.printAttr(
                                    "location",
                                    imp.getLocationURI())
                                + "/>");
                    }
            }
    }

    /**
     * Writes each message with its parts, in the order getOrderedParts(null) returns them; a
     * message with no parts and no documentation is self-closed.
     */
    private static void generateMessages(Definition def, PrintWriter pw)
        throws WSDLException {
        String wsdlPrefix;
        Iterator msgI, partI;
        Message msg;
        Part part;
        Element docEl, partDocEl;

        wsdlPrefix =
            XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/");
        msgI = def.getMessages().values().iterator();
        while (msgI.hasNext()) {
            msg = (Message) (msgI.next());
            // The start tag is left open so the code can choose ">" or "/>" afterwards.
            // IndentWriter treats the two calls as one tag: the "<" call indents and raises the
            // level, a following "/>" lowers it again, and a following ">" only ends the line.
            pw.print(
                "<"
                    + wsdlPrefix +
                    "message"
                    + XmlUtil.printAttr("name",
                        msg.getQName().getLocalPart()));
            docEl = msg.getDocumentationElement();
            partI = msg.getOrderedParts(null).iterator();
            if (!partI.hasNext() && docEl == null) {
                pw.print("/>");
                continue;
            } else {
                pw.print(">");
            }

            if (docEl != null) {
                writeElement(pw, XmlUtil.smarterCloneElement(def, docEl), 8);
            }

            while (partI.hasNext()) {
                part = (Part) partI.next();
                partDocEl = part.getDocumentationElement();
                // The element and type attributes are both printed for every part; each QName is
                // first turned into attribute text by XmlUtil.toAttr using the definition.
                pw.print(
                    "<"
                        + wsdlPrefix
                        + "part"
                        + XmlUtil.printAttr("name", part.getName())
                        + XmlUtil.printAttr(
                            "element",
                            XmlUtil.toAttr(def, part.getElementName()))
                        + XmlUtil.printAttr(
                            "type",
                            XmlUtil.toAttr(def, part.getTypeName())));

                // A part without documentation self-closes; otherwise its documentation goes
                // inside at level 12 and the part gets an explicit closing tag.
                if (partDocEl == null) {
                    pw.print("/>");
                    continue;
                } else {
                    pw.print(">");
                }
                writeElement(pw, XmlUtil.smarterCloneElement(def, partDocEl), 12);
                pw.print("</" + wsdlPrefix + "part>");
            }
            pw.print("</" + wsdlPrefix + "message>");
        }

    }

    /**
     * Writes each portType with its operations; which child elements an operation gets, and in
     * what order, depends only on its OperationType.
     */
    private static void generatePortTypes(Definition def, PrintWriter pw)
        throws WSDLException {
        String wsdlPrefix;
        Iterator portTypesI, opsI, faultI;
        PortType portType;
        Operation op;
        Input input;
        Output output;
        Fault fault;
        Element docEl, opDocEl, inopDocEl;

        wsdlPrefix =
            XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/");
        portTypesI = def.getPortTypes().values().iterator();
        while (portTypesI.hasNext()) {
            portType = (PortType) portTypesI.next();
            pw.print(
                "<"
                    + wsdlPrefix
                    + "portType"
                    + XmlUtil.printAttr("name",
                        portType.getQName().getLocalPart()));
            docEl = portType.getDocumentationElement();
            opsI = portType.getOperations().iterator();
            // A portType is self-closed only when it has no operations and no documentation.
            if (!opsI.hasNext() && docEl == null) {
                pw.print("/>");
                continue;
            } else {
                pw.print(">");
            }
            if (docEl != null) {
                writeElement(pw, XmlUtil.smarterCloneElement(def, docEl), 8);
            }

            while (opsI.hasNext()) {
                op = (Operation) opsI.next();
                // An operation always gets a full start tag ending in ">" and an explicit closing
                // tag, even when it has no children.
                pw.print(
                    "<"
                        + wsdlPrefix
                        + "operation"
                        + XmlUtil.printAttr("name", op.getName())
                        + XmlUtil.printAttr(
                            "parameterOrder",
                            op.getParameterOrdering())
                        + ">");

                opDocEl = op.getDocumentationElement();
                if (opDocEl != null) {
                    writeElement(pw, XmlUtil.smarterCloneElement(def, opDocEl), 12);
                }
                // ONE_WAY writes only input and NOTIFICATION only output. REQUEST_RESPONSE writes
                // input, output, then faults, while SOLICIT_RESPONSE writes output, input, then
                // faults. Faults appear only for those two response styles, and a style matching
                // none of the four, such as null, gets no message children at all.
                if (op.getStyle() == OperationType.ONE_WAY) {
                    // input
                    input = op.getInput();
                    // The input's message is read unconditionally, so every input written in a
                    // port type must reference a message with a QName.
                    pw.print(
                        "<"
                            + wsdlPrefix
                            + "input"
                            + XmlUtil.printAttr("name", input.getName())
                            + XmlUtil.printAttr(
                                "message",
                                XmlUtil.toAttr(def, input.getMessage().getQName())));
                    inopDocEl = input.getDocumentationElement();
                    if (inopDocEl == null) {
                        pw.print("/>");
                    } else {
                        pw.print(">");
                        // Documentation for inputs, outputs and faults is written at level 16,
                        // four deeper than the operation's documentation.
                        writeElement(pw, XmlUtil.smarterCloneElement(def, inopDocEl), 16);
                        pw.print("</" + wsdlPrefix + "input>");
                    }

                } else if (op.getStyle() == OperationType.NOTIFICATION) {
                    // output
                    output = op.getOutput();
                    pw.print(
                        "<"
                            + wsdlPrefix
                            + "output"
                            + XmlUtil.printAttr("name", output.getName())
                            + XmlUtil.printAttr(
                                "message",
                                XmlUtil.toAttr(
                                    def,
                                    output.getMessage().getQName())));
                    inopDocEl = output.getDocumentationElement();
                    if (inopDocEl == null) {
                        pw.print("/>");
                    } else {
                        pw.print(">");
                        writeElement(pw, XmlUtil.smarterCloneElement(def, inopDocEl), 16);
                        pw.print("</" + wsdlPrefix + "output>");
                    }

                } else if (op.getStyle() == OperationType.REQUEST_RESPONSE) {
                    // input
                    input = op.getInput();
                    pw.print(
                        "<"
                            + wsdlPrefix
                            + "input"
                            + XmlUtil.printAttr("name", input.getName())
                            + XmlUtil.printAttr(
                                "message",
                                XmlUtil.toAttr(def, input.getMessage().getQName())));
                    inopDocEl = input.getDocumentationElement();
                    if (inopDocEl == null) {
                        pw.print("/>");
                    } else {
                        pw.print(">");
                        writeElement(pw, XmlUtil.smarterCloneElement(def, inopDocEl), 16);
                        pw.print("</" + wsdlPrefix + "input>");
                    }
                    // output
                    output = op.getOutput();
                    pw.print(
                        "<"
                            + wsdlPrefix
                            + "output"
                            + XmlUtil.printAttr("name", output.getName())
                            + XmlUtil.printAttr(
                                "message",
                                XmlUtil.toAttr(def, output.getMessage().getQName())));
                    inopDocEl = output.getDocumentationElement();
                    if (inopDocEl == null) {
                        pw.print("/>");
                    } else {
                        pw.print(">");
                        writeElement(pw, XmlUtil.smarterCloneElement(def, inopDocEl), 16);
                        pw.print("</" + wsdlPrefix + "output>");
                    }

                    // fault
                    faultI = op.getFaults().values().iterator();
                    while (faultI.hasNext()) {
                        fault = (Fault) faultI.next();
                        pw.print(
                            "<"
                                + wsdlPrefix
                                + "fault"
                                + XmlUtil.printAttr("name", fault.getName())
                                + XmlUtil.printAttr(
                                    "message",
                                    XmlUtil.toAttr(
                                        def,
                                        fault.getMessage().getQName())));
                        inopDocEl = fault.getDocumentationElement();
                        if (inopDocEl == null) {
                            pw.print("/>");
                        } else {
                            pw.print(">");
                            writeElement(pw, XmlUtil.smarterCloneElement(def, inopDocEl), 16);
                            pw.print("</" + wsdlPrefix + "fault>");
                        }

                    }
                } else if (op.getStyle() == OperationType.SOLICIT_RESPONSE) {
                    // output
                    output = op.getOutput();
                    // Solicit-response lists output before input, the reverse of request-response.
                    pw.print(
                        "<"
                            + wsdlPrefix
                            + "output"
                            + XmlUtil.printAttr("name", output.getName())
                            + XmlUtil.printAttr(
                                "message",
                                XmlUtil.toAttr(def, output.getMessage().getQName())));
                    inopDocEl = output.getDocumentationElement();
                    if (inopDocEl == null) {
                        pw.print("/>");
                    } else {
                        pw.print(">");
                        writeElement(pw, XmlUtil.smarterCloneElement(def, inopDocEl), 16);
                        pw.print("</" + wsdlPrefix + "output>");
                    }

                    // input
                    input = op.getInput();
                    pw.print(
                        "<"
                            + wsdlPrefix
                            + "input"
                            + XmlUtil.printAttr("name", input.getName())
                            + XmlUtil.printAttr(
                                "message",
                                XmlUtil.toAttr(def, input.getMessage().getQName())));
                    inopDocEl = input.getDocumentationElement();
                    if (inopDocEl == null) {
                        pw.print("/>");
                    } else {
                        pw.print(">");
                        writeElement(pw, XmlUtil.smarterCloneElement(def, inopDocEl), 16);
                        pw.print("</" + wsdlPrefix + "input>");
                    }
                    // fault
                    faultI = op.getFaults().values().iterator();
                    while (faultI.hasNext()) {
                        fault = (Fault) faultI.next();
                        pw.print(
                            "<"
                                + wsdlPrefix
                                + "fault"
                                + XmlUtil.printAttr("name", fault.getName())
                                + XmlUtil.printAttr(
                                    "message",
                                    XmlUtil.toAttr(
                                        def,
                                        fault.getMessage().getQName())));
                        inopDocEl = fault.getDocumentationElement();
                        if (inopDocEl == null) {
                            pw.print("/>");
                        } else {
                            pw.print(">");
                            writeElement(pw, XmlUtil.smarterCloneElement(def, inopDocEl), 16);
                            pw.print("</" + wsdlPrefix + "fault>");
                        }

                    }
                }
                pw.print("</" + wsdlPrefix + "operation>");
            }
            pw.print("</" + wsdlPrefix + "portType>");
        }
    }

    /**
     * Writes each binding with its operations. Within a binding the order is documentation,
     * binding extensibility elements, then operations; within an operation it is documentation,
     * extensibility elements, input, output, then faults.
     */
    private static void generateBindings(Definition def, PrintWriter pw)
        throws WSDLException {
        String wsdlPrefix;
        Iterator bindingsI;
        Binding binding;
        Iterator bOpsI, bFaultsI;
        BindingOperation bOp;
        BindingInput bInput;
        BindingOutput bOutput;
        BindingFault bFault;
        List extEL, bInputEL, bOutputEL, bFaultEL, bOpEL;
        Element docEl;

        wsdlPrefix =
            XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/");
        bindingsI = def.getBindings().values().iterator();
        while (bindingsI.hasNext()) {
            binding = (Binding) bindingsI.next();
            // The type attribute reads binding.getPortType(), so every binding written needs a
            // port type.
            pw.print(
                "<"
                    + wsdlPrefix
                    + "binding"
                    + XmlUtil.printAttr("name",
                        binding.getQName().getLocalPart())
                    + XmlUtil.printAttr(
                        "type",
                        XmlUtil.toAttr(
                            def,
                            binding.getPortType().getQName())));

            extEL = binding.getExtensibilityElements();
            bOpsI = binding.getBindingOperations().iterator();
            docEl = binding.getDocumentationElement();
            // A binding self-closes only when it has no extensibility elements, no operations and
            // no documentation. extEL is dereferenced here, so it must not be null, even though
            // printExtensibilityElements accepts a null list.
            if (extEL.isEmpty() && !bOpsI.hasNext() && docEl == null) {
                pw.print("/>");
                continue;
            } else {
                pw.print(">");
            }
            if (docEl != null) {
                writeElement(pw, XmlUtil.smarterCloneElement(def, docEl), 8);
            }
            // Binding-level extensibility elements, keyed by the Binding class, come before the
            // operations.
            printExtensibilityElements((bindingClass == null ? (bindingClass = loadClass("javax.wsdl.Binding")) : bindingClass), extEL, def, pw);

            while (bOpsI.hasNext()) {
                bOp = (BindingOperation) bOpsI.next();

                pw.print(
                    "<"
                        + wsdlPrefix
                        + "operation"
                        + XmlUtil.printAttr("name", bOp.getName()));
                // binding operation extensibility
                bOpEL = bOp.getExtensibilityElements();
                // fault
                bFaultsI = bOp.getBindingFaults().values().iterator();

                // A binding operation self-closes only when all five kinds of content are absent.
                // bFaultsI is created before this check so its hasNext can be part of the test,
                // and the fault loop below then consumes it.
                if (bOp.getDocumentationElement() == null
                    && bOp.getBindingInput() == null
                    && bOp.getBindingOutput() == null
                    && !bFaultsI.hasNext()
                    && bOpEL.isEmpty()) {
                    pw.print("/>");
                    continue;
                } else {
                    pw.print(">");
                }
                if (bOp.getDocumentationElement() != null) {
                    writeElement(
                        pw, 
                        XmlUtil.smarterCloneElement(
                            def,
                            bOp.getDocumentationElement()),
                        12);
                }

                printExtensibilityElements(
                    (bindingOperationClass == null 
                        ? (bindingOperationClass = loadClass("javax.wsdl.BindingOperation")) 
                        : bindingOperationClass), 
                    bOpEL, 
                    def, 
                    pw);
                // Unlike in port types, input and output are optional here: each is written only
                // if it is present.
                if (bOp.getBindingInput() != null) {
                    bInput = bOp.getBindingInput();
                    pw.print(
                        "<"
                            + wsdlPrefix
                            + "input"
                            + XmlUtil.printAttr("name", bInput.getName()));
                    bInputEL = bInput.getExtensibilityElements();
                    // An input with neither documentation nor extensibility elements self-closes;
                    // the same rule applies to the output and fault branches below.
                    if (bInput.getDocumentationElement() == null
                        && bInputEL.isEmpty()) {
                        pw.print("/>");
                    } else {
                        pw.print(">");
                        if (bInput.getDocumentationElement() != null) {
                            writeElement(
                                pw, 
                                XmlUtil.smarterCloneElement(
                                    def, 
                                   bInput.getDocumentationElement()), 
                                16);
                        }

                        printExtensibilityElements(
                            (bindingInputClass == null 
                                ? (bindingInputClass = loadClass("javax.wsdl.BindingInput")) 
                                : bindingInputClass), 
                            bInputEL, 
                            def, 
                            pw);
                        pw.print("</" + wsdlPrefix + "input>");
                    }
                }
                if (bOp.getBindingOutput() != null) {
                    bOutput = bOp.getBindingOutput();
                    pw.print(
                        "<"
                            + wsdlPrefix
                            + "output"
                            + XmlUtil.printAttr("name", bOutput.getName()));
                    bOutputEL = bOutput.getExtensibilityElements();
                    if (bOutput.getDocumentationElement() == null
                        && bOutputEL.isEmpty()) {
                        pw.print("/>");
                    } else {
                        pw.print(">");

                        if (bOutput.getDocumentationElement() != null) {
                            writeElement(
                                pw, 
                                XmlUtil.smarterCloneElement(
                                    def, 
                                    bOutput.getDocumentationElement()), 
                                16);
                        }

                        printExtensibilityElements(
                            (bindingOutputClass == null 
                                ? (bindingOutputClass = loadClass("javax.wsdl.BindingOutput")) 
                                : bindingOutputClass), 
                            bOutputEL, 
                            def, 
                            pw);
                        pw.print("</" + wsdlPrefix + "output>");
                    }
                }

                // bfault
                while (bFaultsI.hasNext()) {
                    // Each binding fault is handled the same way as input and output; the continue
                    // after a self-closed fault moves on to the next fault, not to the next
                    // operation.
                    bFault = (BindingFault) bFaultsI.next();
                    pw.print(
                        "<"
                            + wsdlPrefix
                            + "fault"
                            + XmlUtil.printAttr("name", bFault.getName()));
                    bFaultEL = bFault.getExtensibilityElements();
                    if (bFault.getDocumentationElement() == null
                        && bFaultEL.isEmpty()) {
                        pw.print("/>");
                        continue;
                    } else {
                        pw.print(">");
                    }
                    if (bFault.getDocumentationElement() != null) {
                        writeElement(
                            pw, 
                            XmlUtil.smarterCloneElement(
                                def, 
                                bFault.getDocumentationElement()), 
                            16);
                    }
                        
                    printExtensibilityElements(
                        (bindingFaultClass == null 
                            ? (bindingFaultClass = loadClass("javax.wsdl.BindingFault")) 
                            : bindingFaultClass), 
                        bFaultEL, 
                        def, 
                        pw);
                    pw.print("</" + wsdlPrefix + "fault>");
                }
                pw.print("</" + wsdlPrefix + "operation>");
            }
            pw.print("</" + wsdlPrefix + "binding>");
        }
    }

    /**
     * Writes each service with its ports. The ports come first and the service's own extensibility
     * elements come last, the opposite of bindings, where extensibility elements come before the
     * operations.
     */
    private static void generateServices(Definition def, PrintWriter pw)
        throws WSDLException {
        String wsdlPrefix;
        Iterator servicesI, portsI;
        Service service;
        Port port;
        List extEL, portExtEL;

        wsdlPrefix =
            XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/");
        servicesI = def.getServices().values().iterator();
        while (servicesI.hasNext()) {
            service = (Service) servicesI.next();
            pw.print(
                "<"
                    + wsdlPrefix
                    + "service"
                    + XmlUtil.printAttr(
                        "name",
                        service.getQName().getLocalPart()));
            portsI = service.getPorts().values().iterator();
            extEL = service.getExtensibilityElements();
            // A service self-closes only when it has no documentation, no ports and no
            // extensibility elements.
            if (service.getDocumentationElement() == null
                && !portsI.hasNext()
                && extEL.isEmpty()) {
                pw.print("/>");
                continue;
            } else {
                pw.print(">");
            }
            if (service.getDocumentationElement() != null) {
                writeElement(
                    pw, 
                    XmlUtil.smarterCloneElement(
                        def, 
                        service.getDocumentationElement()), 
                    8);
            }

            while (portsI.hasNext()) {
                port = (Port) portsI.next();
                // port.getBinding() is dereferenced, so every port written needs a binding with a
                // QName.
                pw.print(
                    "<"
                        + wsdlPrefix
                        + "port"
                        + XmlUtil.printAttr("name", port.getName())
                        + XmlUtil.printAttr(
                            "binding",
                            XmlUtil.toAttr(def, port.getBinding().getQName())));
                portExtEL = port.getExtensibilityElements();
                if (port.getDocumentationElement() == null
                    && portExtEL.isEmpty()) {
                    pw.print("/>");
                    continue;
                } else {
                    pw.print(">");
                }

                if (port.getDocumentationElement() != null) {
                    writeElement(
                        pw, 
                        XmlUtil.smarterCloneElement(
                            def, 
                            port.getDocumentationElement()), 
                            12);
                }
                    
                // Port extensibility elements are looked up under the Port class, so the same
                // element QName can map to a different serializer than it would under a service or
                // binding.
                printExtensibilityElements(
                    (portClass == null 
                        ? (portClass = loadClass("javax.wsdl.Port")) 
                        : portClass),
                    portExtEL, 
                    def, 
                    pw);
                pw.print("</" + wsdlPrefix + "port>");
            }

            // Service-level extensibility elements follow all the ports and use the Service class
            // as their registry key.
            printExtensibilityElements(
                (serviceClass == null 
                    ? (serviceClass = loadClass("javax.wsdl.Service")) 
                    : serviceClass), 
                extEL, 
                def, 
                pw);
            pw.print("</" + wsdlPrefix + "service>");
        }
    }
    
    /**
     * Builds the namespace declarations for the root tag. Prefix "" gives the default declaration
     * name "\n    xmlns", and prefix "tns" gives "\n    xmlns:tns". The newline and four spaces
     * are passed as part of the attribute name, so they appear whether or not indenting is on.
     */
    private static String getMappedNamespaces(Definition def) {
        StringBuffer toRet = new StringBuffer();
        Map namespaceMap = def.getNamespaces();
        Iterator prefixI = namespaceMap.keySet().iterator();
        while(prefixI.hasNext()) {
            String prefix = (String)prefixI.next();
            toRet.append(
                XmlUtil.printAttr(
                    "\n    xmlns" + (prefix.length() > 0 ? (":" + prefix) : ""),
                    (String)namespaceMap.get(prefix)
                )
            );
        }
        return toRet.toString();
    }

    /**
     * Marshals each extensibility element through the serializer that the definition's
     * ExtensionRegistry holds for the pair (parentType, element QName), writing straight into pw.
     * A null list writes nothing. The registry is checked inside the loop, so a missing registry
     * raises CONFIGURATION_ERROR only when there is at least one element.
     */
    private static void printExtensibilityElements(
            Class parentType,
            List elements,
            Definition def,
            PrintWriter pw)
            throws WSDLException
    {
        if (elements == null)
        {
            return;
        }
        Iterator elIter = elements.iterator();
        while (elIter.hasNext())
        {
            ExtensibilityElement extEl =
                (ExtensibilityElement) elIter.next();
            QName extElType = extEl.getElementType();

            ExtensionRegistry extReg = def.getExtensionRegistry();
            if (extReg == null)
            {
                throw new WSDLException(
                    WSDLException.CONFIGURATION_ERROR,
                    "Definition has no ExtensionRegistry set.");
            }

            // parentType is part of the lookup key, so the same element QName can have different
            // serializers at binding, operation, input, output, fault, port, service, types or
            // definition level.
            ExtensionSerializer extSer =
                extReg.querySerializer(parentType, extElType);
            extSer.marshall(
                parentType,
                extElType,
                extEl,
                pw,
                def,
                extReg);
        }
    }

    /**
     * Writes a documentation element serialized by DOMWriter at the given indent level.
     * IndentWriter does not override write, so this text bypasses its level tracking and the level
     * argument alone positions it. Any serialization failure becomes an unchecked RuntimeException
     * that keeps only the message, not the cause.
     */
    private static void writeElement(PrintWriter pw, Element e, int indentLevel) {
        try {
            pw.write(DOMWriter.serialize(e, true, true, indentLevel));
        } catch (Exception exception) {
            throw new RuntimeException("Cannot serialize element: " + exception.getMessage());
        }
    }
    
    /**
     * Returns only the class name; no configuration, such as the indent flag, is included.
     */
    public String toString() {
        return getClass().getName();
    }
    
    /**
     * Registry keys for parent types, loaded by name on first use and reused after that. They
     * start null and are shared by all instances.
     */
    static Class definitionClass;
    static Class typesClass;
    static Class bindingClass;
    static Class bindingOperationClass;
    static Class bindingInputClass;
    static Class bindingOutputClass;
    static Class bindingFaultClass;
    static Class portClass;
    static Class serviceClass;
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so callers
     * need not declare it; only the message is carried over.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
            }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    
    /**
     * A PrintWriter that indents markup fragments passed to print(String) by four spaces per
     * level. It depends on callers passing fragments that begin a tag with "<" or "</" and end one
     * with ">" or "/>". write and the non-String print overloads are not overridden and pass text
     * through unchanged.
     */
    public static class IndentWriter extends PrintWriter {
        /**
         * The level starts at 1, so the first fragment, a child of the root element written
         * outside this writer, gets 4 spaces.
         */
        private int indentSize = 1;
        /**
         * A fixed run of spaces that mkWS slices for any indent up to its length.
         */
        private final static String wsStr = "                                                                                                                                            ";
    
        public IndentWriter(Writer toWr) {
            super(toWr);
            out = toWr;
        }
        /**
         * Trace with the level at 2: "<wsdl:message name='m'" gets 8 spaces and raises the level
         * to 3; a following ">" only adds a newline; "</wsdl:message>" lowers the level to 2 and
         * gets 8 spaces plus a newline. A null line prints nothing, whereas PrintWriter's own
         * print would print "null".
         */
        public void print(String line) {
            if (line == null) {
                return;
            }
            String toPr = line;
            // A closing tag lowers the level before indenting, so it lines up with its start tag.
            if (line.startsWith("</")) {
                indentSize--;
                toPr = mkWS(indentSize * 4) + toPr;
            } else if (line.startsWith("<")) {
                toPr = mkWS(indentSize * 4) + toPr;
                indentSize++;
            }
    
            // A trailing "/>" undoes the increase from the start of the same tag, whether its "<"
            // came in this call or an earlier one. A fragment ending in neither ">" nor "/>", such
            // as the types start tag ending in "\n", gets no newline added.
            if (line.endsWith("/>")) {
                indentSize--;
                toPr= toPr + "\n";
            } else if (line.endsWith(">")) {
                toPr = toPr + "\n";
            }
            super.print(toPr);
        }

        /**
         * Returns len spaces: a prefix of wsStr when wsStr is long enough, otherwise wsStr-sized
         * chunks appended until len is used up; zero gives an empty string.
         */
        private static String mkWS(int len) {
            if (len <= wsStr.length()) {
                return wsStr.substring(0, len);
            }

            StringBuffer sB = new StringBuffer();
            int aLen;
            int wsStrLen = wsStr.length();

            while (len > 0) {
                // Each pass takes either a full wsStr-length chunk or the smaller remainder, so
                // the loop ends with exactly len spaces appended.
                aLen = (len > wsStrLen) ? wsStrLen : len;
                sB.append(wsStr.substring(0, aLen));
                len = len - aLen;
            }
            return sB.toString();
        }
    }
}
