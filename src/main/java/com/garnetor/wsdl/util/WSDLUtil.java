package com.garnetor.wsdl.util;

import com.garnetor.wsdl.extensions.soap.SOAPAddress;

import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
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
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.transport.client.Endpoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class for WSDL operations.
 *
 */
public class WSDLUtil {
    private static WSDLFactory wsdlFactory;
    private static DocumentBuilder docBuilder;

    /**
     * The singleton DOM Document used for extensibility elements.
     */
    private static Document extensibilityDocument;


    static {
        try {
            // If either step fails, the RuntimeException aborts class initialization, and every
            // later use of WSDLUtil fails.
            wsdlFactory = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");
        } catch (WSDLException e) {
            throw new RuntimeException(
                "Cannot instantiate WSDLFactory:" + e.getMessage());
        }

        try {
            DocumentBuilderFactory docBuilderFact = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getLocalName and getAttributeNS to return values
            // on parsed nodes.
            docBuilderFact.setNamespaceAware(true);
            docBuilder = docBuilderFact.newDocumentBuilder();
        } catch (Exception e) {
            throw new RuntimeException(
                "Cannot instantiate DocumentBuilder(Factory): " + e.getMessage());
        }
    }

    /**
     * Converts a Definition to a string.
     *
     * @param definition
     *            the Definition
     * @return a single string representing the definition.
     * @throws WSDLException
     */
    public static String writeWSDL(Definition definition)
        throws WSDLException {
        WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();
        // The whole document is buffered in memory before it is returned.
        StringWriter stringWriter = new StringWriter();
        wsdlWriter.writeWSDL(definition, stringWriter);
        return stringWriter.toString();
    }

    /**
     * Writes a Definition to a given writer.
     *
     * @param definition
     *            the Definition
     * @param wr
     *            the Writer
     * @throws WSDLException
     */
    public static void writeWSDL(Definition definition, Writer wr)
        throws WSDLException {
        WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();
        wsdlWriter.writeWSDL(definition, wr);
    }

    /**
     * Returns a WSDL Definition object from a string representation of
     * a WSDLDefinition and an additional contextURL used to resolve
     * relative URLs and entities.
     *
     * @param context
     *            the contextURL
     * @param wsdlURL
     *            the WSDL Definition
     * @return the Definition in a normalized form (all relative references
     *         resolved)
     * @throws WSDLException
     */
    public static Definition readWSDL(String context, String wsdlURL)
        throws WSDLException {
        WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
        return wsdlReader.readWSDL(context, wsdlURL);
    }

    /**
     * Returns a WSDL Definition object from a DOM Element representation of
     * a WSDLDefinition and an additional documentBaseURI used to resolve
     * relative URLs and entities.
     *
     * @param element
     *            the DOM representation
     * @param wsdlURL
     *            the WSDL Definition
     * @return the Definition in a normalized form (all relative references
     *         resolved)
     * @throws WSDLException
     */
    public static Definition readWSDL(Element element, String wsdlURL)
        throws WSDLException {
        WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
        // The reader takes the base URI first and the element second, the reverse of this method's
        // parameters.
        return wsdlReader.readWSDL(wsdlURL, element);
    }

    /**
     * Creates a new Definition.
     *
     * @return the new Definition
     */
    public static Definition newDefinition() {
        return wsdlFactory.newDefinition();
    }

    /**
     * Returns a <code>java.util.Map</code> of all used Definitions and its imports<br>
     * Key: <code>String</code> - documentBaseURI<br>
     * Value: <code>Definition</code> - the Definition mapped by its documentBaseURI<br>
     *
     * @param def
     *            the Definition to check
     * @return the Map of all used Definitions
     */
    public static Map flatGetDefinitions(Definition def) {
        // Walks the import graph depth first from def and keys each definition by its
        // documentBaseURI. A definition whose base URI equals one already stored replaces it,
        // including the root.
        Map flatMap = new HashMap(7);
        Stack defStack = new Stack();
        HashSet visited = new HashSet();
        defStack.push(def);

        while (!defStack.empty()) {
            Definition localDef = (Definition) defStack.pop();
            if (!visited.add(localDef)) {
                continue;
            }
            flatMap.put(localDef.getDocumentBaseURI(), localDef);
            Iterator importIter = localDef.getImports().values().iterator();

            while (importIter.hasNext()) {
                Iterator listIter = ((List) importIter.next()).iterator();

                while (listIter.hasNext()) {
                    Import localImport = (Import) listIter.next();

                    // Imports without a loaded definition are not followed here. flatGetSchemas
                    // reports them as external schemas instead.
                    if (localImport.getDefinition() != null) {
                        defStack.push(localImport.getDefinition());
                    }
                }
            }
        }

        return flatMap;
    }

    /**
     * Returns a <code>java.util.Map</code> of all available Bindings <br>
     * Key: <code>QName</code> - Binding QName<br>
     * Value: <code>Binding</code> - the Binding mapped by its QName<br>
     *
     * @param def
     *            the Definition to check
     * @return the Map of all available Bindings
     */
    public static Map flatGetBindings(Definition def) {
        // Merged with putAll over a HashMap of definitions. If two definitions declare the same
        // QName, whichever is visited last wins, and that visit order is unspecified. The same
        // applies to the messages, portTypes and services maps below.
        Map flatMap = new HashMap(30);
        Iterator defIter = flatGetDefinitions(def).values().iterator();

        while (defIter.hasNext()) {
            Definition localDef = (Definition) defIter.next();
            flatMap.putAll(localDef.getBindings());
        }

        return flatMap;
    }

    /**
     * Returns a <code>java.util.Map</code> of all available imports<br>
     * Key: <code>String</code> - documentBaseURI of a Definition<br>
     * Value: <code>Map</code> - the imports of that Definition<br>
     *
     * @param def
     *            the Definition to check
     * @return the Map of all available imports
     */
    public static Map flatGetImports(Definition def) {
        // Keyed by base URI. Each value is that definition's own import map, which maps namespace
        // to a list of Import.
        Map flatMap = new HashMap(30);
        Iterator defIter = flatGetDefinitions(def).values().iterator();

        while (defIter.hasNext()) {
            Definition localDef = (Definition) defIter.next();
            flatMap.put(localDef.getDocumentBaseURI(), localDef.getImports());
        }

        return flatMap;
    }

    /**
     * Returns a <code>java.util.Map</code> of all available Messages<br>
     * Key: <code>QName</code> - Message QName<br>
     * Value: <code>Message</code> - the Message mapped by its QName<br>
     *
     * @param def
     *            the Definition to check
     * @return the Map of all available Messages
     */
    public static Map flatGetMessages(Definition def) {
        Map flatMap = new HashMap(30);
        Iterator defIter = flatGetDefinitions(def).values().iterator();

        while (defIter.hasNext()) {
            Definition localDef = (Definition) defIter.next();
            flatMap.putAll(localDef.getMessages());
        }

        return flatMap;
    }

    /**
     * Returns a <code>java.util.Map</code> of all available PortTypes<br>
     * Key: <code>QName</code> - PortType QName<br>
     * Value: <code>PortType</code> - the PortType mapped by its QName<br>
     *
     * @param def
     *            the Definition to check
     * @return the Map of all available PortTypes
     */
    public static Map flatGetPortTypes(Definition def) {
        Map flatMap = new HashMap(30);
        Iterator defIter = flatGetDefinitions(def).values().iterator();

        while (defIter.hasNext()) {
            Definition localDef = (Definition) defIter.next();
            flatMap.putAll(localDef.getPortTypes());
        }

        return flatMap;
    }

    /**
     * Returns a <code>java.util.Map</code> of all available Services<br>
     * Key: <code>QName</code> - Service QName<br>
     * Value: <code>Service</code> - the Service mapped by its QName<br>
     *
     * @param def
     *            the Definition to check
     * @return the Map of all available Services
     */
    public static Map flatGetServices(Definition def) {
        Map flatMap = new HashMap(30);
        Iterator defIter = flatGetDefinitions(def).values().iterator();

        while (defIter.hasNext()) {
            Definition localDef = (Definition) defIter.next();
            flatMap.putAll(localDef.getServices());
        }

        return flatMap;
    }

    /**
     * Returns a <code>java.util.Map</code> of all available Types<br>
     * Key: <code>String</code> - DefinitionURI<br>
     * Value: <code>Types</code> - the Types mapped by its DefinitionURI<br>
     *
     * @param def
     *            the Definition to check
     * @return the Map of all available Types
     */
    public static Map flatGetTypes(Definition def) {
        // A definition without a types section maps to null.
        Map flatMap = new HashMap(30);
        Iterator defIter = flatGetDefinitions(def).values().iterator();

        while (defIter.hasNext()) {
            Definition localDef = (Definition) defIter.next();
            flatMap.put(localDef.getDocumentBaseURI(), localDef.getTypes());
        }

        return flatMap;
    }

    /**
     * Returns a <code>List</code> of all available inline and external schemas<br>
     *
     * @param def
     *            the Definition to check
     * @return the List of all available schemas
     * @throws MalformedURLException
     */
    public static List flatGetSchemas(Definition def)
        throws MalformedURLException {
        // pairs of entries: String - systemId,
        // followed by Element - the schema element (null for external schemas)
        List schemaDefinitions = new ArrayList();
        // The result is a flat list of pairs. An inline schema adds its definition's base URI and
        // its schema element. An external import adds its resolved URL and null. For example:
        // [baseURI, schemaElement, resolvedURL, null].
        Iterator defIter = flatGetDefinitions(def).values().iterator();

        while (defIter.hasNext()) {
            Definition localDef = (Definition) defIter.next();

            // get all schemas from inner xml
            Types types = localDef.getTypes();

            if (types != null) {
                List typeExts = types.getExtensibilityElements();
                Iterator typeExtIter = typeExts.iterator();

                while (typeExtIter.hasNext()) {
                    ExtensibilityElement ext = (ExtensibilityElement) typeExtIter.next();

                    if (ext instanceof UnknownExtensibilityElement) {
                        Element possibleSchema = ((UnknownExtensibilityElement) ext).getElement();

                        // Only the local name is compared, so any element named "schema" is taken
                        // regardless of namespace.
                        if (possibleSchema.getLocalName().equals("schema")) {
                            schemaDefinitions.add(localDef.getDocumentBaseURI());
                            schemaDefinitions.add(possibleSchema);
                        }
                    }
                }
            }

            // get all external schemas
            Map imports = localDef.getImports();

            if (imports != null) {
                Iterator importIter = imports.values().iterator();

                while (importIter.hasNext()) {
                    List importList = (List) importIter.next();
                    Iterator oneImportIter = importList.iterator();

                    while (oneImportIter.hasNext()) {
                        // only imports without a loaded definition are taken as schemas
                        Import oneImport = (Import) oneImportIter.next();

                        // An import with a loaded definition is a WSDL already reached through
                        // flatGetDefinitions. One with neither a definition nor a location is
                        // dropped. The location is resolved against the importing document's base
                        // URI.
                        if ((oneImport.getDefinition() == null) && (oneImport.getLocationURI() != null)) {
                            Endpoint endp = XmlUtil.createEndpoint(localDef.getDocumentBaseURI(),
                                    oneImport.getLocationURI());
                            schemaDefinitions.add(endp.toExternalForm());
                            schemaDefinitions.add(null);
                        }
                    }
                }
            }
        }

        return schemaDefinitions;
    }

    /**
     * Returns a <code>List</code> of all required, unknown ExtensibilityElements.
     *
     * @param def
     * @return the List of all required, unknown ExtensibilityElements
     */
    public static List flatGetRequiredUnknownExtElems(Definition def) {
        // Collects required unknown extension elements from the definition itself and its types.
        // It also covers bindings, binding operations with their input, output and faults,
        // services and ports. Port types and messages are not searched.
        List unknownList = new ArrayList();
        Iterator defIter = flatGetDefinitions(def).values().iterator();

        while (defIter.hasNext()) {
            Definition localDef = (Definition) defIter.next();
            localGetRequiredUnknownExtElems(unknownList, localDef.getExtensibilityElements());

            if (localDef.getTypes() != null) {
                localGetRequiredUnknownExtElems(unknownList,
                        localDef.getTypes().getExtensibilityElements());
            }

            Object[] bindings = localDef.getBindings().values().toArray();

            for (int i = 0; i < bindings.length; i++) {
                Binding binding = (Binding) bindings[i];
                localGetRequiredUnknownExtElems(unknownList, binding.getExtensibilityElements());

                Object[] operations = binding.getBindingOperations().toArray();

                for (int j = 0; j < operations.length; j++) {
                    BindingOperation operation = (BindingOperation) operations[j];
                    localGetRequiredUnknownExtElems(unknownList,
                            operation.getExtensibilityElements());

                    if (operation.getBindingInput() != null) {
                        localGetRequiredUnknownExtElems(unknownList,
                                operation.getBindingInput().getExtensibilityElements());
                    }

                    if (operation.getBindingOutput() != null) {
                        localGetRequiredUnknownExtElems(unknownList,
                                operation.getBindingOutput().getExtensibilityElements());
                    }

                    Object[] faults = operation.getBindingFaults().values().toArray();

                    for (int k = 0; k < faults.length; k++) {
                        BindingFault fault = (BindingFault) faults[k];
                        localGetRequiredUnknownExtElems(unknownList,
                                fault.getExtensibilityElements());
                    }
                }
            }

            Object[] services = localDef.getServices().values().toArray();

            for (int i = 0; i < services.length; i++) {
                Service service = (Service) services[i];
                localGetRequiredUnknownExtElems(unknownList, service.getExtensibilityElements());

                Object[] ports = service.getPorts().values().toArray();

                for (int j = 0; j < ports.length; j++) {
                    localGetRequiredUnknownExtElems(unknownList,
                            ((Port) ports[j]).getExtensibilityElements());
                }
            }
        }

        return unknownList;
    }

    /**
     * Only UnknownExtensibilityElements whose required flag is explicitly TRUE are added. A null
     * flag counts as not required.
     */
    private static final void localGetRequiredUnknownExtElems(List unknownList, List extElems) {
        Iterator extIter = extElems.iterator();

        while (extIter.hasNext()) {
            ExtensibilityElement extEl = (ExtensibilityElement) extIter.next();

            if ((extEl instanceof UnknownExtensibilityElement) &&
                    (extEl.getRequired() != null) && extEl.getRequired().booleanValue()) {
                unknownList.add(extEl);
            }
        }
    }

    /**
     * This method checks syntactic correctness of a WSDL.
     *
     * @param globalMap
     * @throws WSDLException
     */
    public static void checkWSDLSyntax(Map globalMap)
        throws WSDLException {
        // The map must hold these four keys. The message, portType and binding maps contain
        // references that no definition resolved. Any entry left in them is an undefined
        // reference, and only the first one found is reported.
        Map definitions = (Map) globalMap.get("definitions");
        Map messages = (Map) globalMap.get("message");
        Map portTypes = (Map) globalMap.get("portType");
        Map bindings = (Map) globalMap.get("binding");

        // undefined references
        // if a message is still in the global message hashmap,
        // it's referenced from wsdl but not defined.
        if (!messages.isEmpty()) {
            Message message = (Message) messages.values().iterator().next();
            throw new WSDLException("INVALID_WSDL",
                "Referenced message not found: '" + message.getQName() + "'");
        }

        // same for portType
        if (!portTypes.isEmpty()) {
            PortType portType = (PortType) portTypes.values().iterator().next();
            throw new WSDLException("INVALID_WSDL",
                "Referenced portType not found: '" + portType.getQName() +
                "'");
        }

        // same for binding
        if (!bindings.isEmpty()) {
            Binding binding = (Binding) bindings.values().iterator().next();
            throw new WSDLException("INVALID_WSDL",
                "Referenced binding not found: '" + binding.getQName() + "'");
        }

        // iterate all wsdls
        Iterator defIter = definitions.values().iterator();

        while (defIter.hasNext()) {
            Definition def = (Definition) defIter.next();

            // iterate all porttypes
            Iterator pTypeIter = def.getPortTypes().values().iterator();

            while (pTypeIter.hasNext()) {
                PortType portType = (PortType) pTypeIter.next();

                // These maps are created once per port type, not per operation. So input names,
                // and likewise output names, must be unique across all operations of a port type.
                // For example, two request-response operations named "foo" with unnamed inputs
                // both yield "fooRequest" and fail.
                Map inputMap = new HashMap();
                Map outputMap = new HashMap();

                // operation
                // -- unique names --
                // iterate all operations
                Iterator opIter = portType.getOperations().iterator();

                while (opIter.hasNext()) {
                    Operation operation = (Operation) opIter.next();

                    // detect undefined operations
                    if (operation.isUndefined()) {
                        throw new WSDLException("INVALID_WSDL",
                            "Referenced operation not found: '" +
                            operation.getName() + "' in PortType: '" +
                            portType.getQName() + "'");
                    }

                    OperationType operationType = operation.getStyle();
                    Input input = operation.getInput();
                    Output output = operation.getOutput();

                    // uniqueness of input names
                    if (input != null) {
                        String inputName = input.getName();

                        // An unnamed input gets a default name from the operation type. For a
                        // request-response operation "foo" the input becomes "fooRequest" and the
                        // output "fooResponse". For solicit-response the input becomes
                        // "fooResponse" and the output "fooSolicit". For any other type both are
                        // named "foo".
                        if ((inputName == null) || (inputName.length() == 0)) {
                            if (operationType.equals(OperationType.REQUEST_RESPONSE)) {
                                inputName = operation.getName() + "Request";
                            }
                            else if (operationType.equals(OperationType.SOLICIT_RESPONSE)) {
                                inputName = operation.getName() + "Response";
                            }
                            else {
                                inputName = operation.getName();
                            }
                        }

                        // put returns the earlier mapping, so a non-null result means this name
                        // was already used in this port type.
                        if (inputMap.put(inputName, input) != null) {
                            throw new WSDLException("INVALID_WSDL",
                                "Duplicated input: '" + inputName +
                                "' in operation: '" + operation.getName() +
                                "' in portType: '" + portType.getQName() +
                                "'");
                        }
                    }

                    // uniqueness of output names
                    if (output != null) {
                        String outputName = output.getName();

                        if ((outputName == null) ||
                                (outputName.length() == 0)) {
                            if (operationType.equals(OperationType.REQUEST_RESPONSE)) {
                                outputName = operation.getName() + "Response";
                            }
                            else if (operationType.equals(OperationType.SOLICIT_RESPONSE)) {
                                outputName = operation.getName() + "Solicit";
                            }
                            else {
                                outputName = operation.getName();
                            }
                        }

                        if (outputMap.put(outputName, output) != null) {
                            throw new WSDLException("INVALID_WSDL",
                                "Duplicated output: '" + outputName +
                                "' in operation: '" + operation.getName() +
                                "' in portType: '" + portType.getQName() +
                                "'");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the locationURI of a given SOAPAddress extensibilitylement
     *
     * @param     port        The port which contains the extensibilitylement.
     * @return    The ServiceLocation (Endpoint) of this Port-Element, or
     *            if not a SOAP-Port return null.
     */
    public static String getSOAPAddressLocationURI(Port port) {
        // The first SOAPAddress among the port's extension elements wins. Without one the result
        // is null.
        String ret = null;
        Iterator extEL = port.getExtensibilityElements().iterator();

        while (extEL.hasNext()) {
            ExtensibilityElement extE = (ExtensibilityElement) extEL.next();

            if (extE instanceof SOAPAddress) {
                SOAPAddress soapAddr = (SOAPAddress) extE;
                ret = soapAddr.getLocationURI();
                break;
            }
        }

        return ret;
    }

    /**
     * Get the ordered elements for argument input and output.
     *
     * @param inputMessage the input message to the operation
     * @param outputMessage  the output message to the operation
     * @return the combined list of arguments.
     */
    public static List getOrdering(Message inputMessage, Message outputMessage) {
        // Returns part names: every input part, then the output parts after the first, dropping
        // names already seen. For example, input (a, b) and output (r, b, c) give [a, b, c]. A
        // null message contributes no parts.
        List inputParts;

        if (inputMessage != null) {
            inputParts = inputMessage.getOrderedParts(null);
        }
        else {
            inputParts = new ArrayList();
        }

        // Output message may be null
        List outputParts;

        if (outputMessage != null) {
            outputParts = outputMessage.getOrderedParts(null);
        }
        else {
            outputParts = new ArrayList();
        }

        HashSet processedNames = new HashSet();
        List ret = new ArrayList();

        Iterator inputIter = inputParts.iterator();

        while (inputIter.hasNext()) {
            Part part = (Part) inputIter.next();
            String name = part.getName();

            if (!processedNames.contains(name)) {
                ret.add(name);
                processedNames.add(name);
            }
        }

        Iterator outputIter = outputParts.iterator();

        // The first output part is taken as the return value and is never added, even if no input
        // part has its name.
        if (outputIter.hasNext()) { // skip return value
            outputIter.next();
        }

        while (outputIter.hasNext()) {
            Part part = (Part) outputIter.next();

            String name = part.getName();

            if (!processedNames.contains(name)) {
                ret.add(name);
                processedNames.add(name);
            }
        }

        return ret;
    }
}
