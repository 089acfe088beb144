/*
 * Converts between a DOM tree of a package deployment descriptor and the descriptor object model,
 * in both directions. Parsing enters at parseNode, which handles the root's license, namespaces
 * and attributes, then walks the tree recursively. For each element, createObject builds a part
 * object by local name and records it in a map keyed by DOM element. It fills the object through
 * parseAttributes and parseElements, and bindObject attaches it to the object of the parent
 * element, so a parent must be built before its children. References that cannot be found during
 * the walk are kept as QNames and later resolved by finalizeDescriptor. unparseToDOM goes the
 * other way, writing one element per part and collecting the namespaces that need prefixes in an
 * UnparsingNamespaces object, whose declarations are added to the root at the end.
 */
package com.ixretia.wasp.dd.xml;

import com.ixretia.wasp.dd.BadQNameFormatException;
import com.ixretia.wasp.dd.ClientProcessingImpl;
import com.ixretia.wasp.dd.ConfigurationImpl;
import com.ixretia.wasp.dd.DependencyImpl;
import com.ixretia.wasp.dd.DeploymentDescriptorImpl;
import com.ixretia.wasp.dd.DocumentationImpl;
import com.ixretia.wasp.dd.ExportImpl;
import com.ixretia.wasp.dd.FaultSerializationImpl;
import com.ixretia.wasp.dd.HeaderProcessorImpl;
import com.ixretia.wasp.dd.InterceptorImpl;
import com.ixretia.wasp.dd.ModuleImpl;
import com.ixretia.wasp.dd.NoNamespaceDefinedException;
import com.ixretia.wasp.dd.PackagerImpl;
import com.ixretia.wasp.dd.ProcessingImpl;
import com.ixretia.wasp.dd.SchemaImpl;
import com.ixretia.wasp.dd.SerializationImpl;
import com.ixretia.wasp.dd.ServerProcessingImpl;
import com.ixretia.wasp.dd.ServiceClientImpl;
import com.ixretia.wasp.dd.ServiceEndpointImpl;
import com.ixretia.wasp.dd.ServiceInstanceImpl;
import com.ixretia.wasp.dd.ServiceMediatorImpl;
import com.ixretia.wasp.dd.TransportImpl;
import com.ixretia.wasp.dd.TypeMappingImpl;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.ClientProcessing;
import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.DocumentablePart;
import org.ixretia.wasp.dd.Documentation;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Export;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Module;
import org.ixretia.wasp.dd.NamedPart;
import org.ixretia.wasp.dd.OrderedPart;
import org.ixretia.wasp.dd.Packager;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Schema;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.ServerProcessing;
import org.ixretia.wasp.dd.ServiceClient;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;
import org.ixretia.wasp.dd.ServiceMediator;
import org.ixretia.wasp.dd.Transport;
import org.ixretia.wasp.dd.TypeMapping;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * With the help of this class root Element with specified name is located and then
 * DOM model is parsed and the deployment descriptor is filled in accordingly. Also
 * it's possible to do the process in inverse order and from the deployment descriptor
 * object a DOM model is created.
 */
public class XMLUtils {
    /**
     * Shared by every call of unparseToDOM, which asks it for a fresh DocumentBuilder each time;
     * parsing never uses it, since parseNode works on a DOM that the caller has already built.
     */
    private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    // NAMESPACES
    public static final String NAMESPACE_SCHEMA =
        "http://www.w3.org/2001/XMLSchema";
    /**
     * Registered under the alias xsi by unparseToDOM, so that the root's xsi:schemaLocation
     * attribute gets a matching xmlns:xsi declaration from the final namespace loop.
     */
    public static final String NAMESPACE_SCHEMA_INSTANCE =
        "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Every element below the root, except the contents of a config element, must carry this
     * namespace: createObject rejects any element outside it, and parseElements rejects such child
     * elements too. unparseToDOM declares it as the root's default namespace.
     */
    public static final String NAMESPACE_PACKAGE =
        "http://ixretia.com/wasp/package/1.0";

    // GENERAL ELEMENTS
    public static final String ELEMENT_DEPLOYMENT_DESCRIPTOR = "package";
    /**
     * Serves as the packager's name subelement and as the item reported when a packager's name is
     * empty. It is in IGNORED_ELEMENTS, so createObject accepts the subelement, whose text
     * parseElements has already stored on the packager.
     */
    public static final String ELEMENT_NAME = "name";

    // NAMED PARTS
    public static final String ELEMENT_PACKAGE = "package";
    public static final String ELEMENT_PACKAGER = "packager";
    public static final String ELEMENT_SERIALIZATION = "serialization";
    public static final String ELEMENT_FAULT_SERIALIZATION =
        "fault-serialization";
    public static final String ELEMENT_SERVICE_MEDIATOR = "service-mediator";
    public static final String ELEMENT_EXPORT = "export";
    public static final String ELEMENT_INTERCEPTOR = "interceptor";
    public static final String ELEMENT_SERVICE_ENDPOINT = "service-endpoint";
    public static final String ELEMENT_SERVICE_INSTANCE = "service-instance";
    public static final String ELEMENT_SERVICE_CLIENT = "service-client";
    public static final String ELEMENT_PROCESSING = "processing";
    public static final String ELEMENT_SERVER_PROCESSING = "server-processing";
    public static final String ELEMENT_CLIENT_PROCESSING = "client-processing";
    public static final String ELEMENT_TRANSPORT = "transport";
    public static final String ELEMENT_TYPE_MAPPING = "type-mapping";
    public static final String ELEMENT_MODULE = "module";
    public static final String ELEMENT_DEPENDENCY = "dependency";
    public static final String ELEMENT_HEADER_PROCESSOR = "header-processor";

    // LICENSE AND DOCUMENTATION
    public static final String ELEMENT_LICENSE = "license";
    public static final String ELEMENT_DISPLAY_NAME = "display-name";
    public static final String ELEMENT_DESCRIPTION = "description";
    public static final String ELEMENT_DOCUMENTATION = "documentation";
    public static final String ELEMENT_SMALL_ICON = "small-icon";
    public static final String ELEMENT_LARGE_ICON = "large-icon";

    // PACKAGER ELEMENTS (subelements of "packager" element)
    public static final String ELEMENT_EMAIL = "email";
    public static final String ELEMENT_COMPANY = "company";
    public static final String ELEMENT_URL = "url";

    // PROCESSING PART ELEMENTS
    public static final String ELEMENT_USE = "use";
    /**
     * Each config element under a configuration becomes a ConfigImpl whose child elements are kept
     * as raw DOM elements; checkConfiguration also looks for this name by tag name.
     */
    public static final String ELEMENT_CONFIG = "config";
    /**
     * Parsed into a SchemaImpl by createObject and written back by unparseSchemaToDOM with
     * location and namespaceURI attributes.
     */
    public static final String ELEMENT_SCHEMA = "schema";

    // SERVICE ENDPOINT ELEMENTS
    public static final String ELEMENT_WSDL = "wsdl";

    // SERVICE CLIENT ELEMENTS
    public static final String ELEMENT_CONTEXT_PATH = "context-path";

    // MODULE ELEMENTS
    public static final String ELEMENT_TYPE = "type";
    /**
     * unparseToDOM writes the descriptor's location under this name; on reading, the name is in
     * IGNORED_ELEMENTS, so the element is accepted and its text dropped.
     */
    public static final String ELEMENT_LOCATION = "location";

    // OBSOLETE ELEMENTS (not read anymore, but exists in old packages)
    public static final String ELEMENT_PARAMS = "params";

    // CONFIGURATION
    public static final String ELEMENT_CONFIGURATION = "configuration";

    // ATTRIBUTES
    public static final String ATTR_CLIENT_PACKAGE = "client-package";
    public static final String ATTR_LIBRARY = "library";
    public static final String ATTR_NAME = "name";
    /**
     * Doubles as the alias for the default namespace: searchXmlns, valueToQName and the final loop
     * of unparseToDOM treat an alias of xmlns as the unprefixed declaration.
     */
    public static final String ATTR_XMLNS = "xmlns";
    public static final String ATTR_IMPLEMENTATION_CLASS =
        "implementation-class";
    public static final String ATTR_SERIALIZATION_CLASS = "serializer-class";
    public static final String ATTR_DESERIALIZATION_CLASS =
        "deserializer-class";
    public static final String ATTR_SERIALIZED_CLASS = "serialized-class";
    public static final String ATTR_SERIALIZED_TYPE = "serialized-type";
    public static final String ATTR_SERIALIZED_EXCEPTION_CLASS =
        "serialized-exception-class";
    public static final String ATTR_FAULT_CODE = "fault-code";
    public static final String ATTR_FAULT_ACTOR = "fault-actor";
    public static final String ATTR_FAULT_DETAIL = "fault-detail";
    /**
     * Required on the root by checkRequiredParams and by unparseToDOM; convertIntoArray uses its
     * value as the namespace of unprefixed names.
     */
    public static final String ATTR_TARGET_NAMESPACE = "targetNamespace";
    public static final String ATTR_VERSION = "version";
    public static final String ATTR_PUSH = "push";
    public static final String ATTR_IGNORE_PUSHED = "ignore-pushed";
    /**
     * Holds a prefixed name read through valueToQName, from use elements by createObject and from
     * dependency elements by parseAttributes, so an unprefixed ref takes the default namespace in
     * scope.
     */
    public static final String ATTR_REF = "ref";
    /**
     * Whitespace-separated tokens; interceptors honour in and out, header processors also in-fault
     * and out-fault, and unknown tokens are skipped.
     */
    public static final String ATTR_DIRECTION = "direction";
    public static final String ATTR_NEEDS_BODY = "needs-body";
    public static final String ATTR_NAMESPACE_URI = "namespaceURI";
    public static final String ATTR_PATH = "path";
    public static final String ATTR_PROTOCOL = "protocol";
    public static final String ATTR_TRANSPORT = "transport";
    public static final String ATTR_SERVICE_INSTANCE = "service-instance";
    public static final String ATTR_PROCESSING = "processing";
    public static final String ATTR_SERVER_PROCESSING = "server-processing";
    public static final String ATTR_CLIENT_PROCESSING = "client-processing";
    public static final String ATTR_ENABLE_SMART_STUBS = "enable-smart-stubs";
    public static final String ATTR_URI = "uri";
    public static final String ATTR_SERVICE = "service";
    public static final String ATTR_PORT_TYPE = "port-type";
    public static final String ATTR_MAPS_TO = "maps-to";
    /**
     * Both part-order attributes hold whitespace-separated names, read by convertIntoArray and
     * written by unparsePartsToDOM; unprefixed names take the target namespace on reading.
     */
    public static final String ATTR_FOLLOWING_PARTS = "following-parts";
    public static final String ATTR_PRECEDING_PARTS = "preceding-parts";
    public static final String ATTR_JAVA_SIGNATURE = "java-signature";
    public static final String ATTR_WSDL_NAME = "wsdl-name";
    public static final String ATTR_WSDL_INPUT = "wsdl-input";
    public static final String ATTR_WSDL_OUTPUT = "wsdl-output";
    public static final String ATTR_LOCATION = "location";
    public static final String ATTR_SCHEMA = "schema";
    /**
     * max-instances, default-ttl and async-timeout are read with new Integer, so their values must
     * be decimal integers.
     */
    public static final String ATTR_MAX_INSTANCES = "max-instances";
    public static final String ATTR_PRELOAD = "preload";
    public static final String ATTR_INSTANTIATION_METHOD =
        "instantiation-method";
    public static final String ATTR_MODE = "mode";
    public static final String ATTR_OVERRIDE = "override";
    public static final String ATTR_LANGUAGE = "language";
    public static final String ATTR_SCHEMA_LOCATION = "schemaLocation";
    public static final String ATTR_URL = "url";
    public static final String ATTR_DEFAULT_TTL = "default-ttl";
    public static final String ATTR_ASYNC_PROTOCOL = "async-protocol";
    public static final String ATTR_ASYNC_TIMEOUT = "async-timeout";
    public static final String ATTR_TYPE = "type";
    /**
     * Only the value get is recognised for this attribute, on reading and on writing.
     */
    public static final String ATTR_OTHER_METHODS = "other-methods";
    /**
     * Also listed in IGNORED_ELEMENTS, although parsing reads it as a header processor attribute
     * and never as an element.
     */
    public static final String ATTR_UNDERSTANDS = "understands";

    // ATTRIBUTES VALUES
    public static final String VALUE_IN = "in";
    public static final String VALUE_OUT = "out";
    /**
     * Boolean attributes compare against these exact lowercase strings; values such as TRUE or 1
     * match neither and leave the property unchanged.
     */
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";
    /**
     * The two fault tokens are recognised only for header processors; an interceptor direction of
     * in-fault is skipped like any unknown token.
     */
    public static final String VALUE_IN_FAULT = "in-fault";
    public static final String VALUE_OUT_FAULT = "out-fault";
    public static final String VALUE_INSTANTIATION_SHARED = "shared";
    public static final String VALUE_INSTANTIATION_PER_CLIENT = "per-client";
    /**
     * parseAttributes maps always to override 1 and never to override 2; not-modified and any
     * other text leave the config's override as it was, and unparseConfigurationToDOM writes
     * nothing for other override numbers.
     */
    public static final String VALUE_OVERRIDE_ALWAYS = "always";
    public static final String VALUE_OVERRIDE_NEVER = "never";
    public static final String VALUE_OVERRIDE_IFNOTMODIFIED = "not-modified";
    /**
     * Same text as ATTR_XMLNS; compared with alias names, it marks the default namespace.
     */
    public static final String VALUE_XMLNS = ATTR_XMLNS;
    public static final String VALUE_NS = "ns";
    public static final String VALUE_WSDLNS = "wsdlns";
    public static final String VALUE_PORTNS = "portns";
    public static final String VALUE_TYPENS = "typens";
    public static final String VALUE_JAVA = "java";
    public static final String VALUE_XML = "xml";
    public static final String VALUE_RAW = "raw";
    public static final String VALUE_GET = "get";

    // list of elements that should be ignored
    public static final HashSet IGNORED_ELEMENTS = new HashSet();
    static {
        // Names that createObject accepts without building an object. Such an element is still
        // walked by parseNode, and its content is read elsewhere if at all, for example by
        // parseElements on the parent object or by the license lookup in parseNode.
        IGNORED_ELEMENTS.add("package");
        IGNORED_ELEMENTS.add("license");
        IGNORED_ELEMENTS.add("display-name");
        IGNORED_ELEMENTS.add("description");
        IGNORED_ELEMENTS.add("small-icon");
        IGNORED_ELEMENTS.add("large-icon");
        IGNORED_ELEMENTS.add(ELEMENT_NAME);
        IGNORED_ELEMENTS.add(ELEMENT_EMAIL);
        IGNORED_ELEMENTS.add(ELEMENT_COMPANY);
        IGNORED_ELEMENTS.add(ELEMENT_URL);
        IGNORED_ELEMENTS.add(ELEMENT_USE);
        IGNORED_ELEMENTS.add(ELEMENT_SCHEMA);
        IGNORED_ELEMENTS.add(ATTR_UNDERSTANDS);
        IGNORED_ELEMENTS.add(ELEMENT_WSDL);
        IGNORED_ELEMENTS.add(ELEMENT_CONTEXT_PATH);
        IGNORED_ELEMENTS.add(ELEMENT_TYPE);
        IGNORED_ELEMENTS.add(ELEMENT_LOCATION);
        IGNORED_ELEMENTS.add(ELEMENT_PARAMS);
    }

    /**
     * Finds text value in given Element (if any).
     */
    public static String getTextValue(Element e) {
        // A null element gives null, as does an element with no direct text child.
        if (e == null) {
            return null;
        }
        NodeList nodelist = e.getChildNodes();
        // Only the first direct child of type TEXT_NODE counts: for <a>x<!--c-->y</a> the result
        // is "x", and CDATA children or text inside nested elements are not read.
        for (int i = 0; i < nodelist.getLength(); i++) {
            Node n = nodelist.item(i);
            if (n.getNodeType() == n.TEXT_NODE) {
                return n.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Looks up namespaces.
     */
    public static HashMap lookupNamespaces(Element e) {
        // Maps namespace URI to alias, not alias to URI, using only the xmlns:alias declarations
        // made on e itself; a plain xmlns default declaration has no colon and is skipped.
        // Example: xmlns:tns="urn:t" on e yields the entry urn:t -> tns.
        HashMap namespaces = new HashMap();
        NamedNodeMap rnm = e.getAttributes();
        for (int i = 0; i < rnm.getLength(); i++) {
            Attr a = (Attr) rnm.item(i);
            String xmlnsAlias = a.getName();
            String namespaceURI = a.getValue();
            if (hasQNameForm(xmlnsAlias)) {
                int index = getQNameSeparatorIndex(xmlnsAlias);
                if (VALUE_XMLNS.equals(xmlnsAlias.substring(0, index))) {
                    String alias =
                        xmlnsAlias.substring(index + 1, xmlnsAlias.length());
                    // When two prefixes are bound to the same URI, the one whose attribute comes
                    // later in the attribute map overwrites the earlier.
                    namespaces.put(namespaceURI, alias);
                }
            }
        }
        return namespaces;
    }

    /**
     * Parses attributes of given Element and stores the information to
     * given parseable element.
     *
     * @param o the parseable element to store information
     * @param e the Element
     */
    public static void parseAttributes(DeploymentDescriptor dd, Element e, Object o)
    throws DuplicatedNameException, BadQNameFormatException,
    MalformedURLException, NoNamespaceDefinedException, DeploymentException {

        // One pass over the attributes of e. Each attribute is routed by the runtime class of o,
        // the first matching instanceof branch wins, and attribute names not listed for that class
        // are skipped without error.
        NamedNodeMap rnm = e.getAttributes();
        for (int i = 0; i < rnm.getLength(); i++) {
            Attr a = (Attr) rnm.item(i);

            String name = a.getName();
            String value = a.getValue();

            // Root attributes; parseNode passes the descriptor both as dd and as o here.
            if (o instanceof DeploymentDescriptorImpl) {

                if (ATTR_NAME.equals(name)) {
                    ((DeploymentDescriptor) o).setName(value);

                } else if (ATTR_TARGET_NAMESPACE.equals(name)) {
                    ((DeploymentDescriptor) o).setTargetNamespace(value);

                } else if (ATTR_VERSION.equals(name)) {
                    ((DeploymentDescriptor) o).setVersion(value);

                } else if (VALUE_XMLNS.equals(name)) {
                    ((DeploymentDescriptorImpl) o).setDefaultXmlns(value);

                } else if (ATTR_CLIENT_PACKAGE.equals(name)) {
                    // client-package and library can only be switched on: any value other than
                    // true leaves the flag as the descriptor already had it.
                    if (VALUE_TRUE.equals(value)) {
                        ((DeploymentDescriptor) o).setClientPackage(true);
                    }
                } else if (ATTR_LIBRARY.equals(name)) {
                    if (VALUE_TRUE.equals(value)) {
                        ((DeploymentDescriptor) o).setLibrary(true);
                    }
                }
            } else if (o instanceof DocumentationImpl) {

                // A URL that Endpoint cannot parse throws MalformedURLException, which parseNode
                // wraps in a DeploymentException.
                if (ATTR_URL.equals(name)) {
                    ((DocumentationImpl) o).setURL(new Endpoint(value));
                }
            } else if (o instanceof SerializationImpl) {

                // serialized-type goes through valueToQName, so an unprefixed value takes the
                // default namespace in scope at e, while the part-order lists use
                // convertIntoArray, where an unprefixed name takes the target namespace. Example:
                // with xmlns set to the package namespace and targetNamespace urn:p,
                // serialized-type="Foo" lands in the package namespace but following-parts="Foo"
                // gives {urn:p}Foo.
                if (ATTR_NAME.equals(name)) {
                    ((SerializationImpl) o).setName(value);

                } else if (ATTR_SERIALIZATION_CLASS.equals(name)) {
                    ((SerializationImpl) o).setSerializerClass(value);

                } else if (ATTR_DESERIALIZATION_CLASS.equals(name)) {
                    ((SerializationImpl) o).setDeserializerClass(value);

                } else if (ATTR_SERIALIZED_CLASS.equals(name)) {
                    ((SerializationImpl) o).setSerializedClass(value);

                } else if (ATTR_SERIALIZED_TYPE.equals(name)) {
                    ((SerializationImpl) o).setSerializedType(valueToQName(dd, e, a));

                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((SerializationImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value));

                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((SerializationImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value));
                }
            } else if (o instanceof FaultSerializationImpl) {

                // fault-actor is kept as plain text; fault-code and fault-detail are resolved into
                // QNames against the namespace declarations in scope at e.
                if (ATTR_NAME.equals(name)) {
                    ((FaultSerializationImpl) o).setName(value);

                } else if (ATTR_SERIALIZATION_CLASS.equals(name)) {
                    ((FaultSerializationImpl) o).setSerializerClass(value);

                } else if (ATTR_DESERIALIZATION_CLASS.equals(name)) {
                    ((FaultSerializationImpl) o).setDeserializerClass(value);

                } else if (ATTR_SERIALIZED_EXCEPTION_CLASS.equals(name)) {
                    ((FaultSerializationImpl) o).setSerializedExceptionClass(value);

                } else if (ATTR_FAULT_CODE.equals(name)) {
                    ((FaultSerializationImpl) o).setFaultCode(valueToQName(dd, e, a));

                } else if (ATTR_FAULT_ACTOR.equals(name)) {
                    ((FaultSerializationImpl) o).setFaultActor(value);

                } else if (ATTR_FAULT_DETAIL.equals(name)) {
                    ((FaultSerializationImpl) o).setFaultDetail(valueToQName(dd, e, a));

                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((FaultSerializationImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value));

                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((FaultSerializationImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value));
                }
            } else if (o instanceof ServiceMediatorImpl) {

                // Only name, implementation class and the two ordering lists are read for a
                // service mediator.
                if (ATTR_NAME.equals(name)) {
                    ((ServiceMediatorImpl) o).setName(value);

                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ((ServiceMediatorImpl) o).setImplementationClass(value);

                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((ServiceMediatorImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value));

                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((ServiceMediatorImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value));
                }
            } else if (o instanceof ExportImpl) {

                // push is only ever switched on; push="false" leaves the export as created.
                if (ATTR_PUSH.equals(name)) {
                    if (VALUE_TRUE.equals(value)) {
                        ((ExportImpl) o).setPush(true);
                    }
                }
            } else if (o instanceof InterceptorImpl) {

                if (ATTR_NAME.equals(name)) {
                        ((InterceptorImpl) o).setName(value);

                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ((InterceptorImpl) o).setImplementationClass(value);

                } else if (ATTR_DIRECTION.equals(name)) {
                    // useDefault stays true until a recognised token appears, so an empty value or
                    // one made only of unknown words changes nothing. The true values set inside
                    // the loop are then overwritten by the exact pair below.
                    boolean useDefault = true;
                    boolean newIn = false;
                    boolean newOut = false;
                    StringTokenizer st = new StringTokenizer(value);
                    while (st.hasMoreTokens()) {
                        String dir = st.nextToken();
                        if (VALUE_IN.equals(dir)) {
                            ((InterceptorImpl) o).setProcessingInMessages(true);
                            newIn = true;
                            useDefault = false;
                        } else if (VALUE_OUT.equals(dir)) {
                            ((InterceptorImpl) o).setProcessingOutMessages(true);
                            newOut = true;
                            useDefault = false;
                        }
                    }
                    // Example: direction="out" sets in false and out true, "in out" sets both
                    // true, and "both" keeps whatever the interceptor already had.
                    if (!useDefault) {
                        ((InterceptorImpl) o).setProcessingInMessages(newIn);
                        ((InterceptorImpl) o).setProcessingOutMessages(newOut);
                    }
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((InterceptorImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value));

                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((InterceptorImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value));
                }
            } else if (o instanceof HeaderProcessorImpl) {

                if (ATTR_NAME.equals(name)) {
                        ((HeaderProcessorImpl) o).setName(value);

                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ((HeaderProcessorImpl) o).setImplementationClass(value);

                } else if (ATTR_DIRECTION.equals(name)) {
                    // Same scheme as for interceptors but with four flags, all written together
                    // once any token is recognised. Example: "in out-fault" gives in true, out
                    // false, in-fault false and out-fault true.
                    boolean useDefault = true;
                    boolean newIn = false;
                    boolean newOut = false;
                    boolean newInFault = false;
                    boolean newOutFault = false;
                    StringTokenizer st = new StringTokenizer(value);
                    while (st.hasMoreTokens()) {
                        String dir = st.nextToken();
                        if (VALUE_IN.equals(dir)) {
                            newIn = true;
                            useDefault = false;
                        } else if (VALUE_OUT.equals(dir)) {
                            newOut = true;
                            useDefault = false;
                        } else if (VALUE_IN_FAULT.equals(dir)) {
                            newInFault = true;
                            useDefault = false;
                        } else if (VALUE_OUT_FAULT.equals(dir)) {
                            newOutFault = true;
                            useDefault = false;
                        }
                    }
                    if (!useDefault) {
                        ((HeaderProcessorImpl) o).setProcessingInMessages(newIn);
                        ((HeaderProcessorImpl) o).setProcessingOutMessages(newOut);
                        ((HeaderProcessorImpl) o).setProcessingInFaultMessages(newInFault);
                        ((HeaderProcessorImpl) o).setProcessingOutFaultMessages(newOutFault);
                    }
                } else if (ATTR_NEEDS_BODY.equals(name)) {
                    // Only the exact strings true and false change the flag; other text keeps the
                    // current value.
                    if (VALUE_TRUE.equals(value)) {
                        ((HeaderProcessorImpl) o).setNeedsBody(true);
                    } else if (VALUE_FALSE.equals(value)) {
                        ((HeaderProcessorImpl) o).setNeedsBody(false);
                    }
                } else if (ATTR_UNDERSTANDS.equals(name)) {
                    // Each whitespace-separated name is resolved by convertIntoArray, so
                    // unprefixed headers fall into the target namespace, and each is added in the
                    // order written.
                    QName[] understands = convertIntoArray(dd, e, a, value);
                    for(int j = 0; j<understands.length; j++) {
                        ((HeaderProcessorImpl) o).addUnderstoodHeader(understands[j]);
                    }
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((HeaderProcessorImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value));

                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((HeaderProcessorImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value));
                }
            } else if (o instanceof DependencyImpl) {

                // ref must resolve now, since valueToQName throws when its prefix or the default
                // namespace is undeclared; location must be a URL that Endpoint accepts.
                if (ATTR_REF.equals(name)) {
                    ((DependencyImpl) o).setReferredName(valueToQName(dd, e, a));
                } else if (ATTR_VERSION.equals(name)) {
                    ((DependencyImpl) o).setRequiredVersion(value);
                } else if (ATTR_LOCATION.equals(name)) {
                    ((DependencyImpl) o).setLocation(new Endpoint(value));
                }
            } else if (o instanceof ModuleImpl) {

                if (ATTR_NAME.equals(name)) {
                    ((ModuleImpl) o).setName(value);

                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ((ModuleImpl) o).setImplementationClass(value);
                }
            } else if (o instanceof ServiceEndpointImpl) {

                if (ATTR_NAME.equals(name)) {
                    ((ServiceEndpointImpl) o).setName(value);

                } else if (ATTR_PATH.equals(name)) {
                    ((ServiceEndpointImpl) o).setPath(value);

                } else if (ATTR_TYPE.equals(name)) {
                    // Only java, xml and raw map to a type constant; any other text leaves the
                    // type the endpoint already has.
                    if (VALUE_JAVA.equals(value)) {
                        ((ServiceEndpointImpl) o).setType(ServiceEndpoint.TYPE_JAVA);
                    } else if (VALUE_XML.equals(value)) {
                        ((ServiceEndpointImpl) o).setType(ServiceEndpoint.TYPE_XML);
                    } else if (VALUE_RAW.equals(value)) {
                        ((ServiceEndpointImpl) o).setType(ServiceEndpoint.TYPE_RAW);
                    }
                } else if (ATTR_OTHER_METHODS.equals(name)) {
                    // Only get is recognised; other values leave the endpoint's other methods
                    // unchanged.
                    if (VALUE_GET.equals(value)) {
                        ((ServiceEndpointImpl) o).setOtherMethods(ServiceEndpoint.OTHER_METHODS_GET);
                    }
                } else if (ATTR_PROTOCOL.equals(name)) {
                    ((ServiceEndpointImpl) o).setProtocol(value);

                } else if (ATTR_PROCESSING.equals(name)) {
                    // References are looked up now, in this descriptor and in those reached
                    // through its dependencies. A part defined later in the document has not yet
                    // been bound by bindObject, and a name matching a part of another kind fails
                    // the instanceof test; either way the QName is kept and flagged unresolved for
                    // finalizeDescriptor.
                    QName qName = valueToQName(dd, e, a);
                    Object oo = getObjectByGivenQNameFromTree(dd, qName);
                    if (oo instanceof ProcessingImpl) {
                        ((ServiceEndpointImpl) o).setProcessing((Processing) oo);
                    } else { // unresolved reference
                        ((ServiceEndpointImpl) o).setUnresolved(ServiceEndpointImpl.UNRESOLVED_PROCESSING);
                        ((ServiceEndpointImpl) o).setUnresolvedProcessingQName(qName);
                    }
                } else if (ATTR_SERVER_PROCESSING.equals(name)) {
                    QName qName = valueToQName(dd, e, a);
                    Object oo = getObjectByGivenQNameFromTree(dd, qName);
                    if (oo instanceof ServerProcessingImpl) {
                        ((ServiceEndpointImpl) o).setServerProcessing((ServerProcessing) oo);
                    } else { // unresolved reference
                        ((ServiceEndpointImpl) o).setUnresolved(ServiceEndpointImpl.UNRESOLVED_SERVER_PROCESSING);
                        ((ServiceEndpointImpl) o).setUnresolvedServerProcessingQName(qName);
                    }
                } else if (ATTR_SERVICE_INSTANCE.equals(name)) {
                    QName qName = valueToQName(dd, e, a);
                    Object oo = getObjectByGivenQNameFromTree(dd, qName);
                    if (oo instanceof ServiceInstanceImpl) {
                        ((ServiceEndpointImpl) o).setServiceInstance((ServiceInstance) oo);
                    } else { // unresolved reference
                        ((ServiceEndpointImpl) o).setUnresolved(ServiceEndpointImpl.UNRESOLVED_SERVICE_INSTANCE);
                        ((ServiceEndpointImpl) o).setUnresolvedInstanceQName(qName);
                    }
                } else if (ATTR_ENABLE_SMART_STUBS.equals(name)) {
                    // createObject sets smart stubs to false before this runs, so the flag ends up
                    // true only when the attribute says true.
                    if (VALUE_TRUE.equals(value)) {
                        ((ServiceEndpointImpl) o).setEnableSmartStubs(true);
                    } else if (VALUE_FALSE.equals(value)) {
                        ((ServiceEndpointImpl) o).setEnableSmartStubs(false);
                    }
                }
            } else if (o instanceof ServiceClientImpl) {

                // uri and port-type are each optional here; checkRequiredParams later demands at
                // least one of them.
                if (ATTR_URI.equals(name)) {
                    ((ServiceClientImpl) o).setServiceURI(new Endpoint(value));

                } else if (ATTR_PROTOCOL.equals(name)) {
                    ((ServiceClientImpl) o).setProtocol(value);

                } else if (ATTR_PORT_TYPE.equals(name)) {
                    ((ServiceClientImpl) o).setServicePortType(valueToQName(dd, e, a));

                } else if (ATTR_PROCESSING.equals(name)) {
                    // Same deferred-resolution scheme as for service endpoints: a miss or a part
                    // of the wrong kind records the QName and an unresolved flag.
                    QName qName = valueToQName(dd, e, a);
                    Object oo = getObjectByGivenQNameFromTree(dd, qName);
                    if (oo instanceof ProcessingImpl) {
                        ((ServiceClientImpl) o).setProcessing((Processing) oo);
                    } else { // unresolved reference
                        ((ServiceClientImpl) o).setUnresolved(ServiceClientImpl.UNRESOLVED_PROCESSING);
                        ((ServiceClientImpl) o).setUnresolvedProcessingQName(qName);
                    }
                } else if (ATTR_CLIENT_PROCESSING.equals(name)) {
                    QName qName = valueToQName(dd, e, a);
                    Object oo = getObjectByGivenQNameFromTree(dd, qName);
                    if (oo instanceof ClientProcessingImpl) {
                        ((ServiceClientImpl) o).setClientProcessing((ClientProcessing) oo);
                    } else { // unresolved reference
                        ((ServiceClientImpl) o).setUnresolved(ServiceClientImpl.UNRESOLVED_CLIENT_PROCESSING);
                        ((ServiceClientImpl) o).setUnresolvedClientProcessingQName(qName);
                    }
                }
            } else if (o instanceof ServiceInstanceImpl) {

                // max-instances and default-ttl go through new Integer, so non-numeric text throws
                // NumberFormatException; parseNode wraps only the checked exceptions, so this one
                // reaches the caller unwrapped.
                if (ATTR_NAME.equals(name)) {
                    ((ServiceInstanceImpl) o).setName(value);

                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ((ServiceInstanceImpl) o).setImplementationClass(value);

                } else if (ATTR_MAX_INSTANCES.equals(name)) {
                    ((ServiceInstanceImpl) o).setMaxInstances(new Integer(value));

                } else if (ATTR_DEFAULT_TTL.equals(name)) {
                    ((ServiceInstanceImpl) o).setDefaultTTL(new Integer(value));

                } else if (ATTR_PRELOAD.equals(name)) {
                    if (VALUE_TRUE.equals(value)) {
                        ((ServiceInstanceImpl) o).setPreload(true);
                    } else if (VALUE_FALSE.equals(value)) {
                        ((ServiceInstanceImpl) o).setPreload(false);
                    }
                } else if (ATTR_INSTANTIATION_METHOD.equals(name)) {
                    // per-client and shared are the only recognised instantiation methods; other
                    // text keeps the current one.
                    if (VALUE_INSTANTIATION_PER_CLIENT.equals(value)) {
                        ((ServiceInstanceImpl) o).setInstantiationMethod(ServiceInstance.INSTANTIATION_PER_CLIENT);
                    } else if (VALUE_INSTANTIATION_SHARED.equals(value)) {
                        ((ServiceInstanceImpl) o).setInstantiationMethod(ServiceInstance.INSTANTIATION_SHARED);
                    }
                }
            } else if (o instanceof ProcessingImpl) {

                if (ATTR_NAME.equals(name)) {
                    ((ProcessingImpl) o).setName(value);

                } else if (ATTR_IGNORE_PUSHED.equals(name)) {
                    // ignore-pushed accepts exactly false or true; other text leaves the current
                    // setting.
                    if (VALUE_FALSE.equals(value)) {
                        ((ProcessingImpl) o).setIgnorePushed(false);
                    } else if (VALUE_TRUE.equals(value)) {
                        ((ProcessingImpl) o).setIgnorePushed(true);
                    }
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((ProcessingImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value));

                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((ProcessingImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value));
                }
            } else if (o instanceof ServerProcessingImpl) {

                if (ATTR_NAME.equals(name)) {
                    ((ServerProcessingImpl) o).setName(value);

                } else if (ATTR_IGNORE_PUSHED.equals(name)) {
                    if (VALUE_FALSE.equals(value)) {
                        ((ServerProcessingImpl) o).setIgnorePushed(false);
                    } else if (VALUE_TRUE.equals(value)) {
                        ((ServerProcessingImpl) o).setIgnorePushed(true);
                    }
                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((ServerProcessingImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value));

                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((ServerProcessingImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value));
                }
            } else if (o instanceof ClientProcessingImpl) {

                // async-timeout is parsed with new Integer, like the service instance numbers.
                if (ATTR_NAME.equals(name)) {
                    ((ClientProcessingImpl) o).setName(value);

                } else if (ATTR_ASYNC_PROTOCOL.equals(name)) {
                    ((ClientProcessingImpl) o).setAsyncProtocol(value);

                } else if (ATTR_ASYNC_TIMEOUT.equals(name)) {
                    ((ClientProcessingImpl) o).setAsyncTimeout(new Integer(value));
                }
            } else if (o instanceof SchemaImpl) {

                // The schema location is read from the location attribute.
                if (ATTR_NAMESPACE_URI.equals(name)) {
                    ((SchemaImpl) o).setNamespaceURI(value);
                }
                else if (ATTR_LOCATION.equals(name)) {
                    ((SchemaImpl) o).setSchemaLocation(value);
                }
            } else if (o instanceof TransportImpl) {

                if (ATTR_NAME.equals(name)) {
                    ((TransportImpl) o).setName(value);

                } else if (ATTR_IMPLEMENTATION_CLASS.equals(name)) {
                    ((TransportImpl) o).setImplementationClass(value);

                } else if (ATTR_PRELOAD.equals(name)) {
                    if (VALUE_FALSE.equals(value)) {
                        ((TransportImpl) o).setPreload(false);
                    } else if (VALUE_TRUE.equals(value)) {
                        ((TransportImpl) o).setPreload(true);
                    }
                } else if (ATTR_SCHEMA.equals(name)) {
                    ((TransportImpl) o).setSchema(value);
                }
            } else if (o instanceof ConfigurationImpl.ConfigImpl) {

                // The numeric codes set here are the ones unparseConfigurationToDOM maps back to
                // attribute text: 2 for never and 1 for always.
                if (ATTR_OVERRIDE.equals(name)) {
                    if (VALUE_OVERRIDE_NEVER.equals(value)) {
                        ((ConfigurationImpl.ConfigImpl) o).setOverride(2);
                    } else if (VALUE_OVERRIDE_ALWAYS.equals(value)) {
                        ((ConfigurationImpl.ConfigImpl) o).setOverride(1);
                    }
                }
            } else if (o instanceof TypeMappingImpl) {

                if (ATTR_NAME.equals(name)) {
                    ((TypeMappingImpl) o).setName(value);

                } else if (ATTR_LANGUAGE.equals(name)) {
                    ((TypeMappingImpl) o).setLanguage(value);

                } else if (ATTR_PRECEDING_PARTS.equals(name)) {
                    ((TypeMappingImpl) o).setPrecedingParts(convertIntoArray(dd, e, a, value));

                } else if (ATTR_FOLLOWING_PARTS.equals(name)) {
                    ((TypeMappingImpl) o).setFollowingParts(convertIntoArray(dd, e, a, value));
                }
            } else if (o instanceof TypeMappingImpl.TypeMapImpl) {

                // On a type element the name attribute is the schema type and goes through
                // valueToQName, so an unprefixed value takes the default namespace; maps-to is
                // kept as text.
                if (ATTR_NAME.equals(name)) {
                    ((TypeMappingImpl.TypeMapImpl) o).setSchemaType(valueToQName(dd, e, a));
                }
                else if (ATTR_MAPS_TO.equals(name)) {
                    ((TypeMappingImpl.TypeMapImpl) o).setMapsTo(value);
                }
            }
        }
    }

    /**
     * Parses inner elements of given Element and stores the information to
     * given parseable element. Does only the job about storing values to
     * attributes and inner simple elements (like Mediator's Documentation).
     *
     * @param o the parseable element to store information
     * @param el the Element
     */
    public static void parseElements(DeploymentDescriptor dd, Element el, Object o)
    throws DeploymentException, BadQNameFormatException,
    MalformedURLException, NoNamespaceDefinedException {

        // Only direct element children of el are examined; deeper descendants are reached by the
        // recursive walk in parseNode, not here.
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == n.ELEMENT_NODE) {
                Element child = (Element) n;
                // The local name is used, so a prefixed element bound to the package namespace
                // matches the same constants as an unprefixed one.
                String name = child.getLocalName();

                // skip check for namespace in config element
                if (!(o instanceof Configuration.Config)) {
                    // check element namespace
                    String ns = child.getNamespaceURI();

                    // do not let other namespaces apart from NAMESPACE_PACKAGE
                    if (!NAMESPACE_PACKAGE.equals(ns)) {
                        throw new DeploymentException("Deployment descriptor \"" + dd.getLocation() +
                                "\":element " + getContext(el) + name +
                                " has not proper namespace, should have \"" + NAMESPACE_PACKAGE +
                                "\", but it has \"" + ns + "\".");
                    }
                }

                // The text is read for every child, whether or not o uses it; it is null when the
                // child has no direct text node.
                String value = getTextValue(child);
                // Set to the name of a required attribute that the child lacks, and tested once
                // the child has been handled.
                String missing = null;

                if (o instanceof DocumentationImpl) {

                    if (ELEMENT_DISPLAY_NAME.equals(name)) {
                        ((DocumentationImpl) o).setDisplayName(value);

                    } else if (ELEMENT_DESCRIPTION.equals(name)) {
                        ((DocumentationImpl) o).setDescription(value);

                    } else if (ELEMENT_SMALL_ICON.equals(name)) {
                        // Empty or absent icon text is skipped, so the icon keeps its previous
                        // value; display name and description are stored even when null.
                        if (value != null && !value.equals("")) {
                            ((DocumentationImpl) o).setSmallIcon(value);
                        }
                    } else if (ELEMENT_LARGE_ICON.equals(name)) {
                        if (value != null && !value.equals("")) {
                            ((DocumentationImpl) o).setLargeIcon(value);
                        }
                    }
                } else if (o instanceof PackagerImpl) {

                    // The packager's details come from subelements, not attributes; url must be a
                    // URL that Endpoint accepts.
                    if (ELEMENT_NAME.equals(name)) {
                        ((PackagerImpl) o).setName(value);

                    } else if (ELEMENT_EMAIL.equals(name)) {
                        ((PackagerImpl) o).setEmail(value);

                    } else if (ELEMENT_COMPANY.equals(name)) {
                        ((PackagerImpl) o).setCompany(value);

                    } else if (ELEMENT_URL.equals(name)) {
                        ((PackagerImpl) o).setUrl(new Endpoint(value));
                    }
                } else if (o instanceof ServiceEndpointImpl) {

                    // service is optional and resolved against the declarations in scope at the
                    // wsdl element; uri is required, and its absence is reported after this block.
                    // The wsdl element itself is later accepted by createObject as an ignored
                    // name.
                    if (ELEMENT_WSDL.equals(name)) {
                        Attr attr = child.getAttributeNode(XMLUtils.ATTR_SERVICE);
                        if (attr != null) {
                            ((ServiceEndpointImpl) o).setWsdlServiceQName(valueToQName(dd, child, attr));
                        }
                        attr = child.getAttributeNode(XMLUtils.ATTR_URI);
                        if (attr == null) {
                            missing = XMLUtils.ATTR_URI;
                        } else {
                            ((ServiceEndpointImpl) o).setWsdlURI(attr.getValue());
                        }
                    }
                }

                // Each child of a config element must be free of namespace prefixes throughout its
                // subtree, and is then stored as a raw DOM element; parseNode does not descend
                // further because createObject returned true for config.
                if (o instanceof ConfigurationImpl.ConfigImpl) {
                    // Example: <config><x><a:y/></x></config> fails on a:y, while <config><x
                    // xmlns="urn:o"/></config> passes, because only prefixes are checked.
                    Node badNode = XMLUtils.checkNodeForNSPrefixes(n);
                    if (badNode != null) {
                        throw new DeploymentException("package " + dd.getTargetNamespace() +
                            ":" + dd.getName() + " -> " +
                            "element \"" + getContext((Element)badNode) + badNode.getPrefix()  +
                            ":" + badNode.getLocalName() + "" +
                            "\": subelement of the config element can not" +
                            " have namespace prefix (config has no namespaces)");
                    }
                    ((ConfigurationImpl.ConfigImpl) o).addElement(child);
                }

                // Raised after the config handling; in this method only the wsdl branch sets
                // missing.
                if(missing != null) {
                    throw new DeploymentException("package " + dd.getTargetNamespace() +
                        ":" + dd.getName() + " -> " +
                        "element \"" + getContext(child) + child.getLocalName() +
                        "\": required attribute \"" + missing + "\" missing");
                }
            }
        }
    }

    /**
     * Checks recursively, if a node or any of its subelements has a namespace prefix.
     * @return if not null then it contains a node that has a
     * namespace prefix.
     */
    private static Node checkNodeForNSPrefixes(Node node) throws DeploymentException {
        // Depth-first in document order, so the first prefixed element found is returned; only
        // element children are followed, so prefixed attributes are not detected.
        if (node.getPrefix() != null) {
            return node;
        }
        Node subNode = node.getFirstChild();
        while (subNode != null) {
            if (subNode.getNodeType() == subNode.ELEMENT_NODE) {
                Node result = checkNodeForNSPrefixes(subNode);
                if (result != null) return result;
            }
            subNode = subNode.getNextSibling();
        }
        return null;
    }

    /**
     * Checks for deprecated parameters (like &lt;config>, &lt;params>...).
     *
     * @return true, if the deprecated are used, false otherwise
     */
    public static boolean checkConfiguration(Element el) {
        // getElementsByTagName matches the qualified tag name anywhere below el, not el itself, so
        // a prefixed p:config is not counted.
        if (el.getElementsByTagName(ELEMENT_PARAMS).getLength() > 0 ||
            el.getElementsByTagName(ELEMENT_CONFIG).getLength() > 0) {
                return true;
        }
        return false;
    }

    /**
     * Parses given node of the DOM model into the deployment descriptor.
     */
    public static void parseNode(DeploymentDescriptor dd, Node node) throws DeploymentException {
        // Each call starts with an empty element-to-object map, so objects are only bound to
        // parents created during the same call; passing the document element is the case that maps
        // dd and handles the root.
        parseNode(dd, node, node.getOwnerDocument().getDocumentElement(), new HashMap());
    }

    /**
     * Main method here. Decomposition of DOM model and creation of deployment descriptor begins here.
     */
    private static void parseNode(DeploymentDescriptor dd, Node node, Element root, HashMap elementToObjectMap)
        throws DeploymentException {

        boolean doNotParse = false;
        try {
            // Root work runs once, when the walk is at the document element: the root is mapped to
            // dd so that top-level children bind to the descriptor, and its attributes are read
            // and checked before any child is built.
            if (node == root) {
                elementToObjectMap.put(root, dd);

                // create license
                NodeList nl = root.getElementsByTagName(ELEMENT_LICENSE);
                // The license is the text of the first license element found anywhere under the
                // root by tag name, and must be a URL that Endpoint accepts.
                if (nl.getLength() > 0) {
                    Element license = (Element) nl.item(0);
                    if (license != null) {
                        dd.setLicense(new Endpoint(getTextValue(license)));
                    }
                }

                // get all namespaces
                ((DeploymentDescriptorImpl) dd).setNamespaces(lookupNamespaces(root));

                // parse root element of xml
                XMLUtils.parseAttributes(dd, root, dd);
                // The root's required attributes are checked before the children, so a package
                // lacking name, version or targetNamespace fails before any part is built.
                checkRequiredParams(dd, root, dd);
            }

            // parse all children
            if (node.hasChildNodes()) {
                // Non-element children such as text and comments also go to the recursive call,
                // where they have no children and produce nothing.
                NodeList nl = node.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node sub_node = nl.item(i);

                    doNotParse = false;
                    if (sub_node.getNodeType() == sub_node.ELEMENT_NODE) {
                        // createObject builds, fills and binds the child's object before the
                        // recursion, so grandchildren find their parent in the map; it returns
                        // true only for config, whose subtree parseElements has already consumed.
                        doNotParse = createObject(dd, (Element) sub_node, elementToObjectMap);
                    }

                    if (!doNotParse) {
                        parseNode(dd, sub_node, root, elementToObjectMap);
                    }

                    // Required parameters are checked after the child's subtree is walked, so
                    // checks that depend on nested elements, such as a type mapping needing at
                    // least one type, see the type maps bound during the recursion. Ignored
                    // elements have no map entry and pass a null object, which matches no check.
                    if (sub_node.getNodeType() == sub_node.ELEMENT_NODE) {
                        checkRequiredParams(dd, (Element) sub_node, elementToObjectMap.get((Element) sub_node));
                    }
                }
            }

        } catch (BadQNameFormatException ex) {
            // Checked parse exceptions are wrapped in the innermost parseNode frame where they
            // surface, and outer frames pass the DeploymentException on; runtime exceptions are
            // not caught.
            throw new DeploymentException(ex);
        } catch (MalformedURLException ex) {
            throw new DeploymentException(ex);
        } catch (NoNamespaceDefinedException ex) {
            throw new DeploymentException(ex);
        } catch (DuplicatedNameException ex) {
            throw new DeploymentException(ex);
        }
    }

    /**
     * On the basis of tag name corresponding parseable object is created.
     *
     * @param e the element, its local name selects the object
     * @return true, if subelements of the element must not be parsed further
     */
    public static boolean createObject(DeploymentDescriptor dd, Element e, HashMap elementToObjectMap)
        throws DuplicatedNameException, BadQNameFormatException,
        MalformedURLException, NoNamespaceDefinedException, DeploymentException {

        String name = e.getLocalName();
        // The document must come from a namespace-aware parser: otherwise the namespace URI is
        // null and the check below rejects the first element.
        String ns = e.getNamespaceURI();

        // do not let other namespaces apart from NAMESPACE_PACKAGE
        if (!NAMESPACE_PACKAGE.equals(ns)) {
            throw new DeploymentException("The resolved document (" + dd.getLocation() +
                ") has not proper namespace, " + "should have \"" + NAMESPACE_PACKAGE +
                "\", but it has \"" + ns + "\".");
        }

        // object stays null for use elements and for ignored names, and then nothing is mapped,
        // filled or bound.
        Object object = null;
        boolean doNotParse = false;

        if (ELEMENT_PACKAGER.equals(name)) {
            object = new PackagerImpl(dd);
        } else if (ELEMENT_INTERCEPTOR.equals(name)) {
            object = new InterceptorImpl(dd);
        } else if (ELEMENT_SERIALIZATION.equals(name)) {
            object = new SerializationImpl(dd);
        } else if (ELEMENT_FAULT_SERIALIZATION.equals(name)) {
            object = new FaultSerializationImpl(dd);
        } else if (ELEMENT_EXPORT.equals(name)) {
            object = new ExportImpl(dd);
        } else if (ELEMENT_DEPENDENCY.equals(name)) {
            object = new DependencyImpl(dd);
        } else if (ELEMENT_HEADER_PROCESSOR.equals(name)) {
            object = new HeaderProcessorImpl(dd);
        } else if (ELEMENT_MODULE.equals(name)) {
            object = new ModuleImpl(dd);
        } else if (ELEMENT_SERVICE_ENDPOINT.equals(name)) {
            // Smart stubs are switched off before attributes are read, so the flag is true only
            // when enable-smart-stubs says so.
            ServiceEndpointImpl endpoint = new ServiceEndpointImpl(dd);
            endpoint.setEnableSmartStubs(false);
            object = endpoint;
        } else if (ELEMENT_SERVICE_INSTANCE.equals(name)) {
            object = new ServiceInstanceImpl(dd);
        } else if (ELEMENT_SERVICE_MEDIATOR.equals(name)) {
            object = new ServiceMediatorImpl(dd);
        } else if (ELEMENT_SERVICE_CLIENT.equals(name)) {
            object = new ServiceClientImpl(dd);
        } else if (ELEMENT_PROCESSING.equals(name)) {
            object = new ProcessingImpl(dd);
        } else if (ELEMENT_SERVER_PROCESSING.equals(name)) {
            object = new ServerProcessingImpl(dd);
        } else if (ELEMENT_CLIENT_PROCESSING.equals(name)) {
            object = new ClientProcessingImpl(dd);
        } else if (ELEMENT_TRANSPORT.equals(name)) {
            object = new TransportImpl(dd);
        } else if (ELEMENT_SCHEMA.equals(name)) {
            object = new SchemaImpl(dd);
        } else if (ELEMENT_TYPE_MAPPING.equals(name)) {
            object = new TypeMappingImpl(dd);
        } else if (ELEMENT_TYPE.equals(name)) {
            // A type element gets its type map from the object of its parent element, so it
            // requires that parent to have produced a TypeMappingImpl earlier in the walk.
            Element parent = (Element) e.getParentNode();
            TypeMappingImpl tm = (TypeMappingImpl) elementToObjectMap.get(parent);
            object = tm.createTypeMapImpl();
        } else if (ELEMENT_CONFIGURATION.equals(name)) {
            object = new ConfigurationImpl(dd);
        } else if (ELEMENT_CONFIG.equals(name)) {
            // Likewise a config element requires a ConfigurationImpl for its parent element.
            Element parent = (Element) e.getParentNode();
            ConfigurationImpl configuration = (ConfigurationImpl) elementToObjectMap.get(parent);
            object = configuration.createConfigImpl();
            doNotParse = true; // will be parsed in parseElements
        } else if (ELEMENT_DOCUMENTATION.equals(name)) {
            // Documentation is built without the descriptor, unlike the other parts.
            object = new DocumentationImpl();
        } else if (ELEMENT_USE.equals(name)) {
            // A use element creates no object: its ref is resolved into a QName and appended
            // straight to the parent's list, where finalizeDescriptor later replaces it with the
            // referred part. Under a parent other than an export, processing or server processing,
            // the element is accepted and has no effect.
            Object o = elementToObjectMap.get((Element) e.getParentNode());
            boolean missingRef = false;
            if (o instanceof ExportImpl) {
                if (ELEMENT_USE.equals(name)) {
                    Attr attr = e.getAttributeNode(ATTR_REF);
                    if (attr == null) {
                        missingRef = true;
                    } else {
                        ((ExportImpl) o).addIntoMess(valueToQName(dd, e, attr));
                    }
                }
            } else if (o instanceof ProcessingImpl) {
                if (ELEMENT_USE.equals(name)) {
                    Attr attr = e.getAttributeNode(ATTR_REF);
                    if (attr == null) {
                        missingRef = true;
                    } else {
                        ((ProcessingImpl) o).addIntoMess(valueToQName(dd, e, attr));
                    }
                }
            } else if (o instanceof ServerProcessingImpl) {
                if (ELEMENT_USE.equals(name)) {
                    Attr attr = e.getAttributeNode(ATTR_REF);
                    if (attr == null) {
                        missingRef = true;
                    } else {
                        ((ServerProcessingImpl) o).addIntoMess(valueToQName(dd, e, attr));
                    }
                }
            }
            // Raised only when the parent is one of those three kinds and ref is absent.
            if (missingRef) {
                throw new DeploymentException("package " + dd.getTargetNamespace() +
                    ":" + dd.getName() + " -> " +
                    "element \"" + getContext(e) + name +
                    "\": required attribute \"ref\" missing");
            }
        } else if (! IGNORED_ELEMENTS.contains(name)) { // unrecognized element
            // Example: an unknown foo element under a service endpoint is reported as invalid
            // element "package/service-endpoint/foo", after the package's target namespace and
            // name.
            throw new DeploymentException("package " + dd.getTargetNamespace() + ":" + dd.getName() +
                " -> invalid element \"" + getContext(e) + name + "\"");
        }

        // The map entry is made first because bindObject and later children find objects by
        // element. Binding comes after the attributes are read, so the part already carries its
        // name when it is added, and a DuplicatedNameException from an add method passes up.
        if (object != null) {
            // remember the parentless object
            elementToObjectMap.put(e, object);

            // parse parametes of the exported object
            parseAttributes(dd, e, object);
            parseElements(dd, e, object);

            // bind object with its parent
            bindObject(e, elementToObjectMap);
        }
        return doNotParse;
    }

    /**
     * Checks for required attributes. When check fails, an exception is thrown.
     *
     * @param e element in DOM model, where check is provided
     * @param object the object created for the element
     */
    private static void checkRequiredParams(DeploymentDescriptor dd, Element e, Object object)
        throws DeploymentException {

        // Only the first missing item per type is reported, so the order of the tests sets the
        // priority: name before implementation class, ref before version, and so on.
        String missing = null;
        // Switches the message from attribute to element, for display-name and type.
        boolean missingElement = false;

        // Branches are tried in order and the first interface the object implements decides; a
        // null object, as passed for ignored elements, matches none.
        if(object instanceof DeploymentDescriptor) {
            // For the descriptor an empty name counts as missing, while version and
            // targetNamespace are missing only when null.
            if(((DeploymentDescriptor)object).getName().length() == 0) {
                missing = ATTR_NAME;
            } else if(((DeploymentDescriptor)object).getVersion() == null) {
                missing = ATTR_VERSION;
            } else if(((DeploymentDescriptor)object).getTargetNamespace() == null) {
                missing = ATTR_TARGET_NAMESPACE;
            }

        } else if(object instanceof Documentation) {
            // A documentation block needs a display-name element.
            if(((Documentation)object).getDisplayName() == null) {
                missing = ELEMENT_DISPLAY_NAME;
                missingElement = true;
            }

        } else if(object instanceof Dependency) {
            if(((Dependency)object).getReferredName() == null) {
                missing = ATTR_REF;
            } else if(((Dependency)object).getRequiredVersion() == null) {
                missing = ATTR_VERSION;
            }

        } else if(object instanceof Packager) {
            if(((Packager)object).getName().length() == 0) {
                missing = ELEMENT_NAME;
            }

        } else if(object instanceof Interceptor) {
            if(((Interceptor)object).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if(((Interceptor)object).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }

        } else if(object instanceof Transport) {
            if(((Transport)object).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if(((Transport)object).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }

        } else if(object instanceof Module) {
            if(((Module)object).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if(((Module)object).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }

        } else if(object instanceof Serialization) {
            if(((Serialization)object).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if(((Serialization)object).getSerializerClass() == null &&
                      ((Serialization)object).getDeserializerClass() == null) {
                // Either class is enough: a serialization or fault serialization fails only when
                // neither serializer-class nor deserializer-class was given.
                missing = ATTR_SERIALIZATION_CLASS + " or " +
                          ATTR_DESERIALIZATION_CLASS;
            }

        } else if(object instanceof FaultSerialization) {
            if(((FaultSerialization)object).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if(((FaultSerialization)object).getSerializerClass() == null &&
                      ((FaultSerialization)object).getDeserializerClass() == null) {
                missing = ATTR_SERIALIZATION_CLASS + " or " +
                          ATTR_DESERIALIZATION_CLASS;
            }

        } else if(object instanceof HeaderProcessor) {

            if(((HeaderProcessor)object).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if(((HeaderProcessor)object).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }
        } else if(object instanceof ServiceMediator) {
            if(((ServiceMediator)object).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if(((ServiceMediator)object).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }

        } else if(object instanceof ServiceInstance) {
            if(((ServiceInstance)object).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if(((ServiceInstance)object).getImplementationClass() == null) {
                missing = ATTR_IMPLEMENTATION_CLASS;
            }

        } else if(object instanceof ServiceEndpoint) {
            if(((ServiceEndpoint)object).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            } else if(((ServiceEndpoint)object).getPath() == null) {
                missing = ATTR_PATH;
            } else if(((ServiceEndpoint)object).getServiceInstance() == null &&
                      ((ServiceEndpointImpl)object).getUnresolvedInstanceQName() == null) {
                // A service-instance reference still waiting for finalizeDescriptor satisfies this
                // test, since the unresolved QName is accepted in place of the resolved instance.
                missing = ATTR_SERVICE_INSTANCE;
            }

        } else if(object instanceof ServiceClient) {
            if(((ServiceClient)object).getServiceURI() == null &&
               ((ServiceClient)object).getServicePortType() == null) {
                // A service client needs uri or port-type, and the message names both.
                missing = ATTR_URI + " or " +
                          ATTR_PORT_TYPE;
            }

        } else if(object instanceof TypeMapping) {
            if(((TypeMapping)object).getName().getLocalPart().length() == 0) {
                missing = ATTR_NAME;
            }
            else if(((TypeMapping)object).getMaps().size() == 0) {
                // A type mapping without type maps is reported as a missing type element.
                missing = ELEMENT_TYPE;
                missingElement = true;
            }
        } else if(object instanceof Schema) {
            if(((Schema)object).getNamespaceURI() == null) {
                missing = ATTR_NAMESPACE_URI;
            }
            else if(((Schema)object).getSchemaLocation() == null) {
                missing = ATTR_SCHEMA_LOCATION;
            }
        }

        if (missing != null) {
            // Example: a service-endpoint directly under the root with no path gives element
            // "package/service-endpoint": missing attribute "path".
            throw new DeploymentException("package " + dd.getTargetNamespace() +
                ":" + dd.getName() + " -> " +
                "element \"" + getContext(e) + e.getLocalName() +
                "\": missing " + ((missingElement) ? "element" : "attribute") +
                " \"" + missing + "\"");
        }
    }

    /**
     * When a new parseable object is created by method createObject(),
     * it has a parent. Here the binding method is performed as soon
     * as possible. For example if Use is created inside OrderedPart
     * - it makes possible to resolve objects with it.
     *
     * @param e the element for which the parental relation
     * is created
     */
    private static void bindObject(Element e, HashMap elementToObjectMap) throws DuplicatedNameException {
        // Attaches the object of e to the object of e's parent element. Parent and child
        // combinations not listed are dropped without notice. A DuplicatedNameException from an
        // add method is passed up.
        Object childObject = elementToObjectMap.get(e);
        // Top-level elements have the root as parent, which parseNode mapped to dd; an element
        // whose parent has no map entry, such as a child of an ignored element, gets a null parent
        // and is bound nowhere.
        Object parentObject = elementToObjectMap.get((Element) e.getParentNode());

        // Under the root, packager, documentation and configuration go through setters, and every
        // other part through an add method.
        if (parentObject instanceof DeploymentDescriptorImpl) {

            if (childObject instanceof PackagerImpl) {
                ((DeploymentDescriptorImpl) parentObject).setPackager((Packager) childObject);

            } else if (childObject instanceof InterceptorImpl) {
                ((DeploymentDescriptorImpl) parentObject).addInterceptor((Interceptor) childObject);

            } else if (childObject instanceof SerializationImpl) {
                ((DeploymentDescriptorImpl) parentObject).addSerialization((Serialization) childObject);

            } else if (childObject instanceof FaultSerializationImpl) {
                ((DeploymentDescriptorImpl) parentObject).addFaultSerialization((FaultSerialization) childObject);

            } else if (childObject instanceof ModuleImpl) {
                ((DeploymentDescriptorImpl) parentObject).addModule((Module) childObject);

            } else if (childObject instanceof ServiceEndpointImpl) {
                ((DeploymentDescriptorImpl) parentObject).addServiceEndpoint((ServiceEndpoint) childObject);

            } else if (childObject instanceof ServiceClientImpl) {
                ((DeploymentDescriptorImpl) parentObject).addServiceClient((ServiceClient) childObject);

            } else if (childObject instanceof ServiceInstanceImpl) {
                ((DeploymentDescriptorImpl) parentObject).addServiceInstance((ServiceInstance) childObject);

            } else if (childObject instanceof Processing) {
                ((DeploymentDescriptorImpl) parentObject).addProcessing((Processing) childObject);

            } else if (childObject instanceof ServerProcessingImpl) {
                ((DeploymentDescriptorImpl) parentObject).addServerProcessing((ServerProcessing) childObject);

            } else if (childObject instanceof ClientProcessingImpl) {
                ((DeploymentDescriptorImpl) parentObject).addClientProcessing((ClientProcessing) childObject);

            } else if (childObject instanceof ServiceMediatorImpl) {
                ((DeploymentDescriptorImpl) parentObject).addServiceMediator((ServiceMediator) childObject);

            } else if (childObject instanceof HeaderProcessorImpl) {
                ((DeploymentDescriptorImpl) parentObject).addHeaderProcessor((HeaderProcessor) childObject);

            } else if (childObject instanceof TransportImpl) {
                ((DeploymentDescriptorImpl) parentObject).addTransport((Transport) childObject);

            } else if (childObject instanceof TypeMappingImpl) {
                ((DeploymentDescriptorImpl) parentObject).addTypeMapping((TypeMapping) childObject);

            } else if (childObject instanceof ExportImpl) {
                ((DeploymentDescriptorImpl) parentObject).addExport((Export) childObject);

            } else if (childObject instanceof DependencyImpl) {
                ((DeploymentDescriptorImpl) parentObject).addDependency((Dependency) childObject);

            } else if (childObject instanceof DocumentationImpl) {
                ((DeploymentDescriptorImpl) parentObject).setDocumentation((Documentation) childObject);

            } else if (childObject instanceof ConfigurationImpl) {
                ((DeploymentDescriptorImpl) parentObject).setConfiguration((ConfigurationImpl) childObject);
            }
        } else if (parentObject instanceof DependencyImpl) {

            // A dependency only takes documentation from its children.
            if (childObject instanceof DocumentationImpl) {
                ((DependencyImpl) parentObject).setDocumentation((Documentation) childObject);
            }
        } else if (parentObject instanceof ExportImpl) {

            // Anything other than documentation built inside an export, such as an inline
            // interceptor, goes into the export's list as an object, next to the QNames that use
            // elements put there.
            if (childObject instanceof DocumentationImpl) {
                ((ExportImpl) parentObject).setDocumentation((Documentation) childObject);
            } else { // interceptor, serialization, ...
                ((ExportImpl) parentObject).addIntoMess(childObject);
            }
        } else if (parentObject instanceof ProcessingImpl) {

            // A processing keeps schemas apart from its list; every other child object, including
            // inline interceptors and type mappings, is appended to the list in document order.
            if (childObject instanceof SchemaImpl) {
                ((ProcessingImpl) parentObject).addSchema((SchemaImpl)childObject);

            } else if (childObject instanceof DocumentationImpl) {
                ((ProcessingImpl) parentObject).setDocumentation((Documentation) childObject);
            } else { // interceptor, serialization, ...
                ((ProcessingImpl) parentObject).addIntoMess(childObject);
            }
        } else if (parentObject instanceof ServerProcessingImpl) {

            if (childObject instanceof DocumentationImpl) {
                ((ServerProcessingImpl) parentObject).setDocumentation((Documentation) childObject);
            } else {
                ((ServerProcessingImpl) parentObject).addIntoMess(childObject);
            }
        } else if (parentObject instanceof ClientProcessingImpl) {

            // A client processing only takes documentation; other child objects are not attached.
            if (childObject instanceof DocumentationImpl) {
                ((ClientProcessingImpl) parentObject).setDocumentation((Documentation) childObject);
            }
        } else if (parentObject instanceof ServiceEndpointImpl) {

            // Service endpoints and service clients take documentation and configuration only.
            if (childObject instanceof DocumentationImpl) {
                ((ServiceEndpointImpl) parentObject).setDocumentation((Documentation) childObject);
            } else if (childObject instanceof ConfigurationImpl) {
                ((ServiceEndpointImpl) parentObject).setConfiguration((ConfigurationImpl) childObject);
            }
        } else if (parentObject instanceof ServiceClientImpl) {

            if (childObject instanceof DocumentationImpl) {
                ((ServiceClientImpl) parentObject).setDocumentation((Documentation) childObject);
            } else if (childObject instanceof ConfigurationImpl) {
                ((ServiceClientImpl) parentObject).setConfiguration((ConfigurationImpl) childObject);
            }
        } else if (parentObject instanceof TypeMappingImpl) {

            // Type maps reach their mapping here, which is why the required-type check for a type
            // mapping must wait until its children have been walked.
            if (childObject instanceof TypeMappingImpl.TypeMapImpl) {
                ((TypeMappingImpl) parentObject).addTypeMap((TypeMappingImpl.TypeMapImpl) childObject);
            }
        } else if (parentObject instanceof InterceptorImpl) {

            if (childObject instanceof ConfigurationImpl) { // of Config
                ((InterceptorImpl) parentObject).setConfiguration((Configuration) childObject);
            } else if (childObject instanceof DocumentationImpl) {
                ((InterceptorImpl) parentObject).setDocumentation((Documentation) childObject);
            }
        } else if (parentObject instanceof FaultSerializationImpl) {

            if (childObject instanceof ConfigurationImpl) { // of Config
                ((FaultSerializationImpl) parentObject).setConfiguration((Configuration) childObject);
            } else if (childObject instanceof DocumentationImpl) {
                ((FaultSerializationImpl) parentObject).setDocumentation((Documentation) childObject);
            }
        } else if (parentObject instanceof HeaderProcessorImpl) {

            if (childObject instanceof ConfigurationImpl) { // of Config
                ((HeaderProcessorImpl) parentObject).setConfiguration((Configuration) childObject);
            } else if (childObject instanceof DocumentationImpl) {
                ((HeaderProcessorImpl) parentObject).setDocumentation((Documentation) childObject);
            }
        } else if (parentObject instanceof ModuleImpl) {

            // Modules and transports take only a configuration.
            if (childObject instanceof ConfigurationImpl) { // of Config
                ((ModuleImpl) parentObject).setConfiguration((Configuration) childObject);
            }
        } else if (parentObject instanceof SerializationImpl) {

            if (childObject instanceof ConfigurationImpl) { // of Config
                ((SerializationImpl) parentObject).setConfiguration((Configuration) childObject);
            } else if (childObject instanceof DocumentationImpl) {
                ((SerializationImpl) parentObject).setDocumentation((Documentation) childObject);
            }
        } else if (parentObject instanceof ServiceMediatorImpl) {

            if (childObject instanceof ConfigurationImpl) { // of Config
                ((ServiceMediatorImpl) parentObject).setConfiguration((Configuration) childObject);
            } else if (childObject instanceof DocumentationImpl) {
                ((ServiceMediatorImpl) parentObject).setDocumentation((Documentation) childObject);
            }
        } else if (parentObject instanceof ServiceInstanceImpl) {

            if (childObject instanceof ConfigurationImpl) { // of Config
                ((ServiceInstanceImpl) parentObject).setConfiguration((Configuration) childObject);
            } else if (childObject instanceof DocumentationImpl) {
                ((ServiceInstanceImpl) parentObject).setDocumentation((Documentation) childObject);
            }
        } else if (parentObject instanceof TransportImpl) {

            if (childObject instanceof ConfigurationImpl) { // of Config
                ((TransportImpl) parentObject).setConfiguration((Configuration) childObject);
            }
        } else if (parentObject instanceof ConfigurationImpl) { 

            // Config items are added to the configuration in document order.
            if (childObject instanceof ConfigurationImpl.ConfigImpl) {
                ((ConfigurationImpl) parentObject).addConfig((ConfigurationImpl.ConfigImpl) childObject);
            } else if (childObject instanceof DocumentationImpl) {
                ((ConfigurationImpl) parentObject).setDocumentation((Documentation) childObject);
            }
        }
    }

    /**
     * Converts given string into corresponding QName. The part before the
     * colon (if any) is used as namespace URI.
     *
     * @param s string to be converted
     * @return QName corresponding to string
     */
    public static QName convertIntoQName(String s) {
        // No namespace lookup is done: the text before the first colon is used literally as the
        // namespace URI. Example: "ns:item" gives namespace ns and local part item, "item" gives
        // an empty namespace, and "a:b:c" keeps only a and b.
        if (s != null) {
            List localList = new Vector();
            // StringTokenizer drops empty tokens, so "a::b" also gives a and b, while an empty or
            // colon-only string gives no tokens and makes get(0) throw an
            // IndexOutOfBoundsException.
            StringTokenizer st = new StringTokenizer(s, ":");

            if (st.countTokens() == 1) { // local part only
                return new QName("", st.nextToken());
            }
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                localList.add(token);
            }
            return new QName((String) localList.get(0), (String) localList.get(1));
        }
        return null;
    }

    /**
     * Throws unresolved exception.
     */
    private static void unresEx(DeploymentDescriptor dd, String type, NamedPart part, QName qName, boolean ignore)
    throws DeploymentException {
        // With ignore set nothing happens, so the caller's loop goes on and the QName stays where
        // it was. The part name, when present, is followed by a space, and QName.toString gives
        // the braced form such as {urn:t}log.
        if (!ignore) {
            String partName = (part==null) ? "" : part.getName().getLocalPart() + " ";
            throw new DeploymentException(dd.getTargetNamespace() + ":" + dd.getName() + " -> " +
                type + " " + partName + " has an unaccesible reference " + qName.toString());
        }
    }

    /**
     * Throws duplication exception.
     */
    private static void dupliEx(DeploymentDescriptor dd, String type, NamedPart part, QName qName)
    throws DeploymentException {
        // Always throws; used when a name resolves to an object of the wrong kind for the slot
        // being filled.
        String partName = (part==null) ? "" : part.getName().getLocalPart() + " ";
        throw new DeploymentException(dd.getTargetNamespace() + ":" + dd.getName() + " -> " +
            type + " " + partName + " - duplicated name conflict: " + qName.toString());
    }

    /**
     * This method looks through the deployment descriptor and resolves
     * references that were left unresolved during parsing.
     */
    public static void finalizeDescriptor(DeploymentDescriptor dd, boolean ignoreUnresolved)
    throws DeploymentException {

        // traverse exports
        Iterator it = dd.getExports().iterator();
        // Intended to run after parsing, when all parts of this descriptor are bound and
        // dependencies can supply their referred descriptors; ignoreUnresolved makes an unresolved
        // name a no-op instead of an error.
        while (it.hasNext()) {
            ExportImpl e = (ExportImpl) it.next();
            List wholeMess = e.getWholeMess();
            Iterator subIt = wholeMess.iterator();
            // index follows the iterator position, so set replaces the QName just returned without
            // changing the list size; export entries are replaced by whatever object the name
            // finds, with no type check.
            int index = 0;
            while (subIt.hasNext()) {
                Object o = subIt.next();
                // Only QName entries need work; objects bound by bindObject or resolved earlier
                // are left as they are.
                if (o instanceof QName) {
                    QName qName = (QName)o;
                    Object found = getObjectByGivenQNameFromTree(dd, qName);
                    if (found == null) {
                        unresEx(dd, "export", null, qName, ignoreUnresolved);
                    } else {
                        wholeMess.set(index, found);
                    }
                }
                index += 1;
            }
        }

        // traverse processings
        it = dd.getProcessings().values().iterator();
        // Processings and then server processings are handled the same way, their lists holding
        // use references and inline parts.
        while (it.hasNext()) {
            ProcessingImpl s = (ProcessingImpl) it.next();
            List wholeMess = s.getWholeMess();
            Iterator subIt = wholeMess.iterator();
            int index = 0;
            while (subIt.hasNext()) {
                Object o = subIt.next();
                if (o instanceof QName) {
                    QName qName = (QName)o;
                    Object found = getObjectByGivenQNameFromTree(dd, qName);
                    if (found == null) {
                        unresEx(dd, "processing", s, qName, ignoreUnresolved);
                    } else {
                        wholeMess.set(index, found);
                    }
                }
                index += 1;
            }
        }

        // traverse server processings
        it = dd.getServerProcessings().values().iterator();
        while (it.hasNext()) {
            ServerProcessingImpl s = (ServerProcessingImpl) it.next();
            List wholeMess = s.getWholeMess();
            Iterator subIt = wholeMess.iterator();
            int index = 0;
            while (subIt.hasNext()) {
                Object o = subIt.next();
                if (o instanceof QName) {
                    QName qName = (QName)o;
                    Object found = getObjectByGivenQNameFromTree(dd, qName);
                    if (found == null) {
                        unresEx(dd, "server processing", s, qName, ignoreUnresolved);
                    } else {
                        wholeMess.set(index, found);
                    }
                }
                index += 1;
            }
        }

        // traverse service endpoints
        it = dd.getServiceEndpoints().values().iterator();
        // o and qName are reused for all five reference slots below.
        Object o;
        QName qName;
        while (it.hasNext()) {
            ServiceEndpointImpl s = (ServiceEndpointImpl) it.next();

            // The QName is read before the flag test; the unresolved flag set by parseAttributes
            // decides whether a lookup happens, and a found object of another kind is reported as
            // a name conflict rather than as unresolved.
            qName = s.getUnresolvedProcessingQName();
            if (s.isUnresolvedProcessing()) {
                o = getObjectByGivenQNameFromTree(dd, qName);
                if (o == null) {
                    unresEx(dd, "service", s, qName, ignoreUnresolved);
                } else {
                    if (!(o instanceof Processing)) {
                        dupliEx(dd, "service", s, qName);
                    } else {
                        s.setProcessing((Processing)o);
                    }
                }
            }

            qName = s.getUnresolvedServerProcessingQName();
            if (s.isUnresolvedServerProcessing()) {
                o = getObjectByGivenQNameFromTree(dd, qName);
                if (o == null) {
                    unresEx(dd, "service", s, qName, ignoreUnresolved);
                } else {
                    if (!(o instanceof ServerProcessing)) {
                        dupliEx(dd, "service", s, qName);
                    } else {
                        s.setServerProcessing((ServerProcessing)o);
                    }
                }
            }

            qName = s.getUnresolvedInstanceQName();
            if (s.isUnresolvedInstance()) {
                o = getObjectByGivenQNameFromTree(dd, qName);
                if (o == null) {
                    unresEx(dd, "service", s, qName, ignoreUnresolved);
                } else {
                    if (!(o instanceof ServiceInstance)) {
                        dupliEx(dd, "service", s, qName);
                    } else {
                        s.setServiceInstance((ServiceInstance)o);
                    }
                }
            }
        }

        // traverse service clients
        it = dd.getServiceClients().iterator();
        // Service clients have two deferred slots, processing and client processing, resolved by
        // the same rules.
        while (it.hasNext()) {
            ServiceClientImpl s = (ServiceClientImpl) it.next();

            qName = s.getUnresolvedProcessingQName();
            if (s.isUnresolvedProcessing()) {
                o = getObjectByGivenQNameFromTree(dd, qName);
                if (o == null) {
                    unresEx(dd, "service client", s, qName, ignoreUnresolved);
                } else {
                    if (!(o instanceof Processing)) {
                        dupliEx(dd, "service client", s, qName);
                    } else {
                        s.setProcessing((Processing)o);
                    }
                }
            }

            qName = s.getUnresolvedClientProcessingQName();
            if (s.isUnresolvedClientProcessing()) {
                o = getObjectByGivenQNameFromTree(dd, qName);
                if (o == null) {
                    unresEx(dd, "service client", s, qName, ignoreUnresolved);
                } else {
                    if (!(o instanceof ClientProcessing)) {
                        dupliEx(dd, "service client", s, qName);
                    } else {
                        s.setClientProcessing((ClientProcessing)o);
                    }
                }
            }
        }
    }

    /**
     * Converts given string into array of QNames. The string may contain namespace prefixes,
     * in this case translated to namespace URIs.
     *
     * @param e element in DOM model, where the string belongs to
     * @param a attribute in DOM model, where the string belongs to
     * @param s whitespace separated names to be converted
     * @return array of QNames corresponding to string
     */
    public static QName[] convertIntoArray(DeploymentDescriptor dd, Element e, Attr a, String s) throws NoNamespaceDefinedException, DeploymentException {

        // Whitespace splits the names, so an empty or blank string gives an empty array.
        StringTokenizer st = new StringTokenizer(s);
        int count = st.countTokens();
        QName[] field = new QName[count];
        int i = 0;

        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            // Example: with xmlns:tns="urn:t" in scope and targetNamespace urn:p, "tns:a b" gives
            // {urn:t}a and {urn:p}b; an undeclared prefix makes searchXmlns throw.
            int index = getQNameSeparatorIndex(name);
            // Without a colon the index is -1, and substring(0) keeps the whole token as the local
            // part.
            String local_name = name.substring(index+1, name.length());
            String namespace = null;
            if (index >= 0) {
                String alias = name.substring(0, index);
                namespace = searchXmlns(dd, e, alias, a);
            }

            // Only unprefixed tokens get here, since searchXmlns either returns a declaration's
            // value or throws.
            if (namespace == null) {
                namespace = dd.getTargetNamespace();
            }

            field[i] = new QName(namespace, local_name);
            i++;
        }
        return field;
    }

    /**
     * Returns the index of QName separator.
     */
    public static int getQNameSeparatorIndex(String s) {
        // Index of the first colon, or -1 when there is none; callers read -1 as no prefix.
        char ch = ':';
        return s.indexOf(ch);
    }

    /**
     * Checks, whether the string has QName form or not.
     *
     * @param s string to be checked
     * @return true, if string has QName form, false otherwise
     */
    public static boolean hasQNameForm(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }

        char ch = ':';
        // True when a colon is present and the text before the first colon is not http, urn or
        // file, so URI-like values are not read as prefixed names. Examples: "tns:a" is true,
        // "urn:a:b" false, "a" false; the comparison is case-sensitive, so "HTTP:x" counts as
        // prefixed.
        return s.indexOf(ch) > -1 && !s.substring(0, s.indexOf(ch)).equals("http") &&
            !s.substring(0, s.indexOf(ch)).equals("urn") && !s.substring(0, s.indexOf(ch)).equals("file");
    }

    /**
     * Searches for namespace in DOM model according to namespace alias. When no such namespace is defined
     * at all, an exception is thrown. Feel free to use "xmlns" alias, if referred name is in default namespace.
     *
     * @param e the element where the search begins
     * @param xmlns namespace alias which namespace is searched
     * @param attr attribute if something is wrong the exception can reference to it
     * @return found namespace uri to alias
     */
    public static String searchXmlns(DeploymentDescriptor dd, Element e, String xmlns, Attr attr)
    throws NoNamespaceDefinedException {
        NamedNodeMap rnm = e.getAttributes();
        // Looks up the declaration attribute xmlns:<alias> (for the alias xmlns, the default
        // declaration xmlns) on e, then on each ancestor element in
        // turn; the Document node ends the walk. For example, alias tns with xmlns:tns="urn:a" on
        // the root returns "urn:a" from any depth. attr is only used for the exception text, but
        // it must not be null once the walk fails.
        Attr a = (Attr) rnm.getNamedItem(VALUE_XMLNS.equals(xmlns) ? VALUE_XMLNS : "xmlns:" + xmlns);

        if (a != null) {
            return a.getValue();
        }

        // Each level recurses one element up, so the recursion depth equals the element's depth in
        // the tree.
        Node node = e.getParentNode();
        if (node != null && node instanceof Element) {
            Element parent = (Element) e.getParentNode();
            return searchXmlns(dd, parent, xmlns, attr);

        } else {
            // The message differs between a missing default declaration and an undeclared prefix;
            // both quote attr's name and value.
            if (VALUE_XMLNS.equals(xmlns)) {
                throw new NoNamespaceDefinedException(dd.getTargetNamespace() + ":" + dd.getName() + " -> " +
                    "element \"" + getContext(e) + e.getTagName() + "\" attr \"" + attr.getName() + "\" -> " +
                    "\"" + attr.getValue() + "\":" + "\"" + attr.getValue() +
                    "\" isn't defined in " + xmlns + "\" namespace");
            } else {
                throw new NoNamespaceDefinedException(dd.getTargetNamespace() + ":" + dd.getName() + " -> " +
                    "element \"" + getContext(e) + e.getLocalName() + "\" attr \"" + attr.getName() + "\" -> " +
                    "\"" + attr.getValue() + "\": namespace \"" + xmlns + "\" not defined");
            }
        }
    }

    /**
     * Looks for alias definition of the required namespace in local element.
     * If there is no one, it is declared now. This method is invoked in
     * unparse procedure.
     */
    public static String findOrGenerateNamespaceAlias(Element el, String namespaceURI, String newAlias) {
        // Only declarations on el itself are scanned, in attribute map order, and the first
        // xmlns:alias whose value equals namespaceURI wins; a default xmlns declaration or another
        // attribute with the same value does not count. Example: xmlns:tns="urn:t" on el returns
        // tns for urn:t.
        NamedNodeMap rnm = el.getAttributes();
        for (int i = 0; i < rnm.getLength(); i++) {
            Attr a = (Attr) rnm.item(i);
            if (namespaceURI.equals(a.getValue())) {
                String xmlnsAlias = a.getName();
                if (hasQNameForm(xmlnsAlias)) {
                    int index = getQNameSeparatorIndex(xmlnsAlias);
                    if (VALUE_XMLNS.equals(xmlnsAlias.substring(0, index))) {
                        return xmlnsAlias.substring(index + 1, xmlnsAlias.length());
                    }
                }
            }
        }
        // Otherwise newAlias is declared on el as given and returned, so a later call for the same
        // URI finds it.
        el.setAttribute("xmlns:" + newAlias, namespaceURI);
        return newAlias;
    }

    /**
     * Converts given attribute to QName type.
     *
     * @param e element in DOM model, where the attribute belongs to
     * @param a attribute to be converted
     */
    public static QName valueToQName(DeploymentDescriptor dd, Element e, Attr a)
    throws NoNamespaceDefinedException {

        String value = a.getValue();
        int index = getQNameSeparatorIndex(value);
        // Without a colon the whole value is the local part.
        String localName = value.substring(index + 1, value.length());

        String namespace = null;
        if (index >= 0) {
            String alias = value.substring(0, index);
            namespace = searchXmlns(dd, e, alias, a);
        }

        if (namespace == null) { // fall back to the default namespace
            namespace = searchXmlns(dd, e, VALUE_XMLNS, a);
        }

        // Example: "Foo" with xmlns="urn:d" in scope gives {urn:d}Foo, and "tns:Foo" with
        // xmlns:tns="urn:t" gives {urn:t}Foo; unlike convertIntoArray, no case falls back to the
        // target namespace.
        return new QName(namespace, localName);
    }

    /**
     * Looks for given QName in whole local subtree and its parents' subtrees.
     *
     * @param qName the QName to be searched
     */
    public static Object getObjectByGivenQNameFromTree(DeploymentDescriptor dd, QName qName) {
        // A null name finds nothing. The local descriptor is asked first, with false as the second
        // argument, and only on a miss are the dependencies searched, where the argument is true.
        Object found = null;
        if (qName != null) {
            found = ((DeploymentDescriptorImpl) dd).getObjectByGivenQName(qName, false);
            if (found == null) {
                found = getExportedObjectFromParents(dd, qName);
            }
        }
        return found;
    }

    /**
     * Returns object with given QName exported by any of the some level parent. Returnd object can be null
     * when parent is null, parent id not imported or the given QName is not exported by any of the some
     * level parent.
     *
     * @param qName the QName to be searched
     */
    private static Object getExportedObjectFromParents(DeploymentDescriptor dd, QName qName) {
        // Depth-first over dependencies in list order: each referred descriptor is asked directly,
        // then its own dependencies, and the first hit ends the search. Dependencies with a null
        // referred descriptor are skipped, and no visited set is kept, so the search relies on the
        // dependency graph having no cycles.
        Iterator it = dd.getDependencies().iterator();
        while (it.hasNext()) {
            Dependency dep = (Dependency) it.next();
            DeploymentDescriptor refDd = dep.getReferredDeploymentDescriptor();
            if (refDd != null) {
                Object found = ((DeploymentDescriptorImpl) refDd).getObjectByGivenQName(qName, true);
                if (found != null) {
                    return found;
                } else {
                    found = getExportedObjectFromParents(refDd, qName);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Method creates a DOM tree based on given Deployment descriptor.
     *
     * @return DOM tree representing this Deployment descriptor
     */
    public static Document unparseToDOM(DeploymentDescriptor dd)
    throws DeploymentException {

        // Collects every namespace URI that the part writers need a prefix for; the declarations
        // are only emitted at the end, once every part has registered its own.
        UnparsingNamespaces unparsingNamespaces = new UnparsingNamespaces();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();

            // create and add root element
            Element root = doc.createElement(ELEMENT_DEPLOYMENT_DESCRIPTOR);
            doc.appendChild(root);

            // set XML schemas
            root.setAttribute(ATTR_XMLNS, NAMESPACE_PACKAGE);

            // add schema instance namespace declaration
            unparsingNamespaces.putAlias(NAMESPACE_SCHEMA_INSTANCE, "xsi");
            // schemaLocation pairs the package namespace with a location of the same text; its xsi
            // prefix is declared by the final namespace loop, since xsi was registered just above.
            root.setAttribute("xsi:schemaLocation", NAMESPACE_PACKAGE + " " + NAMESPACE_PACKAGE);

            // Both targetNamespace and version are required: a descriptor without them cannot be
            // written.
            if (dd.getTargetNamespace() == null || dd.getTargetNamespace().length() <= 0) {
                throw new DeploymentException("package " + dd.getName() +
                    " -> deployment descriptor must have targetNamespace specified");
            }

            // add description of deployment descriptor
            root.setAttribute(ATTR_TARGET_NAMESPACE, dd.getTargetNamespace());
            // The target namespace is registered under the alias tns for the prefixed names
            // written below.
            unparsingNamespaces.putAlias(dd.getTargetNamespace(), "tns");
            if (dd.getVersion() == null) {
                throw new DeploymentException("package " + dd.getTargetNamespace() + ":" +
                    dd.getName() + " -> deployment descriptor must have version specified");
            }
            root.setAttribute(ATTR_VERSION, dd.getVersion().getVersionString());
            root.setAttribute(ATTR_NAME, dd.getName());
            // Both flags are always written as true or false, although parsing acts only on true.
            root.setAttribute(ATTR_CLIENT_PACKAGE, dd.isClientPackage() ? VALUE_TRUE : VALUE_FALSE);
            root.setAttribute(ATTR_LIBRARY, dd.isLibrary() ? VALUE_TRUE : VALUE_FALSE);

            // license
            if (dd.getLicense() != null) {
                Element e = doc.createElement(ELEMENT_LICENSE);
                e.appendChild(doc.createTextNode(dd.getLicense().toExternalForm()));
                root.appendChild(e);
            }

            // documentation
            unparseDocumentationToDOM(doc, root, dd);

            // interceptors
            Iterator it = dd.getInterceptors().values().iterator();
            // Top-level parts are written kind by kind in this fixed order. On reading, a service
            // endpoint's references are looked up among parts already bound, and service instances
            // and processings are written after the endpoints, so such references within one
            // package are left for finalizeDescriptor.
            while (it.hasNext()) {
                // export is false here, so every top-level part is written in full rather than as
                // a use reference.
                Element e = unparseInterceptorToDOM(doc, dd, (Interceptor) it.next(), false, unparsingNamespaces);
                root.appendChild(e);
            }

            // serializations
            Iterator serializations = dd.getSerializations().values().iterator();
            while (serializations.hasNext()) {
                Element e = unparseSerializationToDOM(doc, dd, (Serialization) serializations.next(), false, unparsingNamespaces);
                root.appendChild(e);
            }

            // fault serializations
            Iterator faultSerializations = dd.getFaultSerializations().values().iterator();
            while (faultSerializations.hasNext()) {
                Element e = unparseFaultSerializationToDOM(doc, dd, (FaultSerialization) faultSerializations.next(), false, unparsingNamespaces);
                root.appendChild(e);
            }

            // dependencies
            Iterator dependencies = dd.getDependencies().iterator();
            while (dependencies.hasNext()) {
                Element e = unparseDependencyToDOM(doc, (Dependency) dependencies.next(), unparsingNamespaces);
                root.appendChild(e);
            }

            // export
            Iterator exports = dd.getExports().iterator();
            while (exports.hasNext()) {
                Element e = unparseExportToDOM(doc, dd, (Export) exports.next(), unparsingNamespaces);
                root.appendChild(e);
            }

            // header processors
            Iterator headerProcessors = dd.getHeaderProcessors().values().iterator();
            while (headerProcessors.hasNext()) {
                Element e =unparseHeaderProcessorToDOM(doc, dd, (HeaderProcessor) headerProcessors.next(), false, unparsingNamespaces);
                root.appendChild(e);
            }

            // modules
            Iterator modules = dd.getModules().values().iterator();
            while (modules.hasNext()) {
                Element e = unparseModuleToDOM(doc, (Module) modules.next());
                root.appendChild(e);
            }

            // services endpoints
            Iterator serviceEndpoints = dd.getServiceEndpoints().values().iterator();
            while (serviceEndpoints.hasNext()) {
                Element e = unparseServiceEndpointToDOM(doc, dd, (ServiceEndpoint) serviceEndpoints.next(), unparsingNamespaces);
                root.appendChild(e);
            }

            // services clients
            Iterator serviceClients = dd.getServiceClients().iterator();
            while (serviceClients.hasNext()) {
                Element e = unparseServiceClientToDOM(doc, dd, (ServiceClient) serviceClients.next(), unparsingNamespaces);
                root.appendChild(e);
            }

            // serviceMediators
            Iterator serviceMediators = dd.getServiceMediators().values().iterator();
            while (serviceMediators.hasNext()) {
                Element e = unparseServiceMediatorToDOM(doc, dd, (ServiceMediator) serviceMediators.next(), false, unparsingNamespaces);
                root.appendChild(e);
            }

            // transports
            Iterator transports = dd.getTransports().values().iterator();
            while (transports.hasNext()) {
                Element e = unparseTransportToDOM(doc, (Transport) transports.next());
                root.appendChild(e);
            }

            // typeMappings
            Iterator typeMappings = dd.getTypeMappings().values().iterator();
            while (typeMappings.hasNext()) {
                TypeMapping typemapping = (TypeMapping) typeMappings.next();
                Element e = unparseTypeMappingToDOM(doc, dd, typemapping, false, unparsingNamespaces);
                root.appendChild(e);
            }

            // service instances
            Iterator serviceInstances = dd.getServiceInstances().values().iterator();
            while (serviceInstances.hasNext()) {
                Element e = unparseServiceInstanceToDOM(doc, dd, (ServiceInstance) serviceInstances.next(), false, unparsingNamespaces);
                root.appendChild(e);
            }

            // processings
            Iterator processings = dd.getProcessings().values().iterator();
            while (processings.hasNext()) {
                Processing processing = (Processing) processings.next();
                Element e = unparseProcessingToDOM(doc, dd, processing, false, unparsingNamespaces);
                root.appendChild(e);
            }

            // server processings
            Iterator serverProcessings = dd.getServerProcessings().values().iterator();
            while (serverProcessings.hasNext()) {
                ServerProcessing serverProcessing = (ServerProcessing) serverProcessings.next();
                Element e = unparseServerProcessingToDOM(doc, dd, serverProcessing, false, unparsingNamespaces);
                root.appendChild(e);
            }

            // client processings
            Iterator clientProcessings = dd.getClientProcessings().values().iterator();
            while (clientProcessings.hasNext()) {
                ClientProcessing clientProcessing = (ClientProcessing) clientProcessings.next();
                Element e = unparseClientProcessingToDOM(doc, dd, clientProcessing, false, unparsingNamespaces);
                root.appendChild(e);
            }

            // location
            if (dd.getLocation() != null) {
                // The location element is in IGNORED_ELEMENTS, so reading this output accepts it
                // and drops its text.
                Element e = doc.createElement(ELEMENT_LOCATION);
                String location = dd.getLocation();
                // Endpoint is built only to test the text; a location it rejects gets a file:
                // prefix, so pkg/a.xml is written as file:pkg/a.xml.
                try {
                    // only checks whether the location is a valid URL
                    new Endpoint(location);
                } catch (MalformedURLException ex) {
                    location = "file:" + location;
                }
                e.appendChild(doc.createTextNode(location));
                root.appendChild(e);
            }

            // subpackage's packager
            Packager packager = dd.getPackager();
            Element e = unparsePackagerToDOM(doc, packager);
            // No packager element is written when the descriptor has no packager.
            if (e != null) {
                root.appendChild(e);
            }

            // configuration
            unparseConfigurationToDOM(doc, root, dd);

            // namespaces
            Iterator uris = unparsingNamespaces.getURIs();
            // Runs last so that every URI registered while writing parts is declared; the alias
            // xmlns stands for the default namespace already set on the root and gets no xmlns:
            // attribute.
            while (uris.hasNext()) {
                String uri = (String) uris.next();

                // generate alias and register namespace URI->alias
                String alias = unparsingNamespaces.findNamespaceAlias(uri, dd);
                if (!VALUE_XMLNS.equals(alias)) {
                    root.setAttribute("xmlns:" + alias, uri);
                }
            }

            return doc;

        } catch (ParserConfigurationException ex) {
            // A parser configuration failure is wrapped like the checked exceptions on the parsing
            // side.
            throw new DeploymentException(ex);
        }
    }

    /**
     * Creates a DOM tree based on this interceptor.
     * @param export should only be being called from the exports
     */
    public static Element unparseInterceptorToDOM(Document doc,
    DeploymentDescriptor dd, Interceptor i, boolean export, UnparsingNamespaces uNamespaces) {

        // export interceptors only having nonempty local part
        if (export && i.getName().getLocalPart().length() > 0) {
            // In an export or reference context a named interceptor becomes a use element holding
            // only its prefixed name; an unnamed one has nothing to refer to and is written in
            // full.
            return unparseNamedPart(doc, dd, i, uNamespaces);
        }

        Element e = doc.createElement(ELEMENT_INTERCEPTOR);

        // The name attribute is left out when the local part is empty, which is the unnamed inline
        // form.
        if (!i.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, i.getName().getLocalPart());
        }

        if (i.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, i.getImplementationClass());
        }

        // direction lists the set flags in the fixed order in, out; with neither set the attribute
        // is left out, and on reading parseAttributes then keeps the interceptor's defaults.
        String proc = "";
        if (i.isProcessingInMessages()) {
            proc += VALUE_IN;
        }
        if (i.isProcessingOutMessages()) {
            proc += (proc.length() == 0) ? VALUE_OUT : " " + VALUE_OUT;
        }
        if (proc.length() > 0) {
            e.setAttribute(ATTR_DIRECTION, proc);
        }

        // documentation
        unparseDocumentationToDOM(doc, e, i);

        // configuration
        unparseConfigurationToDOM(doc, e, i);

        // parts
        unparsePartsToDOM(e, i, uNamespaces);

        return e;
    }

    /**
     * Creates a DOM tree based on this serialization.
     * @param export should only be being called from the exports
     */
    public static Element unparseSerializationToDOM(Document doc,
    DeploymentDescriptor dd, Serialization s, boolean export, UnparsingNamespaces uNamespaces) {

        // export serialization only having nonempty local part
        if (export && s.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, s, uNamespaces);
        }

        Element e = doc.createElement(ELEMENT_SERIALIZATION);

        if (!s.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, s.getName().getLocalPart());
        }

        // Each class attribute is written only when set; on reading, at least one of the two is
        // required.
        if (s.getSerializerClass() != null) {
            e.setAttribute(ATTR_SERIALIZATION_CLASS, s.getSerializerClass());
        }

        if (s.getDeserializerClass() != null) {
            e.setAttribute(ATTR_DESERIALIZATION_CLASS, s.getDeserializerClass());
        }

        if (s.getSerializedType() != null) {
            // The prefix comes from the serialization's own descriptor; the value is written as
            // alias:local, which valueToQName reads back.
            String ns = uNamespaces.findNamespaceAlias(s.getSerializedType().getNamespaceURI(),
                                                       s.getDeploymentDescriptor());
            e.setAttribute(ATTR_SERIALIZED_TYPE,
                           ns + ":" + s.getSerializedType().getLocalPart());
        }

        if (s.getSerializedClass() != null) {
            e.setAttribute(ATTR_SERIALIZED_CLASS, s.getSerializedClass());
        }

        // documentation
        unparseDocumentationToDOM(doc, e, s);

        // configuration
        unparseConfigurationToDOM(doc, e, s);

        // parts
        unparsePartsToDOM(e, s, uNamespaces);

        return e;
    }

    /**
     * Creates a DOM tree based on this fault serialization.
     * @param export should only be being called from the exports
     */
    public static Element unparseFaultSerializationToDOM(Document doc,
    DeploymentDescriptor dd, FaultSerialization f, boolean export, UnparsingNamespaces uNamespaces) {

        // export fault serialization only having nonempty local part
        if (export && f.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, f, uNamespaces);
        }

        Element e = doc.createElement(ELEMENT_FAULT_SERIALIZATION);

        if (!f.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, f.getName().getLocalPart());
        }

        if (f.getSerializerClass() != null) {
            e.setAttribute(ATTR_SERIALIZATION_CLASS, f.getSerializerClass());
        }

        if (f.getDeserializerClass() != null) {
            e.setAttribute(ATTR_DESERIALIZATION_CLASS, f.getDeserializerClass());
        }

        if (f.getSerializedExceptionClass() != null) {
            e.setAttribute(ATTR_SERIALIZED_EXCEPTION_CLASS, f.getSerializedExceptionClass());
        }

        // fault-code and fault-detail are written as alias:local, fault-actor as plain text,
        // matching how parseAttributes reads them.
        if (f.getFaultCode() != null) {
            String ns = uNamespaces.findNamespaceAlias(f.getFaultCode().getNamespaceURI(), dd);
            e.setAttribute(ATTR_FAULT_CODE,
                           ns + ":" + f.getFaultCode().getLocalPart());
        }

        if (f.getFaultActor() != null) {
            e.setAttribute(ATTR_FAULT_ACTOR, f.getFaultActor());
        }

        if (f.getFaultDetail() != null) {
            String ns = uNamespaces.findNamespaceAlias(f.getFaultDetail().getNamespaceURI(), dd);
            e.setAttribute(ATTR_FAULT_DETAIL,
                           ns + ":" + f.getFaultDetail().getLocalPart());
        }

        // documentation
        unparseDocumentationToDOM(doc, e, f);

        // configuration
        unparseConfigurationToDOM(doc, e, f);

        // parts
        unparsePartsToDOM(e, f, uNamespaces);

        return e;
    }

    /**
     * Creates a DOM tree based on this dependency.
     */
    public static Element unparseDependencyToDOM(Document doc, Dependency de, UnparsingNamespaces uNamespaces) {

        Element e = doc.createElement(ELEMENT_DEPENDENCY);
        // ref and version are the two attributes checkRequiredParams demands on reading; location
        // is optional.
        if (de.getReferredName() != null) {
            String ns = uNamespaces.findNamespaceAlias(de.getReferredName().getNamespaceURI(),
                                                       de.getDeploymentDescriptor());
            e.setAttribute(ATTR_REF, ns + ":" + de.getReferredName().getLocalPart());
        }

        if (de.getLocation() != null) {
            e.setAttribute(ATTR_LOCATION, de.getLocation().toExternalForm());
        }

        if (de.getRequiredVersion() != null) {
            e.setAttribute(ATTR_VERSION, de.getRequiredVersion().getVersionString());
        }

        // documentation
        unparseDocumentationToDOM(doc, e, de);

        return e;
    }

    /**
     * Creates a DOM tree based on this export.
     */
    public static Element unparseExportToDOM(Document doc, DeploymentDescriptor dd, Export exp, UnparsingNamespaces uNamespaces) {

        Element r = doc.createElement(ELEMENT_EXPORT);

        // push is always written, as true or false.
        r.setAttribute(ATTR_PUSH,
                       exp.isPush() ? VALUE_TRUE : VALUE_FALSE);

        // traverse parts which are used by this export
        Iterator it = ((ExportImpl) exp).getWholeMess().iterator();
        // Each entry of the export's list is written with export set to true: named parts become
        // use references and unnamed ones are written inline, QNames from use elements or
        // unresolved references become use elements, and entries of any other type are skipped.
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof Interceptor) {
                r.appendChild(unparseInterceptorToDOM(doc, dd, (Interceptor) o, true, uNamespaces));
            }
            else if (o instanceof Serialization) {
                r.appendChild(unparseSerializationToDOM(doc, dd, (Serialization) o, true, uNamespaces));
            }
            else if (o instanceof FaultSerialization) {
                r.appendChild(unparseFaultSerializationToDOM(doc, dd, (FaultSerialization) o, true, uNamespaces));
            }
            else if (o instanceof HeaderProcessor) {
                r.appendChild(unparseHeaderProcessorToDOM(doc, dd, (HeaderProcessor) o, true, uNamespaces));
            }
            else if (o instanceof ServiceMediator) {
                r.appendChild(unparseServiceMediatorToDOM(doc, dd, (ServiceMediator) o, true, uNamespaces));
            }
            else if (o instanceof ServiceInstance) {
                r.appendChild(unparseServiceInstanceToDOM(doc, dd, (ServiceInstance) o, true, uNamespaces));
            }
            else if (o instanceof Processing) {
                r.appendChild(unparseProcessingToDOM(doc, dd, (Processing) o, true, uNamespaces));
            }
            else if (o instanceof ServerProcessing) {
                r.appendChild(unparseServerProcessingToDOM(doc, dd, (ServerProcessing) o, true, uNamespaces));
            }
            else if (o instanceof ClientProcessing) {
                r.appendChild(unparseClientProcessingToDOM(doc, dd, (ClientProcessing) o, true, uNamespaces));
            }
            else if (o instanceof QName) {
                r.appendChild(unparseNamedPart(doc, dd, (QName) o, uNamespaces));
            }
        }

        // documentation
        unparseDocumentationToDOM(doc, r, exp);

        return r;
    }

    /**
     * Creates a DOM tree based on this header processor.
     *
     * @param export should only be being called from the exports
     */
    public static Element unparseHeaderProcessorToDOM(Document doc, DeploymentDescriptor dd,
    HeaderProcessor he, boolean export, UnparsingNamespaces uNamespaces) {

        // export processing only having nonempty local part
        if (export && he.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, he, uNamespaces);
        }

        Element e = doc.createElement(ELEMENT_HEADER_PROCESSOR);


        if (!he.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, he.getName().getLocalPart());
        }

        if (he.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, he.getImplementationClass());
        }

        // Flags are joined in the order in, out, in-fault, out-fault; unlike the interceptor
        // writer, the attribute is written even when empty, which on reading keeps the defaults.
        // Example: in and out-fault set give "in out-fault".
        String proc = "";
        if (he.isProcessingInMessages()) {
            proc += VALUE_IN;
        }
        if (he.isProcessingOutMessages()) {
            proc += (proc.length() == 0) ? VALUE_OUT : " " + VALUE_OUT;
        }
        if (he.isProcessingInFaultMessages()) {
            proc += (proc.length() == 0) ? VALUE_IN_FAULT : " " + VALUE_IN_FAULT;
        }
        if (he.isProcessingOutFaultMessages()) {
            proc += (proc.length() == 0) ? VALUE_OUT_FAULT : " " + VALUE_OUT_FAULT;
        }
        e.setAttribute(ATTR_DIRECTION, proc);

        // needs-body is always written, as true or false.
        e.setAttribute(ATTR_NEEDS_BODY, he.isNeedsBody() ? VALUE_TRUE : VALUE_FALSE);

        // Understood headers become one space-separated list of alias:local names, which
        // convertIntoArray splits on reading.
        if ((he.getUnderstoodHeaders() != null) && (he.getUnderstoodHeaders().size() != 0)) {
            String result = "";
            boolean first = true;
            Iterator it = he.getUnderstoodHeaders().iterator();
            while (it.hasNext()) {
                QName qName = (QName) it.next();
                String ns = uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd);
                if (first) {
                    result += ns + ":" + qName.getLocalPart();
                    first = false;
                } else {
                    result += " " + ns + ":" + qName.getLocalPart();
                }
            }
            if (result.length() != 0) {
                e.setAttribute(ATTR_UNDERSTANDS, result);
            }
        }

        // documentation
        unparseDocumentationToDOM(doc, e, he);

        // configuration
        unparseConfigurationToDOM(doc, e, he);

        // parts
        unparsePartsToDOM(e, he, uNamespaces);

        return e;
    }

    /**
     * Creates a DOM tree based on this module.
     */
    public static Element unparseModuleToDOM(Document doc, Module mo) {

        // create module element
        Element e = doc.createElement(ELEMENT_MODULE);

        if (!mo.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, mo.getName().getLocalPart());
        }

        if (mo.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, mo.getImplementationClass());
        }

        // configuration
        unparseConfigurationToDOM(doc, e, mo);

        return e;
    }

    /**
     * Creates a DOM tree based on this ServiceEndpoint.
     */
    public static Element unparseServiceEndpointToDOM(Document doc, DeploymentDescriptor dd,
    ServiceEndpoint se, UnparsingNamespaces uNamespaces) {

        Element elService = doc.createElement(ELEMENT_SERVICE_ENDPOINT);

        if (!se.getName().getLocalPart().equals("")) {
            elService.setAttribute(ATTR_NAME, se.getName().getLocalPart());
        }

        // path is written without a check; checkRequiredParams requires it on reading.
        elService.setAttribute(ATTR_PATH, se.getPath());

        // Types other than the three known constants write no type attribute.
        switch (se.getType()) {
            case ServiceEndpoint.TYPE_JAVA:
                elService.setAttribute(ATTR_TYPE, VALUE_JAVA);
                break;
            case ServiceEndpoint.TYPE_XML:
                elService.setAttribute(ATTR_TYPE, VALUE_XML);
                break;
            case ServiceEndpoint.TYPE_RAW:
                elService.setAttribute(ATTR_TYPE, VALUE_RAW);
                break;
            default:
                break;
        }

        // other-methods is tested as a bit mask, so get is written whenever the GET bit is set,
        // whatever other bits are set with it.
        if ((se.getOtherMethods() & ServiceEndpoint.OTHER_METHODS_GET) != 0) {
            elService.setAttribute(ATTR_OTHER_METHODS, VALUE_GET);
        }

        if (se.getProtocol() != null) {
            elService.setAttribute(ATTR_PROTOCOL, se.getProtocol());
        }

        // A resolved instance gives its own name, otherwise the unresolved QName is used, so
        // references that finalizeDescriptor left open under ignoreUnresolved are still written.
        // The same fallback applies to both processing references below.
        QName qName = (se.getServiceInstance() != null) ? se.getServiceInstance().getName() :
            ((ServiceEndpointImpl)se).getUnresolvedInstanceQName();
        if (qName != null) {
            elService.setAttribute(ATTR_SERVICE_INSTANCE,
                    uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd) + ":" + qName.getLocalPart());
        }

        qName = (se.getProcessing() != null) ? se.getProcessing().getName() :
            ((ServiceEndpointImpl)se).getUnresolvedProcessingQName();
        if (qName != null) {
            elService.setAttribute(ATTR_PROCESSING,
                    uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd) + ":" + qName.getLocalPart());
        }

        qName = (se.getServerProcessing() != null) ? se.getServerProcessing().getName() :
            ((ServiceEndpointImpl)se).getUnresolvedServerProcessingQName();
        if (qName != null) {
            elService.setAttribute(ATTR_SERVER_PROCESSING,
                    uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd) + ":" + qName.getLocalPart());
        }

        // Always written, so a re-read endpoint gets the stored value rather than the false that
        // createObject presets.
        elService.setAttribute(ATTR_ENABLE_SMART_STUBS,
            se.isEnableSmartStubs() ? VALUE_TRUE : VALUE_FALSE);

        // The wsdl child is written only when a URI exists, since parseElements requires uri on
        // every wsdl element.
        if (se.getWsdlURI() != null) {
            Element elWsdl = doc.createElement(ELEMENT_WSDL);
            elWsdl.setAttribute(ATTR_URI, se.getWsdlURI());
            if (se.getWsdlServiceQName() != null) {
                String namespace = se.getWsdlServiceQName().getNamespaceURI();
                String ns = uNamespaces.findNamespaceAlias(namespace, dd);
                elWsdl.setAttribute(ATTR_SERVICE, ns + ":" + se.getWsdlServiceQName().getLocalPart());
            }
            elService.appendChild(elWsdl);
        }

        // documentation
        unparseDocumentationToDOM(doc, elService, se);

        // configuration
        unparseConfigurationToDOM(doc, elService, se);

        return elService;
    }

    /**
     * Creates a DOM tree based on this ServiceClient.
     */
    public static Element unparseServiceClientToDOM(Document doc, DeploymentDescriptor dd,
    ServiceClient sc, UnparsingNamespaces uNamespaces) {

        Element elServiceClient = doc.createElement(ELEMENT_SERVICE_CLIENT);

        // uri and port-type are each written when present; the output passes checkRequiredParams
        // only if at least one exists.
        if (sc.getServiceURI() != null) {
            elServiceClient.setAttribute(ATTR_URI, sc.getServiceURI().toExternalForm());
        }
        if (sc.getServicePortType() != null) {
            String namespace = sc.getServicePortType().getNamespaceURI();
            String ns = uNamespaces.findNamespaceAlias(namespace, dd);
            elServiceClient.setAttribute(ATTR_PORT_TYPE, ns + ":" + sc.getServicePortType().getLocalPart());
        }
        if (sc.getProtocol() != null) {
            elServiceClient.setAttribute(ATTR_PROTOCOL, sc.getProtocol());
        }

        // Same resolved-or-unresolved fallback as for service endpoints.
        QName qName = (sc.getProcessing() != null) ? sc.getProcessing().getName() :
            ((ServiceClientImpl)sc).getUnresolvedProcessingQName();
        if (qName != null) {
            elServiceClient.setAttribute(ATTR_PROCESSING,
                    uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd) + ":" + qName.getLocalPart());
        }

        qName = (sc.getClientProcessing() != null) ? sc.getClientProcessing().getName() :
            ((ServiceClientImpl)sc).getUnresolvedClientProcessingQName();
        if (qName != null) {
            elServiceClient.setAttribute(ATTR_CLIENT_PROCESSING,
                    uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd) + ":" + qName.getLocalPart());
        }

        // documentation
        unparseDocumentationToDOM(doc, elServiceClient, sc);

        // configuration
        unparseConfigurationToDOM(doc, elServiceClient, sc);

        return elServiceClient;
    }

    /**
     * Creates a DOM tree based on this service mediator.
     * @param export should only be being called from the exports
     */
    public static Element unparseServiceMediatorToDOM(Document doc, DeploymentDescriptor dd,
    ServiceMediator sm, boolean export, UnparsingNamespaces uNamespaces) {

        // export processing only having nonempty local part
        if (export && sm.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, sm, uNamespaces);
        }

        // create service mediator element
        Element e = doc.createElement(ELEMENT_SERVICE_MEDIATOR);

        if (!sm.getName().getLocalPart().equals("")) {
            e.setAttribute("name", sm.getName().getLocalPart());
        }

        if (sm.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, sm.getImplementationClass());
        }

        // documentation
        unparseDocumentationToDOM(doc, e, sm);

        // configuration
        unparseConfigurationToDOM(doc, e, sm);

        // parts
        unparsePartsToDOM(e, sm, uNamespaces);

        return e;
    }

    /**
     * Creates a DOM tree based on this transport.
     */
    public static Element unparseTransportToDOM(Document doc, Transport tr) {

        // create transport element
        Element e = doc.createElement(ELEMENT_TRANSPORT);

        if (!tr.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, tr.getName().getLocalPart());
        }

        if (tr.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, tr.getImplementationClass());
        }

        // preload is always written; parseAttributes accepts exactly true or false for it.
        e.setAttribute(ATTR_PRELOAD, tr.isPreload() ? VALUE_TRUE : VALUE_FALSE);

        if (tr.getSchema() != null) {
            e.setAttribute(ATTR_SCHEMA, tr.getSchema());
        }

        // configuration
        unparseConfigurationToDOM(doc, e, tr);

        return e;
    }

    /**
     * Creates a DOM tree based on this type mapping.
     */
    public static Element unparseTypeMappingToDOM(Document doc, DeploymentDescriptor dd,
    TypeMapping tm, boolean export, UnparsingNamespaces uNamespaces) {

        // export type mapping only having nonempty local part
        if (export && tm.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, tm, uNamespaces);
        }

        // language and name are always written, and an unnamed type mapping is written in full
        // even in an export.
        Element e = doc.createElement(ELEMENT_TYPE_MAPPING);
        e.setAttribute(ATTR_LANGUAGE, tm.getLanguage());
        e.setAttribute(ATTR_NAME, tm.getName().getLocalPart());

        // type maps
        Iterator it = tm.getMaps().iterator();
        while (it.hasNext()) {
            TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap) it.next();
            Element ee = doc.createElement(ELEMENT_TYPE);
            // maps-to is always written; the schema type goes into name only when set, in
            // alias:local form.
            ee.setAttribute(ATTR_MAPS_TO, typeMap.getMapsTo());

            if (typeMap.getSchemaType() != null) {
                String namespace = typeMap.getSchemaType().getNamespaceURI();
                String ns = uNamespaces.findNamespaceAlias(namespace, dd);
                ee.setAttribute(ATTR_NAME,
                                ns + ":" + typeMap.getSchemaType().getLocalPart());
            }
            e.appendChild(ee);
        }

        // parts
        unparsePartsToDOM(e, tm, uNamespaces);

        return e;
    }

    /**
     * Creates a DOM tree based on this serviceInstance.
     */
    public static Element unparseServiceInstanceToDOM(Document doc, DeploymentDescriptor dd,
    ServiceInstance si, boolean export, UnparsingNamespaces uNamespaces) {

        // export service instance only having nonempty local part
        if (export && si.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, si, uNamespaces);
        }

        // create service instance element
        Element e = doc.createElement(ELEMENT_SERVICE_INSTANCE);

        if (!si.getName().getLocalPart().equals("")) {
            e.setAttribute(ATTR_NAME, si.getName().getLocalPart());
        }

        if (si.getImplementationClass() != null) {
            e.setAttribute(ATTR_IMPLEMENTATION_CLASS, si.getImplementationClass());
        }

        if (si.getMaxInstances() != null) {
            // String.valueOf on the Integer gives the decimal text that new Integer reads back.
            e.setAttribute(ATTR_MAX_INSTANCES, String.valueOf(si.getMaxInstances()));
        }

        if (si.isPreload()) {
            e.setAttribute(ATTR_PRELOAD, VALUE_TRUE);
        } else {
            e.setAttribute(ATTR_PRELOAD, VALUE_FALSE);
        }

        if (si.getDefaultTTL() != null) {
            e.setAttribute(ATTR_DEFAULT_TTL, String.valueOf(si.getDefaultTTL()));
        }

        // Only the two known instantiation methods are written; any other value leaves the
        // attribute out.
        if (si.getInstantiationMethod() == ServiceInstance.INSTANTIATION_SHARED) {
            e.setAttribute(ATTR_INSTANTIATION_METHOD, VALUE_INSTANTIATION_SHARED);
        } else if (si.getInstantiationMethod() == ServiceInstance.INSTANTIATION_PER_CLIENT) {
            e.setAttribute(ATTR_INSTANTIATION_METHOD, VALUE_INSTANTIATION_PER_CLIENT);
        }

        // documentation
        unparseDocumentationToDOM(doc, e, si);

        // configuration
        unparseConfigurationToDOM(doc, e, si);

        return e;
    }

    /**
     * Tests whether given part can be referenced from within given deployment descriptor.
     */
    private static boolean refOnly(NamedPart part, DeploymentDescriptor dd) {
        // Chooses between a use reference (true) and a full inline definition (false) for a part
        // listed inside a processing or server processing.
        QName qName = part.getName();
        // A part owned by another descriptor is always referenced. For a part of dd, the answer is
        // whether dd's top-level map of that kind holds its local name; a part defined inside a
        // processing was bound only to that processing and is absent. Example: an interceptor log
        // declared under the root gives true and a use element, one declared inside the processing
        // gives false and is written in full. Unlisted kinds give true.
        if (dd == part.getDeploymentDescriptor()) {
            if (part instanceof Interceptor) {
                return dd.getInterceptors().containsKey(qName.getLocalPart());
            } else if (part instanceof Serialization) {
                return dd.getSerializations().containsKey(qName.getLocalPart());
            } else if (part instanceof FaultSerialization) {
                return dd.getFaultSerializations().containsKey(qName.getLocalPart());
            } else if (part instanceof HeaderProcessor) {
                return dd.getHeaderProcessors().containsKey(qName.getLocalPart());
            } else if (part instanceof Processing) {
                return dd.getProcessings().containsKey(qName.getLocalPart());
            } else if (part instanceof TypeMapping) {
                return dd.getTypeMappings().containsKey(qName.getLocalPart());
            } else if (part instanceof ServiceMediator) {
                return dd.getServiceMediators().containsKey(qName.getLocalPart());
            } else if (part instanceof ServerProcessing) {
                return dd.getServerProcessings().containsKey(qName.getLocalPart());
            } else if (part instanceof ClientProcessing) {
                return dd.getClientProcessings().containsKey(qName.getLocalPart());
            }
        }
        return true;
    }

    /**
     * Creates a DOM tree based on this processing.
     */
    public static Element unparseProcessingToDOM(Document doc, DeploymentDescriptor dd,
    Processing p, boolean export, UnparsingNamespaces uNamespaces) {

        // export processing only having nonempty local part
        if (export && p.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, p, uNamespaces);
        }

        // create processing element
        Element elProcessing = doc.createElement(ELEMENT_PROCESSING);
        if (!p.getName().getLocalPart().equals("")) {
            elProcessing.setAttribute(ATTR_NAME, p.getName().getLocalPart());
        }
        // ignore-pushed is always written, as true or false.
        elProcessing.setAttribute(ATTR_IGNORE_PUSHED, p.isIgnorePushed() ? VALUE_TRUE : VALUE_FALSE);

        // traverse used parts
        Iterator it = ((ProcessingImpl) p).getWholeMess().iterator();
        // List entries are written in order: each part by its own writer with refOnly choosing
        // reference or inline form, schemas in full and QNames as use elements; a nested
        // processing recurses through this method.
        while (it.hasNext()) {
            Object o = it.next();

            if (o instanceof Interceptor) {
                elProcessing.appendChild(unparseInterceptorToDOM(doc, dd,
                (Interceptor) o, refOnly((NamedPart) o, dd), uNamespaces));
            } else if (o instanceof Serialization) {
                elProcessing.appendChild(unparseSerializationToDOM(doc, dd,
                (Serialization) o, refOnly((NamedPart) o, dd), uNamespaces));
            } else if (o instanceof FaultSerialization) {
                elProcessing.appendChild(unparseFaultSerializationToDOM(doc, dd,
                (FaultSerialization) o, refOnly((NamedPart) o, dd), uNamespaces));
            } else if (o instanceof HeaderProcessor) {
                elProcessing.appendChild(unparseHeaderProcessorToDOM(doc, dd,
                (HeaderProcessor) o, refOnly((NamedPart) o, dd), uNamespaces));
            } else if (o instanceof Processing) {
                elProcessing.appendChild(unparseProcessingToDOM(doc, dd,
                (Processing) o, refOnly((NamedPart) o, dd), uNamespaces));
            } else if (o instanceof TypeMapping) {
                elProcessing.appendChild(unparseTypeMappingToDOM(doc, dd,
                (TypeMapping) o, refOnly((NamedPart) o, dd), uNamespaces));
            } else if (o instanceof Schema) {
                elProcessing.appendChild(unparseSchemaToDOM(doc, (Schema) o));
            } else if (o instanceof QName) {
                elProcessing.appendChild(unparseNamedPart(doc, dd, (QName) o, uNamespaces));
            }
        }

        // documentation
        unparseDocumentationToDOM(doc, elProcessing, p);

        // parts
        unparsePartsToDOM(elProcessing, p, uNamespaces);

        return elProcessing;
    }

    /**
     * Creates a DOM tree based on this server processing.
     * @param export should only be being called from the exports
     */
    public static Element unparseServerProcessingToDOM(Document doc, DeploymentDescriptor dd,
    ServerProcessing sp, boolean export, UnparsingNamespaces uNamespaces) {

        // export server processing only having nonempty local part
        if (export && sp.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, sp, uNamespaces);
        }

        // create processing element
        Element r = doc.createElement(ELEMENT_SERVER_PROCESSING);
        if (!sp.getName().getLocalPart().equals("")) {
            r.setAttribute(ATTR_NAME, sp.getName().getLocalPart());
        }
        r.setAttribute(ATTR_IGNORE_PUSHED, sp.isIgnorePushed() ? VALUE_TRUE : VALUE_FALSE);

        // traverse used parts
        Iterator it = ((ServerProcessingImpl) sp).getWholeMess().iterator();
        // Only service mediators, nested server processings and QNames are written from the list;
        // any other entry is skipped.
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof ServiceMediator) {
                r.appendChild(unparseServiceMediatorToDOM(doc, dd,
                (ServiceMediator) o, refOnly((NamedPart) o, dd), uNamespaces));
            } else if (o instanceof ServerProcessing) {
                r.appendChild(unparseServerProcessingToDOM(doc, dd,
                (ServerProcessing) o, refOnly((NamedPart) o, dd), uNamespaces));
            } else if (o instanceof QName) {
                r.appendChild(unparseNamedPart(doc, dd, (QName) o, uNamespaces));
            }
        }

        // documentation
        unparseDocumentationToDOM(doc, r, sp);

        // parts
        unparsePartsToDOM(r, sp, uNamespaces);

        return r;
    }

    /**
     * Creates a DOM tree based on this client processing.
     * @param export should only be being called from the exports
     */
    public static Element unparseClientProcessingToDOM(Document doc, DeploymentDescriptor dd,
    ClientProcessing cp, boolean export, UnparsingNamespaces uNamespaces) {

        // export client processing only having nonempty local part
        if (export && cp.getName().getLocalPart().length() > 0) {
            return unparseNamedPart(doc, dd, cp, uNamespaces);
        }

        // create processing element
        Element r = doc.createElement(ELEMENT_CLIENT_PROCESSING);
        if (!cp.getName().getLocalPart().equals("")) {
            r.setAttribute(ATTR_NAME, cp.getName().getLocalPart());
        }

        // A client processing has no list or part ordering; only its name, async settings and
        // documentation are written.
        if (cp.getAsyncProtocol() != null) {
            r.setAttribute(ATTR_ASYNC_PROTOCOL, cp.getAsyncProtocol());
        }

        if (cp.getAsyncTimeout() != null) {
            r.setAttribute(ATTR_ASYNC_TIMEOUT, String.valueOf(cp.getAsyncTimeout()));
        }

        // documentation
        unparseDocumentationToDOM(doc, r, cp);

        return r;
    }

    /**
     * Creates a DOM tree based on this Packager.
     */
    public static Element unparsePackagerToDOM(Document doc, Packager pa) {

        Element e = null;

        // A null packager gives null, which unparseToDOM reads as no packager element.
        if (pa != null) {
            e = doc.createElement(ELEMENT_PACKAGER);

            // The name element is always written, since checkRequiredParams requires a non-empty
            // packager name on reading; email, company and url only when set.
            Element ee = doc.createElement(ELEMENT_NAME);
            ee.appendChild(doc.createTextNode(pa.getName()));
            e.appendChild(ee);

            if (pa.getEmail() != null) {
                ee = doc.createElement(ELEMENT_EMAIL);
                ee.appendChild(doc.createTextNode(pa.getEmail()));
                e.appendChild(ee);
            }

            if (pa.getCompany() != null) {
                ee = doc.createElement(ELEMENT_COMPANY);
                ee.appendChild(doc.createTextNode(pa.getCompany()));
                e.appendChild(ee);
            }

            if (pa.getUrl() != null) {
                ee = doc.createElement(ELEMENT_URL);
                ee.appendChild(doc.createTextNode(pa.getUrl().toExternalForm()));
                e.appendChild(ee);
            }
        }
        return e;
    }

    /**
     * Creates a DOM tree based on this schema.
     */
    public static Element unparseSchemaToDOM(Document doc, Schema schema) {

        Element e = doc.createElement(ELEMENT_SCHEMA);
        // Both attributes are written as stored; checkRequiredParams demands a namespace URI and a
        // location on reading.
        e.setAttribute(ATTR_LOCATION, schema.getSchemaLocation());
        e.setAttribute(ATTR_NAMESPACE_URI, schema.getNamespaceURI());
        return e;
    }

    /**
     * Creates a DOM tree based on this Documentation.
     */
    public static void unparseDocumentationToDOM(Document doc, Element r, DocumentablePart dp) {

        Documentation docu = dp.getDocumentation();
        // Nothing is written for a part without documentation; otherwise the element is appended
        // to r first and filled afterwards, and each null field is left out.
        if (docu != null) {
            Element e = doc.createElement(ELEMENT_DOCUMENTATION);
            r.appendChild(e);

            if (docu.getURL() != null) {
                e.setAttribute(ATTR_URL, docu.getURL().toExternalForm());
            }

            if (docu.getDescription() != null) {
                Element ee = doc.createElement(ELEMENT_DESCRIPTION);
                ee.appendChild(doc.createTextNode(docu.getDescription()));
                e.appendChild(ee);
            }

            // On reading, checkRequiredParams requires display-name in every documentation
            // element.
            if (docu.getDisplayName() != null) {
                Element ee = doc.createElement(ELEMENT_DISPLAY_NAME);
                ee.appendChild(doc.createTextNode(docu.getDisplayName()));
                e.appendChild(ee);
            }

            if (docu.getSmallIcon() != null) {
                Element ee = doc.createElement(ELEMENT_SMALL_ICON);
                ee.appendChild(doc.createTextNode(docu.getSmallIcon()));
                e.appendChild(ee);
            }

            if (docu.getLargeIcon() != null) {
                Element ee = doc.createElement(ELEMENT_LARGE_ICON);
                ee.appendChild(doc.createTextNode(docu.getLargeIcon()));
                e.appendChild(ee);
            }
        }
    }

    /**
     * Writes following and preceding parts of given ordered part as attributes of given element.
     */
    public static void unparsePartsToDOM(Element e, OrderedPart o, UnparsingNamespaces uNamespaces) {

        String result = "";

        // Prefixes are taken from the part's own descriptor, so o must also be a DeploymentPart.
        DeploymentDescriptor dd = ((DeploymentPart) o).getDeploymentDescriptor();

        // Example: following parts {urn:t}a and {urn:t}b with alias tns give
        // following-parts="tns:a tns:b"; a null or empty array writes no attribute.
        if (o.getFollowingParts() != null && o.getFollowingParts().length > 0) {
            for(int i = 0; i<o.getFollowingParts().length; i++) {
                QName qName = o.getFollowingParts()[i];
                String ns = uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd);
                if (i == 0) {
                    result += ns + ":" + qName.getLocalPart();
                } else {
                    result += " " + ns + ":" + qName.getLocalPart();
                }
            }
        }
        if (result.length() != 0) {
            e.setAttribute(ATTR_FOLLOWING_PARTS, result);
        }

        // result is cleared so the preceding list starts empty.
        result = "";
        if (o.getPrecedingParts() != null && o.getPrecedingParts().length > 0) {
            for(int i = 0; i<o.getPrecedingParts().length; i++) {
                QName qName = o.getPrecedingParts()[i];
                String ns = uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd);
                if (i == 0) {
                    result += ns + ":" + qName.getLocalPart();
                } else {
                    result += " " + ns + ":" + qName.getLocalPart();
                }
            }
        }
        if (result.length() != 0) {
            e.setAttribute(ATTR_PRECEDING_PARTS, result);
        }
    }

    /**
     * Creates a DOM tree based on this Configuration.
     */
    public static void unparseConfigurationToDOM(Document doc, Element r, ConfigurablePart c) {

        Configuration configuration = c.getConfiguration();
        if (configuration != null) {

            Documentation documentation = configuration.getDocumentation();
            Iterator it = configuration.getConfigs().iterator();

            // A configuration with neither configs nor documentation writes no element at all.
            if (!it.hasNext() && documentation == null) {
                return;
            }

            Element elConfiguration = doc.createElement(ELEMENT_CONFIGURATION);

            if (documentation != null) {
                unparseDocumentationToDOM(doc, elConfiguration, configuration);
            }

            while (it.hasNext()) {
                Configuration.Config config = (Configuration.Config) it.next();
                Element elConfig = doc.createElement(ELEMENT_CONFIG);

                // set override attribute
                if (config.getOverride() == 1) {
                    // Override 1 is written as always and 2 as never, mirroring parseAttributes;
                    // any other value writes no override attribute.
                    elConfig.setAttribute(ATTR_OVERRIDE, VALUE_OVERRIDE_ALWAYS);
                } else if (config.getOverride() == 2) {
                    elConfig.setAttribute(ATTR_OVERRIDE, VALUE_OVERRIDE_NEVER);
                }

                // import all element of the config element
                Iterator elements = config.getElements().iterator();
                while (elements.hasNext()) {
                    Element elInner = (Element) elements.next();

                    // copy child element to result document
                    if (elInner != null) {
                        // importNode makes a deep copy owned by doc, so the stored config elements
                        // stay in their source document.
                        elConfig.appendChild(doc.importNode(elInner, true));
                    }
                }
                // append config element to result document
                elConfiguration.appendChild(elConfig);
            }
            r.appendChild(elConfiguration);
        }
    }

    /**
     * Export given part, that is can be later imported in the same package.
     */
    private static Element unparseNamedPart(Document doc, DeploymentDescriptor dd, NamedPart part, UnparsingNamespaces uNamespaces) {
        // Writes a reference by name only; the part's content is not written.
        return unparseNamedPart(doc, dd, part.getName(), uNamespaces);
    }

    /**
     * Create reference to part in the same package.
     */
    private static Element unparseNamedPart(Document doc, DeploymentDescriptor dd, QName qName, UnparsingNamespaces uNamespaces) {
        // A use element with ref as alias:local is the form createObject reads back under an
        // export, processing or server processing.
        Element e = doc.createElement(ELEMENT_USE);
        e.setAttribute(ATTR_REF, uNamespaces.findNamespaceAlias(qName.getNamespaceURI(), dd) + ":" + qName.getLocalPart());
        return e;
    }

    /**
     * Recursively walks the element subtree of given element.
     */
    public static void testElement(Element e) {

        if (e == null) {
            return;
        }

        // Visits every descendant element depth-first and does nothing else with them; a null
        // element returns at once.
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == n.ELEMENT_NODE) {
                Element el = (Element) n;
                testElement(el);
            }
        }
    }

    /**
     * Returns the current position in document tree in XPath syntax
     * without the last element.
     */
    public static String getContext(Element e) {
        if (e == null) return "<unknown>";
        String context = "";
        // Walks up through element parents only, prepending each qualified name and a slash; the
        // element itself is not included, so callers append its name. Example: for type inside
        // type-mapping under package the result is "package/type-mapping/".
        while (e.getParentNode()!=null && e.getParentNode().getNodeType()==e.ELEMENT_NODE) {
            e = (Element)e.getParentNode();
            context = e.getNodeName() + "/"+ context;
        }
        return context;
    }
}
