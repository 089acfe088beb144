/*
 * Converts a parsed deployment descriptor into a runtime configuration XML document and writes it
 * to a stream as UTF-8. ddToConfig drives the conversion. It builds a DOM rooted at a config
 * element, then walks the descriptor's interceptors, serializations, service instances, endpoints,
 * clients, fault serializations, modules and leftover processings, and each helper appends
 * elements to the document root. Parts refer to each other by bracketed encoded names built from
 * context, target namespace and local name; encodeName builds them and decodeName reverses them.
 * Helpers look up already-written elements by tag and name, so a shared part is emitted once and
 * referenced afterwards, while parts belonging to another descriptor are only named under that
 * package's context.
 */
package com.ixretia.wasp.dd;

import com.garnetor.debug.Category;
import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.Constants;
import com.ixretia.wasp.admin.PackageHelper;
import com.ixretia.wasp.dd.xml.XMLUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ixretia.wasp.dd.ClientProcessing;
import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Module;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Schema;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.ServerProcessing;
import org.ixretia.wasp.dd.ServiceClient;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;
import org.ixretia.wasp.dd.TypeMapping;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * All state is static: the shared parser factory and the counter that ddToConfig resets. Each
 * conversion works on one Document, which every helper receives and appends to.
 */
public class DescriptorConverter {

    private static final Category cat = Category.getCategory("com.ixretia.wasp.dd.DescriptorConverter");

    /**
     * One factory serves all conversions. ddToConfig asks it for a fresh DocumentBuilder on each
     * call, and a configuration failure there surfaces as a DeploymentException.
     */
    private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    public static final String ATTR_CLASS = "class";

    public static final String ATTR_FILE = "file";

    public static final String ATTR_SERVICE = "service";

    public static final String ATTR_ADAPTOR = "adaptor";

    public static final String ATTR_CLASSREF = "classRef";

    public static final String ATTR_PROTOCOL = "protocol";

    public static final String ATTR_NAME = "name";

    public static final String ATTR_FAULT_CODE = "faultCode";

    public static final String ATTR_FAULT_ACTOR = "faultActor";

    public static final String ATTR_FIRST_DETAIL_ELEMENT = "firstDetailElement";

    public static final String ATTR_IMPORT = "import";

    public static final String ATTR_FAULT_SERIALIZATION = "faultSerialization";

    public static final String ATTR_SERIALIZATION = "serialization";

    public static final String ATTR_INSTANCE = "instance";

    public static final String ATTR_IN = "in";

    public static final String ATTR_OUT = "out";

    public static final String ATTR_TRANSPORT_INTERCEPTORS = "transportInterceptors";

    public static final String ATTR_TRANSPORT_FAULT_SERIALIZATIONS = "transportFaultSerializations";

    public static final String ATTR_LOADER = "loader";

    public static final String ATTR_TYPE = "type";

    public static final String ATTR_SIGNATURE = "signature";

    public static final String ATTR_OPERATION_NAME = "operationName";

    public static final String ATTR_INPUT_NAME = "inputName";

    public static final String ATTR_OUTPUT_NAME = "outputName";

    public static final String ATTR_XMLNS = "xmlns";

    public static final String ATTR_CLASS_SPACE = "classSpace";

    public static final String ATTR_PARENT_CLASS_SPACE = "parentClassSpace";

    public static final String ATTR_HEADERS = "headers";

    public static final String ATTR_NEEDS_BODY = "needsBody";

    public static final String ATTR_PORT = "port";

    public static final String ATTR_VERSION = "version";

    public static final String ATTR_AUTHOR = "author";

    public static final String ATTR_LIBRARY = "library";

    public static final String ATTR_HAS_CLIENT_PACKAGE = "hasClientPackage";

    public static final String ATTR_DEFAULT_TTL = "defaultTTL";

    public static final String ATTR_PRELOAD = "preload";

    public static final String ATTR_MAX_INSTANCES = "maxInstances";

    public static final String ATTR_AUTOMATICALLY_INSTANTIATED = "automaticallyInstantiated";

    public static final String ATTR_NAMESPACE_URI = "namespaceURI";

    public static final String ATTR_LOCATION_URL = "locationURL";

    public static final String ATTR_LANGUAGE = "language";

    public static final String ATTR_MAPS_TO = "mapsTo";

    public static final String ATTR_ASYNC_PROTOCOL = "asyncProtocol";

    public static final String ATTR_ASYNC_TIMEOUT = "asyncTimeout";

    public static final String ATTR_REF = "ref";

    public static final String ATTR_DISABLED = "disabled";

    public static final String ATTR_ENCODING = "encoding";

    public static final String ELEMENT_CLASS_SPACE = "classSpace";

    public static final String ELEMENT_SERVICE_INSTANCE = "ServiceInstance";

    public static final String ELEMENT_SERVICE_BINDING = "ServiceBinding";

    public static final String ELEMENT_GET_SERVICE_BINDING = "GetServiceBinding";

    public static final String ELEMENT_SERIALIZER = "serializer";

    public static final String ELEMENT_DESERIALIZER = "deserializer";

    public static final String ELEMENT_FAULT_SERIALIZATION = "faultSerialization";

    public static final String ELEMENT_SERIALIZATION = "serialization";

    public static final String ELEMENT_FAULT_SERIALIZATION_INSTANCE = "faultSerializationInstance";

    public static final String ELEMENT_SERIALIZATION_INSTANCE = "serializationInstance";

    public static final String ELEMENT_SERIALIZED_CLASS = "serializedClass";

    public static final String ELEMENT_EXCEPTION = "exception";

    public static final String ELEMENT_FAULT = "fault";

    public static final String ELEMENT_IMPORT = "import";

    public static final String ELEMENT_WASP_CONFIG = "config";

    public static final String ELEMENT_INTERCEPTOR = "interceptor";

    public static final String ELEMENT_INTERCEPTOR_CHAIN = "InterceptorChain";

    public static final String ELEMENT_MODULE = "module";

    public static final String ELEMENT_TRANSPORT = "transport";

    public static final String ELEMENT_HEADERS = "Headers";

    public static final String ELEMENT_HEADER_INSTANCE = "HeaderInstance";

    public static final String ELEMENT_HEADER = "header";

    public static final String ELEMENT_IN = "in";

    public static final String ELEMENT_OUT = "out";

    public static final String ELEMENT_IN_FAULT = "inFault";

    public static final String ELEMENT_OUT_FAULT = "outFault";

    public static final String ELEMENT_INSTANCE = "instance";

    public static final String ELEMENT_UNDERSTANDS = "understandHeaders";

    public static final String ELEMENT_MESSAGE_HEADER = "messageHeader";

    public static final String ELEMENT_SERVICE_CONFIG = "ServiceConfig";

    public static final String ELEMENT_SERVICE_TYPE_CONFIG = "ServiceTypeConfig";

    public static final String ELEMENT_SCHEMA_PATH = "schemaPath";

    public static final String ELEMENT_ELEMENT = "element";

    public static final String ELEMENT_WSDL = "wsdl";

    public static final String ELEMENT_PACKAGE = "package";

    public static final String ELEMENT_DESCRIPTION = "description";

    public static final String ELEMENT_DEPENDENCY = "dependency";

    public static final String ELEMENT_SCHEMA = "schema";

    public static final String ELEMENT_MAPPING = "mapping";

    public static final String ELEMENT_TYPE = "type";

    public static final String ELEMENT_SCHEMA_REPOSITORY = "schemaRepository";

    public static final String VALUE_TRUE = "true";

    public static final String VALUE_FALSE = "false";

    public static final String VALUE_SOAP12 = "soap12";

    /**
     * Fault serialization that addSoap12Defaults puts on a soap12 binding or client config that
     * has none of its own.
     */
    public static final String VALUE_SOAP12_DEFAULT_FAULT_SERIALIZATION = "SOAP12SpecFaultsSerialization";

    /**
     * Appended to a processing's local name to name the serialization element holding its own
     * schemas, e.g. processing Foo gives FooSchemata.
     */
    public static final String VALUE_SCHEMATA_SUFFIX = "Schemata";

    /**
     * Appended to the descriptor name when an endpoint or client has no processing of its own,
     * e.g. descriptor Orders gives OrdersDefaultProcessing.
     */
    public static final String VALUE_DEFAULT_PROCESSING_SUFFIX = "DefaultProcessing";

    public static final String DEFAULT_SERIALIZATION = "defaultSerialization";

    public static final String DEFAULT_FAULT_SERIALIZATION = "defaultFaultSerialization";

    public static final String DEFAULT_SOAP12SPEC_FAULTS_SERIALIZATION = "SOAP12SpecFaultsSerialization";

    public static final String SERVER_TRANSPORT_INTERCEPTORS = "serverTransportInterceptors";

    public static final String CLIENT_TRANSPORT_INTERCEPTORS = "clientTransportInterceptors";

    /**
     * Parent class space used when the descriptor depends on no library package.
     */
    public static final String CLASS_SPACE = "root.services";

    /**
     * Adaptor names written on a ServiceBinding; serviceEndpointToDOM writes the same strings as
     * literals for endpoint types 0, 1 and 2.
     */
    public static final String ADAPTOR_JAVA = "JavaAdaptor";

    public static final String ADAPTOR_XML = "XmlAdaptor";

    public static final String ADAPTOR_RAW = "RawAdaptor";

    /**
     * Sequence number that generateName appends to the names of anonymous parts. It is reset to
     * zero at the start of each ddToConfig, so the first generated name of a conversion ends in
     * ][1].
     */
    private static int counter;

    /**
     * Writes the configuration for one descriptor to configXml. context is mixed into every
     * encoded name, and disabled marks every service instance as disabled. The order of steps
     * matters: interceptors, serializations and service instances are written first, so later
     * lookups by name find them instead of writing duplicates, and the classRef attribute on each
     * binding names an instance already in the document.
     */
    public static void ddToConfig(DeploymentDescriptor dd, OutputStream configXml, String context,
            ClassLoader classLoader, boolean disabled) throws IOException, DeploymentException {

        try {

            // Restart numbering so that generated names in this document start from 1.
            counter = 0;
            String namespace = dd.getTargetNamespace();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.newDocument();

            Element cls = null;

            Element root = doc.createElement(ELEMENT_WASP_CONFIG);

            // The root name is the descriptor name encoded with context and namespace, e.g.
            // context ctx, namespace urn:x and name Orders give [ctx][urn:x][Orders].
            root.setAttribute(ATTR_NAME, encodeName(context, namespace, dd.getName()));

            doc.appendChild(root);

            // The location must be non-null; a file: location is shortened as
            // resolveClassSpaceName describes.
            String classSpaceName = resolveClassSpaceName(dd.getLocation());

            cls = doc.createElement(ELEMENT_CLASS_SPACE);

            cls.setAttribute(ATTR_NAME, classSpaceName);
            // The parent is root.services unless the descriptor depends on one library package, in
            // which case that package's resolved location is used.
            cls.setAttribute(ATTR_PARENT_CLASS_SPACE, checkDependencies(dd, null));
            root.appendChild(cls);

            // Every interceptor gets its top-level definition up front. interceptorToDOM writes
            // only local ones not yet present, so chains built later find them by name.
            Iterator it = dd.getInterceptors().values().iterator();

            while (it.hasNext()) {
                interceptorToDOM((Interceptor) it.next(), context, namespace, doc, dd, classSpaceName);
            }

            // Top-level serializations are written before any processing chain, so chains that
            // import them by name do not write them a second time.
            Iterator serializations = dd.getSerializations().values().iterator();

            while (serializations.hasNext()) {
                serializationToDOM((Serialization) serializations.next(), context, doc, dd, classSpaceName);
            }

            Iterator serviceInstances = dd.getServiceInstances().values().iterator();

            // Instances come before bindings so that each binding's classRef points to an element
            // already present.
            while (serviceInstances.hasNext()) {
                serviceInstanceToDOM((ServiceInstance) serviceInstances.next(), context, disabled, doc, classSpaceName);
            }

            Iterator endpointsIt = dd.getServiceEndpoints().values().iterator();

            while (endpointsIt.hasNext()) {
                serviceEndpointToDOM((ServiceEndpoint) endpointsIt.next(), context, namespace, doc, dd, classSpaceName);
            }

            Iterator clientsIt = dd.getServiceClients().iterator();

            while (clientsIt.hasNext()) {
                serviceClientToDOM((ServiceClient) clientsIt.next(), context, namespace, doc, dd, classSpaceName);
            }

            // Written after the bindings; definitions already created through a processing chain
            // are found by name and skipped.
            Iterator faultSerializations = dd.getFaultSerializations().values().iterator();

            while (faultSerializations.hasNext()) {
                faultSerializationToDOM((FaultSerialization) faultSerializations.next(), context, namespace, doc, dd,
                        classSpaceName);
            }

            // Checked after the parts above are built. The exception leaves the stream untouched
            // because serialization happens last.
            if (dd.getServiceMediators().size() != 0) {
                throw new UnsupportedFunctionalityException("ServiceMediator not supported.");
            }

            // Only modules from this namespace are written.
            modulesToDOM(dd.getModules(), context, namespace, doc, classSpaceName);

            if (dd.getTransports().size() != 0) {
                throw new UnsupportedFunctionalityException("Transport not supported.");
            }

            // Collect the processings from this namespace that no endpoint or client refers to.
            // Those that are referred to were written through their binding; the rest are written
            // below with no binding, so their chains still appear in the config.
            HashSet localUnusedProcessings = new HashSet();

            Iterator processings = dd.getProcessings().values().iterator();

            while (processings.hasNext()) {

                Processing processing = (Processing) processings.next();

                if (isLocal(processing, namespace))
                    localUnusedProcessings.add(processing);
            }

            Iterator endpoints = dd.getServiceEndpoints().values().iterator();

            // An endpoint without a processing yields null, and removing null from a HashSet
            // changes nothing.
            while (endpoints.hasNext())
                localUnusedProcessings.remove(((ServiceEndpoint) endpoints.next()).getProcessing());

            Iterator serviceClients = dd.getServiceClients().iterator();

            while (serviceClients.hasNext())
                localUnusedProcessings.remove(((ServiceClient) serviceClients.next()).getProcessing());

            Iterator processingsToWrite = dd.getProcessings().values().iterator();

            while (processingsToWrite.hasNext()) {
                Processing processing = (Processing) processingsToWrite.next();

                if (localUnusedProcessings.contains(processing)) {
                    // With a null binding element the chains are written under the processing's
                    // own name, and no binding attribute points at them.
                    processingToDOM(processing, null, context, namespace, doc, dd, classSpaceName);
                }
            }

            // Same selection for server processings; serverProcessingToDOM only rejects those with
            // service mediators and writes nothing.
            HashSet localUnusedServerProcessings = new HashSet();

            Iterator serverProcessings = dd.getServerProcessings().values().iterator();

            while (serverProcessings.hasNext()) {

                ServerProcessing serverProcessing = (ServerProcessing) serverProcessings.next();

                if (isLocal(serverProcessing, namespace))
                    localUnusedServerProcessings.add(serverProcessing);
            }

            Iterator serverEndpoints = dd.getServiceEndpoints().values().iterator();

            while (serverEndpoints.hasNext())
                localUnusedServerProcessings
                        .remove(((ServiceEndpoint) serverEndpoints.next()).getServerProcessing());

            Iterator serverProcessingsToWrite = dd.getServerProcessings().values().iterator();

            while (serverProcessingsToWrite.hasNext()) {

                ServerProcessing serverProcessing = (ServerProcessing) serverProcessingsToWrite.next();

                if (localUnusedServerProcessings.contains(serverProcessing)) {

                    serverProcessingToDOM(serverProcessing, null, context, namespace, doc, dd);
                }
            }

            // Descriptor-level configuration elements are copied as children of the root, after
            // all generated parts.
            addConfiguration(dd, root, doc);

            // Nothing reaches the stream before this call, so an exception thrown earlier leaves
            // configXml untouched.
            DOMWriter.serialize(doc, configXml, Constants.UTF_8, true);

        } catch (ParserConfigurationException e) {
            // Parser configuration problems from the factory are reported as deployment failures.
            throw new DeploymentException(e);
        }

    }

    /**
     * Builds a unique name for an anonymous part from a prefix and the next counter value. E.g.
     * prefix interceptor, context ctx, namespace urn:x and a counter at 0 give
     * [interceptor](ctx][urn:x][1]. When context and namespace are both null, the result is just
     * the number and the prefix is dropped.
     */
    private static String generateName(String context, String namespace, String prefix) {
        return encodeName(prefix, context, namespace, Integer.toString(++counter));
    }

    /**
     * Encodes a QName under a context, taking both namespace and local part from it; qname must be
     * non-null.
     */
    public static String encodeName(String context, QName qname) {
        return encodeName(null, context, qname.getNamespaceURI(), qname.getLocalPart());
    }

    /**
     * Escapes one segment so that ']' can act as the separator. Null becomes ]I, the empty string
     * becomes ]{, and each ']' inside becomes ]|, e.g. a]b gives a]|b. decodeName relies on these
     * three markers to tell null, empty and literal brackets apart.
     */
    private static String encodeNameQuote(String name) {
        if (name == null) {
            return "]I";
        } else if (name.equals("")) {
            return "]{";
        } else {

            StringBuffer result = new StringBuffer();

            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (c == ']') {
                    result.append("]|");
                } else {
                    result.append(c);
                }
            }

            return result.toString();
        }
    }

    public static String encodeName(String context, String targetNamespace, String name) {
        return encodeName(null, context, targetNamespace, name);
    }

    /**
     * With both context and namespace null, the plain name is returned unescaped. Otherwise the
     * result is [context][namespace][name], written as [prefix](context][namespace][name] when a
     * prefix is given, and each segment goes through encodeNameQuote.
     */
    private static String encodeName(String prefix, String context, String targetNamespace, String name) {
        if (context == null && targetNamespace == null) {
            return name;
        } else {
            return "[" + (prefix == null ? "" : (encodeNameQuote(prefix) + "](")) + encodeNameQuote(context) + "]["
                    + encodeNameQuote(targetNamespace) + "][" + encodeNameQuote(name) + "]";
        }
    }

    /**
     * Mutable result of decodeName. A field is null when its encoded segment was null, and all
     * three fields are null when decoding failed.
     */
    public static class NameHolder {
        public String context;

        public String targetNamespace;

        public String name;

        /**
         * Copies the three decoded parts into an admin service instance, overwriting its fields.
         */
        public void toServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) {
            serviceInstance.context = this.context;
            serviceInstance.targetNamespace = this.targetNamespace;
            serviceInstance.name = this.name;
        }

    }

    /**
     * Reverses encodeName into holder, clearing it first; a null holder makes this a no-op. Null
     * or empty input, and input not wrapped in brackets, is taken as a plain name with no context
     * or namespace.
     */
    public static void decodeName(String name, NameHolder holder) {

        if (holder == null)
            return;

        holder.targetNamespace = null;
        holder.name = null;
        holder.context = null;

        if (name == null || name.equals("")) {
            holder.name = name;
            return;
        }

        boolean unwraped = false;

        // Strip the outer brackets and split on ']'. StringTokenizer drops empty tokens, so each
        // later token starts with the marker that followed a ']'. Trace for [ctx][urn:x][Svc]: the
        // tokens ctx, [urn:x and [Svc give context ctx, namespace urn:x and name Svc.
        if (name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']') {
            name = name.substring(1, name.length() - 1);
            unwraped = true;

            StringTokenizer stringTokenizer = new StringTokenizer(name, "]", false);
            StringBuffer sb = new StringBuffer();

            int type = 1; // 1 - context, 2 - targetNamespace, 3 - name,
            // 4/5/6 error in name
            String token = null;
            int tokenType = 0; // 0 - str, 1 - {, 2 - I
            while (stringTokenizer.hasMoreElements()) {

                // The first token has no ']' before it unless the string starts with one, as an
                // escaped null, empty or bracket segment does. Plain leading text therefore goes
                // straight into the buffer.
                if (token == null) {
                    token = stringTokenizer.nextToken();
                    if (name.charAt(0) != ']') {
                        sb.append(token);
                        continue;
                    }
                } else {
                    token = stringTokenizer.nextToken();
                }

                if (token.length() > 0) {
                    switch (token.charAt(0)) {
                        case ']':
                            break;

                        // '[' closes the current segment. The buffer becomes the context or the
                        // namespace, an empty marker gives "", and a null marker leaves the field
                        // null; the rest of the token starts the next segment.
                        case '[':
                            switch (type) {
                                case 1:
                                    switch (tokenType) {
                                        case 0:
                                            holder.context = sb.toString();
                                            break;
                                        case 1:
                                            holder.context = "";
                                            break;
                                    }
                                    break;

                                case 2:
                                    switch (tokenType) {
                                        case 0:
                                            holder.targetNamespace = sb.toString();
                                            break;
                                        case 1:
                                            holder.targetNamespace = "";
                                            break;
                                    }
                                    break;
                            }
                            sb = new StringBuffer();
                            sb.append(token.substring(1));
                            ++type;
                            tokenType = 0;
                            break;

                        // ]| stands for a literal ']' inside a segment.
                        case '|':
                            sb.append("]" + token.substring(1));
                            break;

                        case '{':
                            tokenType = 1;
                            break;

                        case 'I':
                            tokenType = 2;
                            break;

                        // ]( ends a generated-name prefix; the prefix text is discarded and the
                        // context begins.
                        case '(':
                            tokenType = 0;
                            sb = new StringBuffer();
                            sb.append(token.substring(1));
                            break;

                        default:
                            sb.append(token);
                    }
                }

            }

            // Anything other than one segment or all three is malformed and leaves every field
            // null; e.g. [a][b] stops with type 2.
            if (type != 1 && type != 3) {
                // type error in encoded name.
                holder.context = null;
                holder.targetNamespace = null;
                holder.name = null;
                return;
            }

            // A null marker on the last segment leaves name null. A single bracketed segment such
            // as [abc] is not an encoded name, so its brackets are restored and name becomes
            // [abc].
            if (tokenType != 2) {
                holder.name = unwraped && type == 1 ? "[" + sb.toString() + "]" : sb.toString();
            }
            return;
        }

        // Unbracketed input is already a plain name.
        holder.name = name;
    }

    /**
     * Joins the context and an endpoint path with exactly one '/' between them and a leading '/'
     * on the context; both must be non-null and path non-empty. Examples: ("", "svc") stays svc,
     * ("", "/svc") gives /svc, ("app", "svc") gives /app/svc, and ("/app/", "/svc") gives
     * /app/svc.
     */
    public static String ddEndpointToConfigEndpoint(String context, String path) {
        if (context.length() == 0 && path.charAt(0) != '/') {
            return context + path;
        }

        if (context.length() == 0 || context.charAt(0) != '/') {
            context = "/" + context;
        }

        if (context.charAt(context.length() - 1) == '/') {
            if (path.charAt(0) == '/') {
                return context + path.substring(1);
            }
            return context + path;
        }

        if (path.charAt(0) == '/') {
            return context + path;
        }

        return context + "/" + path;
    }

    /**
     * Writes a ServiceInstance definition named by the encoded instance QName, which bindings
     * later repeat in classRef. With disabled set, the element gets disabled="true"; otherwise the
     * attribute is left out.
     */
    private static void serviceInstanceToDOM(ServiceInstance sI, String context, boolean disabled, Document doc,
            String classSpaceName) {

        Element root = doc.getDocumentElement();
        String name = encodeName(context, sI.getName());

        Element el = doc.createElement(ELEMENT_SERVICE_INSTANCE);

        el.setAttribute(ATTR_NAME, name);

        String implClassName = sI.getImplementationClass();

        el.setAttribute(ATTR_CLASS, implClassName);
        el.setAttribute(ATTR_CLASS_SPACE, classSpaceName);

        if (disabled)
            el.setAttribute(ATTR_DISABLED, VALUE_TRUE);

        root.appendChild(el);

        addConfiguration(sI, el, doc);
    }

    /**
     * Writes a ServiceBinding for an endpoint that has a service instance; an endpoint without one
     * produces nothing. The processing chains go to the root before the binding itself is
     * appended, and a GET-enabled endpoint also gets an identical GetServiceBinding element.
     */
    private static void serviceEndpointToDOM(ServiceEndpoint s, String context, String namespace, Document doc,
            DeploymentDescriptor localDD, String classSpaceName) throws DeploymentException {
        if (s.getServiceInstance() != null) {

            Element root = doc.getDocumentElement();

            ServiceInstance serviceInstance = s.getServiceInstance();

            String adaptor = null;

            // Endpoint types 0, 1 and 2 select the Java, XML and raw adaptor.
            switch (s.getType()) {
                case 0:
                    adaptor = "JavaAdaptor";
                    break;

                case 1:
                    adaptor = "XmlAdaptor";
                    break;

                case 2:
                    adaptor = "RawAdaptor";
                    break;
            }

            Element el = doc.createElement(ELEMENT_SERVICE_BINDING);

            String path = s.getPath();

            // A path containing '#' is rejected with a DeploymentException that names the path.
            if (path.indexOf('#') != -1) {
                throw new DeploymentException("Service-endpoint path can not contain '#' character (error in path \""
                        + path + "\").");
            }

            el.setAttribute(ATTR_NAME, ddEndpointToConfigEndpoint(context, path));

            if (s.getProtocol() != null && s.getProtocol().length() != 0) {
                el.setAttribute(ATTR_PROTOCOL, s.getProtocol());
            }

            // Must match the name serviceInstanceToDOM gave the instance under the same context.
            el.setAttribute(ATTR_CLASSREF, encodeName(context, serviceInstance.getName()));
            el.setAttribute(ATTR_ADAPTOR, adaptor);

            Integer defaultTTL = serviceInstance.getDefaultTTL();

            if (defaultTTL != null) {
                el.setAttribute(ATTR_DEFAULT_TTL, defaultTTL.toString());
            }

            if (serviceInstance.isPreload()) {
                el.setAttribute(ATTR_PRELOAD, VALUE_TRUE);
            }

            Integer maxInstances = serviceInstance.getMaxInstances();

            if (maxInstances != null) {
                el.setAttribute(ATTR_MAX_INSTANCES, maxInstances.toString());
            }

            // automaticallyInstantiated is true only for per-client instantiation, and it is
            // always written, as either true or false.
            boolean autoInstantiated = serviceInstance.getInstantiationMethod() == ServiceInstance.INSTANTIATION_PER_CLIENT;

            el.setAttribute(ATTR_AUTOMATICALLY_INSTANTIATED, autoInstantiated ? VALUE_TRUE : VALUE_FALSE);

            Element wsdl = doc.createElement(ELEMENT_WSDL);

            String piece = "";

            // A given WSDL URI is placed under WASP-INF/wsdl/. A URI already under WASP-INF/ keeps
            // only its last segment, e.g. WASP-INF/wsdl/sub/a.wsdl becomes WASP-INF/wsdl/a.wsdl,
            // while any other URI is appended whole, e.g. x/a.wsdl becomes WASP-INF/wsdl/x/a.wsdl.
            // With no URI, the wsdl element has no file attribute.
            if (s.getWsdlURI() != null) {
                if (s.getWsdlURI().startsWith("WASP-INF/") || s.getWsdlURI().startsWith("WASP-INF/wsdl/")) {

                    StringTokenizer st = new StringTokenizer(s.getWsdlURI(), "/");

                    while (st.hasMoreTokens()) {
                        piece = st.nextToken();
                    }

                    piece = "WASP-INF/wsdl/" + piece;
                } else {
                    piece = "WASP-INF/wsdl/" + s.getWsdlURI();
                }

                wsdl.setAttribute(ATTR_FILE, piece);
            }

            // The service QName is written as alias:localPart, with the alias for its namespace
            // obtained from XMLUtils on the wsdl element and wsdlns passed as the alias hint.
            if (s.getWsdlServiceQName() != null) {
                String ns = XMLUtils.findOrGenerateNamespaceAlias(wsdl,
                        s.getWsdlServiceQName().getNamespaceURI(), "wsdlns");
                wsdl.setAttribute(ATTR_SERVICE, ns + ":" + s.getWsdlServiceQName().getLocalPart());
            }

            el.appendChild(wsdl);

            Processing p = s.getProcessing();

            // A missing processing still gets the descriptor's default one. A processing from
            // another namespace is not written here, and the binding gets no chain attributes from
            // it.
            if (p == null || isLocal(p, namespace))
                processingToDOM(p, el, context, namespace, doc, localDD, classSpaceName);

            ServerProcessing sp = s.getServerProcessing();

            if (sp != null && isLocal(sp, namespace))
                serverProcessingToDOM(sp, el, context, namespace, doc, localDD);

            // Runs after processingToDOM, so a fault serialization set by the processing is kept
            // and the SOAP 1.2 default only fills a gap.
            addSoap12Defaults(s.getProtocol(), el);
            addConfiguration(s, el, doc);

            root.appendChild(el);

            // Cloned after the configuration is added, so the GET variant carries every attribute
            // and child of the ServiceBinding.
            if ((s.getOtherMethods() & ServiceEndpoint.OTHER_METHODS_GET) != 0) {
                Element el1 = cloneAndRename(doc, el, ELEMENT_GET_SERVICE_BINDING);
                root.appendChild(el1);
            }

        }
    }

    /**
     * getAttribute returns an empty string for a missing attribute, so the length test detects
     * that no fault serialization was set.
     */
    private static void addSoap12Defaults(String protocol, Element bindingElement) {
        if (VALUE_SOAP12.equals(protocol)
            && bindingElement.getAttribute(ATTR_FAULT_SERIALIZATION).length() == 0) {
            bindingElement.setAttribute(ATTR_FAULT_SERIALIZATION, VALUE_SOAP12_DEFAULT_FAULT_SERIALIZATION);
        }
    }

    /**
     * Deep-copies every attribute and child node of src into a new element named newName in the
     * same document; src itself is left in place.
     */
    private static Element cloneAndRename(Document doc, Element src, String newName) {

        Element dst = doc.createElement(newName);

        NamedNodeMap attributes = src.getAttributes();

        for (int i = 0; i < attributes.getLength(); i++) {
            dst.setAttributeNode((Attr) attributes.item(i).cloneNode(true));
        }

        NodeList childNodes = src.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            dst.appendChild(childNodes.item(i).cloneNode(true));
        }

        return dst;
    }

    /**
     * Writes client-side settings. A client with no port type gets a ServiceConfig keyed by the
     * service URL; otherwise it gets a ServiceTypeConfig keyed by namespaceURI:localPart. The
     * element is appended before its processing chains are written, and only missing or local
     * processings and local client processings add attributes to it.
     */
    private static void serviceClientToDOM(ServiceClient cs, String context, String namespace, Document doc,
            DeploymentDescriptor deploymentDescriptor, String classSpaceName) {

        Element root = doc.getDocumentElement();

        Element el;

        if (cs.getServicePortType() == null) {
            el = doc.createElement(ELEMENT_SERVICE_CONFIG);
            el.setAttribute(ATTR_NAME, cs.getServiceURI().toExternalForm());
        } else {
            el = doc.createElement(ELEMENT_SERVICE_TYPE_CONFIG);
            QName name = cs.getServicePortType();
            el.setAttribute(ATTR_NAME, name.getNamespaceURI() + ":" + name.getLocalPart());
        }

        root.appendChild(el);

        if (cs.getProtocol() != null && cs.getProtocol().length() != 0) {
            el.setAttribute(ATTR_PROTOCOL, cs.getProtocol());
        }

        Processing p = cs.getProcessing();

        if (p == null || isLocal(p, namespace))
            processingToDOM(p, el, context, namespace, doc, deploymentDescriptor, classSpaceName);

        ClientProcessing cp = cs.getClientProcessing();

        if (cp != null && isLocal(cp, namespace))
            clientProcessingToDOM(cp, el);

        addSoap12Defaults(cs.getProtocol(), el);
        addConfiguration(cs, el, doc);
    }

    /**
     * Adds one fault serialization to a chain. An anonymous one, with an empty local part, is
     * inlined as an instance; a named one is defined once at top level, or resolved to its
     * imported name, and referenced by an import element.
     */
    private static void faultSerializationToChain(FaultSerialization fs, String context, String namespace,
            Document doc, Element chain, DeploymentDescriptor localDD, String classSpaceName) {

        if ("".equals(fs.getName().getLocalPart())) {

            chain.appendChild(faultSerializationInstanceToDOM(fs, doc, classSpaceName));

        } else {

            String name = faultSerializationToDOM(fs, context, namespace, doc, localDD, classSpaceName);

            Element elRef = doc.createElement(ELEMENT_IMPORT);
            elRef.setAttribute(ATTR_REF, name);
            chain.appendChild(elRef);
        }
    }

    /**
     * Returns the name under which a fault serialization is known, and writes its top-level
     * definition if it is local and not yet in the document. Imported ones are only named, using
     * their package's context. Anonymous ones get a generated name with the serialization prefix,
     * numbered by the same counter as the other generated names.
     */
    private static String faultSerializationToDOM(FaultSerialization fs, String context, String namespace,
            Document doc, DeploymentDescriptor localDD, String classSpaceName) {

        String iContext = importedContext(fs, context, localDD);

        if (iContext != null) {
            return encodeName(iContext, fs.getName());
        }

        Element root = doc.getDocumentElement();

        String name;

        if (fs.getName().getLocalPart().length() != 0)
            name = encodeName(context, fs.getName());
        else
            name = generateName(context, namespace, ELEMENT_SERIALIZATION);

        if (!givenNameExists(doc, ELEMENT_FAULT_SERIALIZATION, name)) {

            Element elFaultSerialization = doc.createElement(ELEMENT_FAULT_SERIALIZATION);

            elFaultSerialization.setAttribute(ATTR_NAME, name);
            elFaultSerialization.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            elFaultSerialization.appendChild(faultSerializationInstanceToDOM(fs, doc, classSpaceName));

            root.appendChild(elFaultSerialization);

        }
        return name;
    }

    /**
     * Builds, without attaching it, a faultSerializationInstance. It gets a deserializer with a
     * fault pattern when a fault code, actor or detail is given, and a serializer when a
     * serializer class or exception class is given. The classSpace attribute on the instance
     * itself is set only in the deserializer case.
     */
    private static Element faultSerializationInstanceToDOM(FaultSerialization fs, Document doc, String classSpaceName) {

        Element el = doc.createElement(ELEMENT_FAULT_SERIALIZATION_INSTANCE);

        Element elChild;

        Element elInner;

        if (fs.getFaultCode() != null || fs.getFaultActor() != null || fs.getFaultDetail() != null) {

            elChild = doc.createElement(ELEMENT_DESERIALIZER);

            if (fs.getDeserializerClass() != null)
                elChild.setAttribute(ATTR_CLASS, fs.getDeserializerClass());

            el.setAttribute(ATTR_CLASS_SPACE, classSpaceName);

            el.appendChild(elChild);

            elInner = doc.createElement(ELEMENT_FAULT);
            QName faultCodeName = fs.getFaultCode();
            QName faultDetailName = fs.getFaultDetail();

            // declare the namespaces of faultCode and detail on the fault
            // element, sharing one alias when they are the same
            if (faultCodeName != null && faultDetailName != null
                            && faultCodeName.getNamespaceURI().equals(faultDetailName.getNamespaceURI())) {
                String ns = XMLUtils.findOrGenerateNamespaceAlias(elInner, faultCodeName.getNamespaceURI(),
                        "typens");
                elInner.setAttribute(ATTR_FAULT_CODE, ns + ':' + faultCodeName.getLocalPart());
                elInner.setAttribute(ATTR_FIRST_DETAIL_ELEMENT, ns + ':' + faultDetailName.getLocalPart());

            } else {
                // Different namespaces get separate aliases, typensC and typensD, so both can be
                // declared on the same fault element.
                if (faultCodeName != null) {
                    String ns = XMLUtils.findOrGenerateNamespaceAlias(elInner, faultCodeName.getNamespaceURI(),
                            "typensC");
                    elInner.setAttribute(ATTR_FAULT_CODE, ns + ':' + faultCodeName.getLocalPart());
                }

                if (faultDetailName != null) {
                    String ns = XMLUtils
                            .findOrGenerateNamespaceAlias(elInner, faultDetailName.getNamespaceURI(), "typensD");
                    elInner.setAttribute(ATTR_FIRST_DETAIL_ELEMENT, ns + ':' + faultDetailName.getLocalPart());
                }
            }

            if (fs.getFaultActor() != null)
                elInner.setAttribute(ATTR_FAULT_ACTOR, fs.getFaultActor());

            elChild.appendChild(elInner);
        }

        // The serializer element appears when either class is known, and its exception child
        // carries the serialized exception class.
        if (!(fs.getSerializerClass() == null && fs.getSerializedExceptionClass() == null)) {
            elChild = doc.createElement(ELEMENT_SERIALIZER);
            String name;

            if ((name = fs.getSerializerClass()) != null)
                elChild.setAttribute(ATTR_CLASS, name);

            elChild.setAttribute(ATTR_CLASS_SPACE, classSpaceName);

            if ((name = fs.getSerializedExceptionClass()) != null) {

                elInner = doc.createElement(ELEMENT_EXCEPTION);
                elInner.setAttribute(ATTR_CLASS, name);
                elChild.appendChild(elInner);
            }

            el.appendChild(elChild);
        }

        addConfiguration(fs, el, doc);

        return el;
    }

    /**
     * Finds the first element anywhere in the document with the given tag and name attribute, or
     * returns null. Only elements already attached to the document are found, so a chain that was
     * built but not appended is rebuilt on the next lookup. Chain entries such as interceptor
     * references have no name attribute, which reads as an empty string, so they never match a
     * non-empty name.
     */
    private static Element getExistingElement(Document doc, String elementType, String name) {

        NodeList nl = doc.getElementsByTagName(elementType);
        for (int i = 0; i < nl.getLength(); i++) {
            Element subEl = (Element) nl.item(i);
            String attr = subEl.getAttribute(ATTR_NAME);
            if (name.equals(attr)) {
                return subEl;
            }
        }
        return null;
    }

    private static boolean givenNameExists(Document doc, String elementType, String name) {
        return getExistingElement(doc, elementType, name) != null;
    }

    /**
     * Ensures the interceptor's definition exists. If a chain is given, it then adds an entry that
     * refers to the definition by name, with the in and out flags written only when true.
     */
    private static void interceptorToChain(Interceptor interceptor, String context, String namespace, Document doc,
            Element chain, DeploymentDescriptor localDD, String classSpaceName) {
        String name = interceptorToDOM(interceptor, context, namespace, doc, localDD, classSpaceName);

        if (chain != null) {
            Element elInterceptor = doc.createElement(ELEMENT_INTERCEPTOR);

            if (interceptor.isProcessingInMessages()) {
                elInterceptor.setAttribute(ATTR_IN, VALUE_TRUE);
            }

            if (interceptor.isProcessingOutMessages()) {
                elInterceptor.setAttribute(ATTR_OUT, VALUE_TRUE);
            }

            elInterceptor.setAttribute(ATTR_INSTANCE, name);

            chain.appendChild(elInterceptor);
        }
    }

    /**
     * Computes the interceptor's name and writes its definition once if it belongs to this
     * descriptor. Anonymous interceptors get a generated name. Named local ones are encoded under
     * the local context, and named imported ones under their own package's context; imported ones
     * are never written here.
     */
    private static String interceptorToDOM(Interceptor interceptor, String context, String namespace, Document doc,
            DeploymentDescriptor localDD, String classSpaceName) {
        Element root = doc.getDocumentElement();

        String name;

        String iContext = importedContext(interceptor, context, localDD);

        if (interceptor.getName().getLocalPart().length() == 0) {
            name = generateName(context, namespace, ELEMENT_INTERCEPTOR);
        } else {
            if (iContext == null) {
                name = encodeName(context, interceptor.getName());
            } else {
                name = encodeName(iContext, interceptor.getName());
            }
        }

        if (iContext == null && !givenNameExists(doc, ELEMENT_INTERCEPTOR, name)) {
            Element elInterceptor = doc.createElement(ELEMENT_INTERCEPTOR);

            elInterceptor.setAttribute(ATTR_NAME, name);

            elInterceptor.setAttribute(ATTR_CLASS, interceptor.getImplementationClass());
            elInterceptor.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            addConfiguration(interceptor, elInterceptor, doc);

            root.appendChild(elInterceptor);
        }

        return name;
    }

    /**
     * Writes a module element for each module whose descriptor shares this target namespace and
     * skips the others. The name combines the descriptor namespace with the module's local part,
     * and loader holds the implementation class.
     */
    private static void modulesToDOM(Map map, String context, String namespace, Document doc, String classSpaceName) {

        Element root = doc.getDocumentElement();

        Iterator it = map.values().iterator();

        while (it.hasNext()) {
            Module module = (Module) it.next();
            if (!isLocal(module, namespace))
                continue;

            Element elModule = doc.createElement(ELEMENT_MODULE);
            elModule.setAttribute(ATTR_NAME, encodeName(context, namespace, module.getName().getLocalPart()));
            elModule.setAttribute(ATTR_LOADER, module.getImplementationClass());
            elModule.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            addConfiguration(module, elModule, doc);

            root.appendChild(elModule);
        }

    }

    /**
     * Copies every element of every config in the part's configuration, deep and in order, as
     * children of topElement. importNode is used because these elements belong to another
     * document; a part with no configuration adds nothing.
     */
    private static void addConfiguration(ConfigurablePart configurablePart, Element topElement, Document doc) {
        Configuration configuration = configurablePart.getConfiguration();

        if (configuration != null) {
            Iterator it = configuration.getConfigs().iterator();

            while (it.hasNext()) {
                Configuration.Config config = (Configuration.Config) it.next();

                Iterator itElement = config.getElements().iterator();

                while (itElement.hasNext()) {
                    Element element = (Element) itElement.next();
                    topElement.appendChild(doc.importNode(element, true));
                }
            }
        }
    }

    /**
     * Writes a HeaderInstance definition once, under the same naming rules as interceptorToDOM. It
     * then adds an entry to each sub-chain (in, out, inFault, outFault) whose message kind the
     * processor handles; a processor that handles none gets a definition but no entry.
     */
    private static void headerToChain(HeaderProcessor header, String context, String namespace, Document doc,
            Element chain, DeploymentDescriptor localDD, String classSpaceName) {

        Element root = doc.getDocumentElement();

        String name;

        String iContext = importedContext(header, context, localDD);

        if (header.getName().getLocalPart().length() == 0) {
            name = generateName(context, namespace, ELEMENT_HEADER_INSTANCE);
        } else {
            if (iContext == null) {
                name = encodeName(context, header.getName());
            } else {
                name = encodeName(iContext, header.getName());
            }
        }

        if (iContext == null && !givenNameExists(doc, ELEMENT_HEADER_INSTANCE, name)) {
            Element elHeader = doc.createElement(ELEMENT_HEADER_INSTANCE);
            elHeader.setAttribute(ATTR_NAME, name);
            elHeader.setAttribute(ATTR_CLASS, header.getImplementationClass());
            elHeader.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            root.appendChild(elHeader);

            addConfiguration(header, elHeader, doc);
        }

        if (header.isProcessingInMessages()) {
            putHeaderToOneChain(header, chain, ELEMENT_IN, name, doc);
        }

        if (header.isProcessingOutMessages()) {
            putHeaderToOneChain(header, chain, ELEMENT_OUT, name, doc);
        }

        if (header.isProcessingInFaultMessages()) {
            putHeaderToOneChain(header, chain, ELEMENT_IN_FAULT, name, doc);
        }

        if (header.isProcessingOutFaultMessages()) {
            putHeaderToOneChain(header, chain, ELEMENT_OUT_FAULT, name, doc);
        }
    }

    /**
     * Appends a header entry to the chain's sub-element of the given kind, creating that
     * sub-element on first use so that all headers share one group per kind. The entry records
     * needsBody, the instance name as text and, when the set is non-empty, each understood header
     * as alias:localPart with ns as the alias hint. getUnderstoodHeaders must not return null.
     */
    private static void putHeaderToOneChain(HeaderProcessor header, Element chain, String chainType, String name,
            Document doc) {
        NodeList nl = chain.getElementsByTagName(chainType);

        Element el;

        if (nl.getLength() == 0) {
            el = doc.createElement(chainType);
            chain.appendChild(el);
        } else {
            el = (Element) nl.item(0);
        }

        Element headerEl = doc.createElement(ELEMENT_HEADER);
        el.appendChild(headerEl);

        headerEl.setAttribute(ATTR_NEEDS_BODY, header.isNeedsBody() ? VALUE_TRUE : VALUE_FALSE);

        Element instance = doc.createElement(ELEMENT_INSTANCE);
        instance.appendChild(doc.createTextNode(name));
        headerEl.appendChild(instance);

        Set set = header.getUnderstoodHeaders();

        if (set.size() > 0) {
            Element understands = doc.createElement(ELEMENT_UNDERSTANDS);
            headerEl.appendChild(understands);

            Iterator it = set.iterator();

            while (it.hasNext()) {
                QName understandsHeader = (QName) it.next();
                Element message = doc.createElement(ELEMENT_MESSAGE_HEADER);
                String ns = XMLUtils.findOrGenerateNamespaceAlias(message, understandsHeader.getNamespaceURI(),
                        "ns");
                message.setAttribute(ATTR_NAME, ns + ":" + understandsHeader.getLocalPart());
                understands.appendChild(message);
            }
        }
    }

    /**
     * Returns null for a part of the descriptor being converted, which callers read as local. For
     * a part of another descriptor, it returns the context PackageHelper derives from the two
     * package locations, used to encode names that point into that package.
     */
    private static String importedContext(DeploymentPart part, String localContext, DeploymentDescriptor localDD) {
        DeploymentDescriptor partDD = part.getDeploymentDescriptor();
        return partDD == localDD ? null : PackageHelper.getContextFromLocation(localDD.getLocation(),
                localContext, partDD.getLocation());
    }

    /**
     * A part counts as local when its descriptor has the same target namespace, not only when it
     * is the same descriptor object, which is the test importedContext uses. namespace must be
     * non-null.
     */
    private static boolean isLocal(DeploymentPart part, String namespace) {
        return namespace.equals(part.getDeploymentDescriptor().getTargetNamespace());
    }

    /**
     * Writes the chains a processing needs (serialization, fault serialization, headers,
     * interceptors), each named after the processing. When elServiceBinding is given, the matching
     * binding attribute points at the chain or directly at a single part. A chain already in the
     * document under the same tag and name is reused, and a null processing is replaced by a
     * default one, named e.g. [ctx][urn:x][OrdersDefaultProcessing] for descriptor Orders.
     */
    private static void processingToDOM(Processing p, Element elServiceBinding, String context, String namespace,
            Document doc, DeploymentDescriptor localDD, String classSpaceName) {
        Element root = doc.getDocumentElement();

        String pName = null;

        if (p == null) {
            p = new ProcessingImpl(localDD);

            pName = encodeName(context, new QName(localDD.getTargetNamespace(), localDD.getName()
                    + VALUE_DEFAULT_PROCESSING_SUFFIX));
        } else {
            pName = encodeName(context, p.getName());
        }

        // Serialization

        Iterator allSchemaProcessings = DescriptorHelper.getProcessedSchemaProcessings(p);
        Iterator allTypeMappings = DescriptorHelper.getProcessedTypeMappings(p);
        Iterator allSerializations = DescriptorHelper.getProcessedSerializations(p);

        // A chain is built only when there is more than one serialization, or the processing or a
        // nested one has schemas, or it has type mappings. A single serialization alone is
        // referenced directly by its own name.
        if (allSerializations.hasNext() || allSchemaProcessings.hasNext() || allTypeMappings.hasNext()) {

            Serialization serialization = null;

            // Take the first serialization now; whether anything follows it decides between a
            // chain and a direct reference.
            if (allSerializations.hasNext()) {
                serialization = (Serialization) allSerializations.next();
            }

            if (allSerializations.hasNext() || p.getSchemas().size() != 0 || allSchemaProcessings.hasNext()
                    || allTypeMappings.hasNext()) {

                // A reused chain is still appended below; appendChild moves an element that is
                // already in the document to the end of the root.
                Element elSerialization = getExistingElement(doc, ELEMENT_SERIALIZATION, pName);
                if (elSerialization == null) {
                    elSerialization = doc.createElement(ELEMENT_SERIALIZATION);
                    elSerialization.setAttribute(ATTR_NAME, pName);

                    if (serialization != null) {
                        serializationToChain(serialization, context, doc, elSerialization, localDD, classSpaceName);
                        while (allSerializations.hasNext()) {
                            serializationToChain((Serialization) allSerializations.next(), context, doc,
                                    elSerialization, localDD, classSpaceName);
                        }
                    }

                    // Receives the same schema-processing iterator tested above; hasNext did not
                    // advance it, so every entry is still imported.
                    schemataToChain(p, allSchemaProcessings, context, doc, elSerialization, localDD);

                    while (allTypeMappings.hasNext()) {
                        typeMappingToDOM((TypeMapping) allTypeMappings.next(), elSerialization, doc);
                    }
                }

                // The chain is attached, and the binding pointed at it, only when it holds a
                // serialization or import element; getElementsByTagName searches all descendants.
                if (elSerialization.getElementsByTagName(ELEMENT_SERIALIZATION).getLength() != 0
                                || elSerialization.getElementsByTagName(ELEMENT_IMPORT).getLength() != 0) {
                    root.appendChild(elSerialization);
                    if (elServiceBinding != null)
                        elServiceBinding.setAttribute(ATTR_SERIALIZATION, pName);
                }
            } else {

                // Exactly one serialization and nothing else: the binding refers to that
                // serialization's own name, and no chain is created.
                String serializationName = serializationToDOM(serialization, context, doc, localDD, classSpaceName);

                if (serializationName != null && elServiceBinding != null)
                    elServiceBinding.setAttribute(ATTR_SERIALIZATION, serializationName);

            }
        }

        // More than one fault serialization builds a chain named after the processing; exactly one
        // is referenced directly.
        Iterator allFaultSerializations = DescriptorHelper.getProcessedFaultSerializations(p);

        if (allFaultSerializations.hasNext()) {
            FaultSerialization faultSerialization = (FaultSerialization) allFaultSerializations.next();
            if (allFaultSerializations.hasNext()) {

                // Reuse works as in the serialization case, but this chain also carries a
                // classSpace attribute.
                Element elFaultSerialization = getExistingElement(doc, ELEMENT_FAULT_SERIALIZATION, pName);
                if (elFaultSerialization == null) {
                    elFaultSerialization = doc.createElement(ELEMENT_FAULT_SERIALIZATION);
                    elFaultSerialization.setAttribute(ATTR_NAME, pName);
                    elFaultSerialization.setAttribute(ATTR_CLASS_SPACE, classSpaceName);

                    faultSerializationToChain(faultSerialization, context, namespace, doc, elFaultSerialization,
                            localDD, classSpaceName);

                    while (allFaultSerializations.hasNext()) {
                        faultSerializationToChain((FaultSerialization) allFaultSerializations.next(), context,
                                namespace, doc, elFaultSerialization, localDD, classSpaceName);
                    }

                }

                if (elFaultSerialization.getElementsByTagName(ELEMENT_FAULT_SERIALIZATION).getLength() != 0
                                || elFaultSerialization.getElementsByTagName(ELEMENT_IMPORT).getLength() != 0) {
                    root.appendChild(elFaultSerialization);
                    if (elServiceBinding != null)
                        elServiceBinding.setAttribute(ATTR_FAULT_SERIALIZATION, pName);
                }

            } else {

                String faultSerializationName = faultSerializationToDOM(faultSerialization, context, namespace,
                        doc, localDD, classSpaceName);

                if (faultSerializationName != null && elServiceBinding != null) {
                    elServiceBinding.setAttribute(ATTR_FAULT_SERIALIZATION, faultSerializationName);
                }

            }
        }

        // Header processors are grouped in a Headers chain even when there is only one, and the
        // chain is attached only if at least one header entry was added.
        Iterator allHeaderProcessors = DescriptorHelper.getProcessedHeaderProcessors(p);

        if (allHeaderProcessors.hasNext()) {
            Element elHeaderChain = getExistingElement(doc, ELEMENT_HEADERS, pName);

            if (elHeaderChain == null) {
                elHeaderChain = doc.createElement(ELEMENT_HEADERS);
                elHeaderChain.setAttribute(ATTR_NAME, pName);

                while (allHeaderProcessors.hasNext()) {
                    headerToChain((HeaderProcessor) allHeaderProcessors.next(), context, namespace, doc,
                            elHeaderChain, localDD, classSpaceName);
                }
            }

            if (elHeaderChain.getElementsByTagName(ELEMENT_HEADER).getLength() != 0) {
                root.appendChild(elHeaderChain);
                if (elServiceBinding != null)
                    elServiceBinding.setAttribute(ATTR_HEADERS, pName);
            }
        }

        // Interceptors form an InterceptorChain implemented by the named chain class; a chain with
        // no interceptor entries is left out.
        Iterator allInterceptors = DescriptorHelper.getProcessedInterceptors(p);

        if (allInterceptors.hasNext()) {
            Element elInterceptorChain = getExistingElement(doc, ELEMENT_INTERCEPTOR_CHAIN, pName);

            if (elInterceptorChain == null) {
                elInterceptorChain = doc.createElement(ELEMENT_INTERCEPTOR_CHAIN);
                elInterceptorChain.setAttribute(ATTR_NAME, pName);
                elInterceptorChain.setAttribute(ATTR_CLASS, "com.garnetor.wasp.interceptor.TransportInterceptorChainImpl");

                while (allInterceptors.hasNext()) {
                    interceptorToChain((Interceptor) allInterceptors.next(), context, namespace, doc,
                            elInterceptorChain, localDD, classSpaceName);
                }
            }

            if (elInterceptorChain.getElementsByTagName(ELEMENT_INTERCEPTOR).getLength() != 0) {
                root.appendChild(elInterceptorChain);
                if (elServiceBinding != null)
                    elServiceBinding.setAttribute(ATTR_TRANSPORT_INTERCEPTORS, pName);
            }
        }

    }

    /**
     * Appends a schema element with the schema's namespace and location to the given serialization
     * element.
     */
    private static void schemaToDOM(Schema schema, Element elSerialization, Document doc) {

        Element elSchema = doc.createElement(ELEMENT_SCHEMA);
        elSerialization.appendChild(elSchema);
        elSchema.setAttribute(ATTR_NAMESPACE_URI, schema.getNamespaceURI());
        elSchema.setAttribute(ATTR_LOCATION_URL, schema.getSchemaLocation());
    }

    /**
     * Groups the type maps by schema namespace and writes one schema element per namespace, each
     * with a mapping child that lists name and mapsTo for each type. E.g. maps {urn:a}T1,
     * {urn:a}T2 and {urn:b}U give two schema elements, the urn:a one with two types. Group order
     * follows the HashMap and is not fixed, order within a group is kept, and a set language is
     * repeated on each mapping.
     */
    private static void typeMappingToDOM(TypeMapping typeMapping, Element elSerialization, Document doc) {

        HashMap nsURIMap = new HashMap();

        Iterator maps = typeMapping.getMaps().iterator();

        while (maps.hasNext()) {

            TypeMapping.TypeMap map = (TypeMapping.TypeMap) maps.next();

            String namespaceURI = map.getSchemaType().getNamespaceURI();

            if (nsURIMap.containsKey(namespaceURI)) {
                ((Vector) nsURIMap.get(namespaceURI)).add(map);
            } else {
                Vector newList = new Vector();
                newList.add(map);
                nsURIMap.put(namespaceURI, newList);
            }
        }

        Iterator groups = nsURIMap.values().iterator();

        while (groups.hasNext()) {

            List group = (Vector) groups.next();

            Element elSchema = doc.createElement(ELEMENT_SCHEMA);
            elSerialization.appendChild(elSchema);
            elSchema.setAttribute(ATTR_NAMESPACE_URI, ((TypeMapping.TypeMap) group.get(0)).getSchemaType()
                    .getNamespaceURI());

            Element elMapping = doc.createElement(ELEMENT_MAPPING);
            elSchema.appendChild(elMapping);

            String language = typeMapping.getLanguage();

            if (language != null)
                elMapping.setAttribute(ATTR_LANGUAGE, language);

            for (int i = 0; i < group.size(); i++) {

                TypeMapping.TypeMap map = (TypeMapping.TypeMap) group.get(i);

                Element elType = doc.createElement(ELEMENT_TYPE);
                elMapping.appendChild(elType);

                elType.setAttribute(ATTR_NAME, map.getSchemaType().getLocalPart());
                elType.setAttribute(ATTR_MAPS_TO, map.getMapsTo());
            }
        }
    }

    /**
     * Writes nothing; its only effect is to throw UnsupportedFunctionalityException for a server
     * processing that declares service mediators.
     */
    private static void serverProcessingToDOM(ServerProcessing sp, Element elService, String context, String namespace,
            Document doc, DeploymentDescriptor localDD) {

        if (sp.getServiceMediators().size() != 0) {
            throw new UnsupportedFunctionalityException("ServiceMediator is unsupported.");
        }
    }

    /**
     * Adds one serialization to a chain: an anonymous one is inlined as an instance, and a named
     * one is defined once at top level, or resolved to its imported name, and referenced by an
     * import.
     */
    private static void serializationToChain(Serialization serialization, String context, Document doc, Element chain,
            DeploymentDescriptor localDD, String classSpaceName) {

        if ("".equals(serialization.getName().getLocalPart())) {

            chain.appendChild(serializationInstanceToDOM(serialization, doc, classSpaceName));

        } else {

            String name = serializationToDOM(serialization, context, doc, localDD, classSpaceName);

            Element elRef = doc.createElement(ELEMENT_IMPORT);
            elRef.setAttribute(ATTR_REF, name);
            chain.appendChild(elRef);
        }

    }

    /**
     * Writes the processing's own schemas into a separate top-level serialization element named
     * with the Schemata suffix, e.g. [ctx][urn:x][FooSchemata] for processing Foo, appended to the
     * root rather than to chain. Then each schema processing from the iterator gets an import in
     * chain referring to its Schemata name, encoded under the imported package's context when it
     * belongs to another descriptor. The iterator is consumed.
     */
    private static void schemataToChain(Processing p, Iterator allSchemaProcessings, String context, Document doc,
            Element chain, DeploymentDescriptor localDD) {

        if (p.getSchemas().size() != 0) {
            Element elSerialization = doc.createElement(ELEMENT_SERIALIZATION);

            QName pQName = p.getName();

            String pName = encodeName(context, pQName.getNamespaceURI(), pQName.getLocalPart()
                    + VALUE_SCHEMATA_SUFFIX);

            elSerialization.setAttribute(ATTR_NAME, pName);

            Iterator schemata = p.getSchemas().iterator();

            while (schemata.hasNext()) {
                schemaToDOM((Schema) schemata.next(), elSerialization, doc);
            }

            doc.getDocumentElement().appendChild(elSerialization);
        }

        while (allSchemaProcessings.hasNext()) {

            Processing sp = (Processing) allSchemaProcessings.next();

            String iContext = importedContext(sp, context, localDD);

            String pName;

            if (iContext != null) {
                pName = encodeName(iContext, sp.getName().getNamespaceURI(), sp.getName().getLocalPart()
                        + VALUE_SCHEMATA_SUFFIX);
            } else {
                pName = encodeName(context, sp.getName().getNamespaceURI(), sp.getName().getLocalPart()
                        + VALUE_SCHEMATA_SUFFIX);
            }

            Element elRef = doc.createElement(ELEMENT_IMPORT);
            elRef.setAttribute(ATTR_REF, pName);
            chain.appendChild(elRef);
        }
    }

    /**
     * Copies the async protocol and timeout to the client config element when they are set; absent
     * values leave the attributes out.
     */
    private static void clientProcessingToDOM(ClientProcessing cp, Element elServiceConfig) {

        if (cp.getAsyncProtocol() != null) {
            elServiceConfig.setAttribute(ATTR_ASYNC_PROTOCOL, cp.getAsyncProtocol());
        }

        if (cp.getAsyncTimeout() != null) {
            elServiceConfig.setAttribute(ATTR_ASYNC_TIMEOUT, cp.getAsyncTimeout().toString());
        }
    }

    /**
     * Returns a serialization's name and writes its top-level definition once if it is local, as
     * faultSerializationToDOM does. Anonymous ones are numbered under the descriptor's target
     * namespace. The serialization element has no classSpace attribute; the class space is set on
     * the serializer and deserializer children instead.
     */
    private static String serializationToDOM(Serialization serialization, String context, Document doc,
            DeploymentDescriptor localDD, String classSpaceName) {
        Element root = doc.getDocumentElement();

        String iContext = importedContext(serialization, context, localDD);

        if (iContext != null) {
            return encodeName(iContext, serialization.getName());
        }

        String name;
        if (serialization.getName().getLocalPart().length() != 0) {
            name = encodeName(context, serialization.getName());
        } else {
            name = generateName(context, localDD.getTargetNamespace(), ELEMENT_SERIALIZATION);
        }

        if (!givenNameExists(doc, ELEMENT_SERIALIZATION, name)) {
            Element elSerialization = doc.createElement(ELEMENT_SERIALIZATION);
            elSerialization.setAttribute(ATTR_NAME, name);
            elSerialization.appendChild(serializationInstanceToDOM(serialization, doc, classSpaceName));

            root.appendChild(elSerialization);
        }

        return name;
    }

    /**
     * Builds, without attaching it, a serializationInstance. It holds a schemaPath for a non-empty
     * serialized type (alias:localPart, with typens as the hint), serializer and deserializer
     * classes with the class space, the serialized class without one, and finally the part's
     * configuration. Each child appears only when its value is set.
     */
    private static Element serializationInstanceToDOM(Serialization serialization, Document doc, String classSpaceName) {

        Element elSerializationInstance = doc.createElement(ELEMENT_SERIALIZATION_INSTANCE);

        if (serialization.getSerializedType() != null
                        && serialization.getSerializedType().getLocalPart().length() != 0) {
            Element elSchemaPath = doc.createElement(ELEMENT_SCHEMA_PATH);
            Element elElement = doc.createElement(ELEMENT_ELEMENT);

            QName qName = serialization.getSerializedType();

            String ns = XMLUtils.findOrGenerateNamespaceAlias(elElement, qName.getNamespaceURI(), "typens");
            elElement.setAttribute(ATTR_TYPE, ns + ":" + qName.getLocalPart());

            elSchemaPath.appendChild(elElement);
            elSerializationInstance.appendChild(elSchemaPath);
        }

        String className = serialization.getSerializerClass();

        if (className != null) {
            Element elSerializer = doc.createElement(ELEMENT_SERIALIZER);
            elSerializer.setAttribute(ATTR_CLASS, className);
            elSerializer.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            elSerializationInstance.appendChild(elSerializer);
        }

        className = serialization.getDeserializerClass();

        if (className != null) {
            Element elDeserializer = doc.createElement(ELEMENT_DESERIALIZER);
            elDeserializer.setAttribute(ATTR_CLASS, className);
            elDeserializer.setAttribute(ATTR_CLASS_SPACE, classSpaceName);
            elSerializationInstance.appendChild(elDeserializer);
        }

        className = serialization.getSerializedClass();

        if (className != null) {
            Element elSerializedClass = doc.createElement(ELEMENT_SERIALIZED_CLASS);
            elSerializedClass.setAttribute(ATTR_CLASS, className);
            elSerializationInstance.appendChild(elSerializedClass);
        }

        addConfiguration(serialization, elSerializationInstance, doc);
        return elSerializationInstance;
    }

    /**
     * For a file: location, cuts the string at its second-to-last '/', e.g.
     * file:/srv/root.applications/example/ becomes file:/srv/root.applications. A file: location
     * with fewer than two slashes after the scheme, and any non-file location, is returned
     * unchanged. The argument must be non-null.
     */
    private static String resolveClassSpaceName(String classSpaceName) {
        // extract service space name from "file:..../root.applications/example/"
        if (classSpaceName.startsWith("file:")) {
            int slash = classSpaceName.lastIndexOf('/');
            if (slash != -1) {
                slash = classSpaceName.lastIndexOf('/', slash - 1);
            }
            if (slash != -1) {
                classSpaceName = classSpaceName.substring(0, slash);
            }
        }
        return classSpaceName;
    }

    /**
     * Starts from classSpaceName, or root.services when that is null. A dependency on a library
     * descriptor replaces it with that descriptor's resolved location when the location is
     * non-null. Unresolved and non-library dependencies are ignored, and a second library
     * dependency throws DeploymentException.
     */
    private static String checkDependencies(DeploymentDescriptor dd, String classSpaceName)
            throws DeploymentException {
        int library = 0;
        Iterator it = dd.getDependencies().iterator();

        if (classSpaceName == null)
            classSpaceName = CLASS_SPACE;

        while (it.hasNext()) {
            Dependency dep = (Dependency) it.next();
            DeploymentDescriptor dependant = dep.getReferredDeploymentDescriptor();

            if (dependant != null && dependant.isLibrary()) {
                ++library;
                if (library > 1)
                    throw new DeploymentException("Package cannot depend on two or more " + "library packages.");

                String location = dependant.getLocation();
                if (location != null) {
                    classSpaceName = resolveClassSpaceName(location);
                }
            }
        }
        return classSpaceName;
    }

}
