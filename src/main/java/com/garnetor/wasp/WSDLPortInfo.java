/*
 * Builds and caches SOAP method descriptions (SOAPMethodInfo) for one WSDL service port, taken
 * from its binding or, when there is none, from its port type. Callers look a method up by Java
 * Method, by SOAPAction or by request element QName. Each lookup first checks a cache kept per
 * serialization id; on a miss it scans the binding operations, converts the match with
 * convertBindingOperation and stores the result. Conversion needs an XML schema for the
 * operation's encoding, which prepareAndGetSchema fetches from, and prepares on, the
 * WSDLServiceInfo while holding a lock on it. The public lookup methods are synchronized on this
 * object, and removeInfos drops every cached entry for a serialization id.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.garnetor.util.Base64;
import com.garnetor.util.SignatureHelper;
import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wsdl.extensions.java.JavaOperation;
import com.garnetor.wsdl.extensions.soap.SOAPBinding;
import com.garnetor.wsdl.extensions.soap.SOAPBody;
import com.garnetor.wsdl.extensions.soap.SOAPOperation;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.mime.MIMEContent;
import javax.wsdl.extensions.mime.MIMEMultipartRelated;
import javax.wsdl.extensions.mime.MIMEPart;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * Implements SOAPPortInfo over javax.wsdl model objects passed in by the service info. The
 * Definition is kept only for toString, while operations are read from the binding or the port
 * type.
 */
public class WSDLPortInfo implements SOAPPortInfo {
    /**
     * Logger for lookup misses and for the warning about where the return part sits.
     */
    private final static Category cat = Category.getCategory("com.garnetor.wasp.WSDLPortInfo");

    /**
     * Repository fetched once from Context. It supplies the type mapping contexts used for
     * signature matching and the namespace-to-location maps used when preparing schemas.
     */
    private static SerializationRepository serializationRepo = (SerializationRepository) Context
            .getInstance("org.garnetor.wasp.serialization.SerializationRepository");

    /**
     * Cache from serialization id to a map of java.lang.reflect.Method to its SOAPMethodInfo. Only
     * the Method-based getMethodInfo fills it.
     */
    Map serializationIdToJavaMethodToMethodInfo = new HashMap(11, 0.75f);

    /**
     * Cache from serialization id to a map of request element QName to SOAPMethodInfo. Both the
     * QName lookup and the Method lookup fill it, so a method resolved by reflection is later
     * found by its request name without a rescan.
     */
    Map serializationIdToOperationToMethodInfo = new HashMap(11, 0.75f);

    /**
     * Cache from serialization id to a map of SOAPAction string to SOAPMethodInfo. Only the
     * SOAPAction lookup reads and writes it.
     */
    Map serializationIdToSoapActionToMethodInfo = new HashMap(11, 0.75f);

    /**
     * Serialization id to the array built by getMethodInfos, with one entry per binding operation
     * or port type operation.
     */
    Map serializationIdToAllMethodInfos = new HashMap(11, 0.75f);

    /**
     * Location from the port's soap:address, or null when the port is null.
     */
    String endpointURI;

    /**
     * Serialized content of the port's documentation element, or null when there is no port.
     */
    String documentation;

    WSDLServiceInfo soapServiceInfo;

    Definition definition;

    Service service;

    Port port;

    Binding binding;

    PortType portType;

    List requestQNames = null;

    /**
     * Element type of the binding's SOAPBinding extension, found lazily. It stays null, and is
     * searched for again on each call, as long as no such extension is found.
     */
    private QName bindingExtensibilityElementQName;

    /**
     * These extension classes are resolved by name through loadClass on first use and then reused.
     * The ternary at each use site does the lazy loading.
     */
    static Class soapOperationClass;

    static Class soapBindingClass;

    static Class javaOperationClass;

    static Class soapBodyClass;

    /**
     * Stores the WSDL objects as given. The port may be null, in which case endpoint and
     * documentation stay null. A null binding makes getMethodInfos fall back to the port type and
     * makes every parseMethod variant throw WSDLException.
     */
    public WSDLPortInfo(WSDLServiceInfo soapServiceInfo, Definition definition, Service service, Port port,
            Binding binding, PortType portType) throws SchemaException {
        this.soapServiceInfo = soapServiceInfo;
        this.definition = definition;
        this.service = service;
        this.port = port;
        this.binding = binding;
        this.portType = portType;

        if (port != null) {
            endpointURI = WSDLUtil.getSOAPAddressLocationURI(port);
            documentation = DOMWriter.serializeContent(port.getDocumentationElement(), true);
        } else {
            endpointURI = null;
            documentation = null;
        }
    }

    public String getDocumentation() {
        return documentation;
    }

    /**
     * Name of the port, or null when this object was built without one.
     */
    public String getPortName() {
        if (port != null) {
            return port.getName();
        }

        return null;
    }

    public QName getPortTypeQName() {
        return portType.getQName();
    }

    /**
     * Resolves a Java method to its operation. The result is cached under the Method for this
     * serialization id and also, keyed by its requestName, in the operation cache, so a later
     * getMethodInfo(id, QName) hits it. The object lock keeps the lazily created inner maps
     * consistent.
     */
    public synchronized SOAPMethodInfo getMethodInfo(String serializationId, String methodName, Method method)
            throws SchemaException, WSDLException {
        Map javaMethodToMethodInfo = (Map) serializationIdToJavaMethodToMethodInfo.get(serializationId);
        if (javaMethodToMethodInfo == null) {
            javaMethodToMethodInfo = new HashMap(19);
            serializationIdToJavaMethodToMethodInfo.put(serializationId, javaMethodToMethodInfo);
        }

        // Keys are Method objects, so overloads that share methodName each get their own entry.
        SOAPMethodInfo ret = (SOAPMethodInfo) javaMethodToMethodInfo.get(method);
        if (ret != null) {
            return ret;
        }

        // Cache miss: parseMethod matches the method against the binding operations named
        // methodName and throws WSDLException when it cannot choose one.
        ret = parseMethod(serializationId, methodName, method);
        if (ret != null) {
            javaMethodToMethodInfo.put(method, ret);
            getOperationToMethodInfo(serializationId).put(ret.requestName, ret);
        } else {
            cat.warn("Don't have a WSDL method for java method " + method);
        }

        return ret;
    }

    /**
     * Returns the request-QName map for a serialization id, creating and registering an empty one
     * on first use. Callers already hold the object lock.
     */
    private Map getOperationToMethodInfo(String serializationId) {
        Map operationToMethodInfo = (Map) serializationIdToOperationToMethodInfo.get(serializationId);
        if (operationToMethodInfo == null) {
            operationToMethodInfo = new HashMap(19);
            serializationIdToOperationToMethodInfo.put(serializationId, operationToMethodInfo);
        }
        return operationToMethodInfo;
    }

    /**
     * Resolves an incoming SOAPAction by exact string match against each soap:operation soapAction
     * and caches hits per serialization id. A miss is logged and returns null but is not cached,
     * so a repeated unknown action scans the binding again.
     */
    public synchronized SOAPMethodInfo getMethodInfo(String serializationId, String soapAction)
            throws SchemaException, WSDLException {
        Map soapActionToMethodInfo = (Map) serializationIdToSoapActionToMethodInfo.get(serializationId);
        if (soapActionToMethodInfo == null) {
            soapActionToMethodInfo = new HashMap(19);
            serializationIdToSoapActionToMethodInfo.put(serializationId, soapActionToMethodInfo);
        }

        SOAPMethodInfo ret = (SOAPMethodInfo) soapActionToMethodInfo.get(soapAction);
        if (ret != null) {
            return ret;
        }

        ret = parseMethod(serializationId, soapAction);
        if (ret != null) {
            soapActionToMethodInfo.put(soapAction, ret);
        } else {
            cat.warn("Don't have a WSDL method for soapAction " + soapAction);
        }

        return ret;
    }

    /**
     * Resolves a request element QName. On a miss, binding operations are converted one after
     * another until one yields the same requestName, so the first lookup of a name costs one full
     * conversion for each operation that comes before its match.
     */
    public synchronized SOAPMethodInfo getMethodInfo(String serializationId, QName requestQName)
            throws SchemaException, WSDLException {
        Map operationToMethodInfo = getOperationToMethodInfo(serializationId);
        SOAPMethodInfo methodInfo = (SOAPMethodInfo) operationToMethodInfo.get(requestQName);
        if (methodInfo != null) {
            return methodInfo;
        }

        methodInfo = parseMethod(serializationId, requestQName);
        if (methodInfo != null) {
            // The result is stored under its own requestName, which equals requestQName because of
            // the check in parseMethod.
            operationToMethodInfo.put(methodInfo.requestName, methodInfo);
        } else {
            cat.warn("Don't have a WSDL method for request name " + requestQName);
        }

        return methodInfo;
    }

    /**
     * Tells whether a WSDL part maps to the given Java class name under tmCtx. The schema type
     * comes from the part's type attribute or, failing that, from the named type of its element.
     * An element with an anonymous type yields false. A part with neither attribute, or an element
     * missing from the schema, throws SchemaException.
     */
    private static boolean checkTypesMatch(Part part, String javaType, TypeMappingContext tmCtx)
            throws SchemaException {
        QName schemaType = part.getTypeName();
        if (schemaType == null) {
            QName elementName = part.getElementName();
            if (elementName == null) {
                throw new SchemaException(
                        "At least WSLD <part> type or element attribute is required for " + part.getName());
            }
            // The element is looked up in the schema held by tmCtx, so a schema must already be
            // set on the context.
            Member elementMember = tmCtx.getSchema().getSchemaElement(elementName);
            if (elementMember == null) {
                throw new SchemaException("Element " + elementName + " not found in schema.");
            }
            schemaType = elementMember.getType().getName();
            if (schemaType == null) {
                return false;
            }
        }

        // Parts typed as the IREF or JNDI instance types are accepted whatever the Java type is.
        if (Constants.IREF_TYPE_QNAME.equals(schemaType) || Constants.JNDIINSTANCE_TYPE_QNAME.equals(schemaType)) {
            return true;
        }

        // Names are compared as plain strings. Example: if the part's schema type maps to
        // java.lang.String, only a javaType of exactly "java.lang.String" matches, and a supertype
        // or interface name does not.
        String javaTypeMapping = tmCtx.getType(tmCtx.getSchemaType(schemaType));

        return javaType.equals(javaTypeMapping);
    }

    /**
     * Produces the string that parseMethod compares with the signatures carried in Java operation
     * extensions, soapAction URIs and request namespaces.
     */
    protected static String getSignature(Method method) {
        return SignatureHelper.getSignature(method);
    }

    /**
     * Checks whether the operation's soapAction carries this method's signature. The text after
     * the last '#' is Base64-decoded as UTF-8 and compared with signature; for an action shaped
     * "urn:svc#op#S", only "S" is decoded. An action with no '#', with a '#' only at index 0, or
     * whose text fails to decode gives false.
     */
    private boolean testSoapAction(BindingOperation bOperation, String signature) {
        String soapAction = null;

        SOAPOperation extensibilitySOAPOperation = (SOAPOperation) getSoapOperationExtensibilityElement(bOperation,
                (soapOperationClass == null)
                        ? (soapOperationClass = loadClass("com.garnetor.wsdl.extensions.soap.SOAPOperation"))
                        : soapOperationClass);

        if (extensibilitySOAPOperation != null) {
            soapAction = extensibilitySOAPOperation.getSoapActionURI();
        }

        if (soapAction != null) {
            int p1 = soapAction.indexOf("#");
            if (p1 >= 0) {
                int p2 = soapAction.lastIndexOf("#");

                if (p2 > 0) {
                    String ms = soapAction.substring(p2 + 1);

                    try {
                        String sig = new String(Base64.decode(ms.getBytes(Constants.UTF_8)), Constants.UTF_8);
                        if (signature.equals(sig)) {
                            return true;
                        } else {
                            return false;
                        }

                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies the same test to the namespace of the input soap:body, which is looked up inside the
     * first MIME part when the input is multipart. Unlike testSoapAction, it splits at the second
     * '#', not the last, and decodes as US-ASCII: in "a#b#c#d" the text "c#d" is decoded. A
     * namespace with fewer than two '#' gives false.
     */
    private boolean testNamespace(BindingOperation bindingOperation, String signature) {
        MIMEMultipartRelated mimeInput = null;

        String requestNamespaceURI = null;

        if (bindingOperation.getBindingInput() != null) {
            mimeInput = getMIMEMultipartRelated(bindingOperation.getBindingInput());
        }

        SOAPBody body = getSOAPBody(bindingOperation.getBindingInput(), mimeInput);

        if (body != null) {
            requestNamespaceURI = body.getNamespaceURI();
        }

        if (requestNamespaceURI == null) {
            return false;
        }
        // the Base64-encoded signature follows the second '#' of the request namespace URI
        int methodNamePos = requestNamespaceURI.indexOf('#');
        String encodedSignature = requestNamespaceURI;
        if (methodNamePos >= 0) {
            int signaturePos = encodedSignature.indexOf('#', methodNamePos + 1);
            if (signaturePos >= 0) {

                String sig = encodedSignature.substring(signaturePos + 1);
                try {
                    sig = new String(Base64.decode(sig.getBytes("US-ASCII")), "US-ASCII");
                    return signature.equals(sig);
                } catch (Exception e) {
                    return false;
                }

            }
        }
        return false;
    }

    /**
     * Picks the binding operation for a Java method in two passes. The first pass takes the
     * operation named methodName when exactly one has that name. The second pass goes through the
     * same-named candidates in binding order and tries a Java operation extension, then a
     * signature in the soapAction, then one in the request namespace, and finally structural type
     * matching. The first candidate that succeeds wins.
     */
    private SOAPMethodInfo parseMethod(String serializationId, String methodName, Method method)
            throws SchemaException, WSDLException {
        BindingOperation bindingOperation = null;
        String encodingURI = null;
        TypeMappingContext tmCtx = null;

        // Without a binding there are no binding operations to match, so the lookup fails at once.
        if (binding == null) {
            throw new WSDLException("OTHER_ERROR", "Need to have <binding> in call to parseMethod");
        }

        List bindingOperations = binding.getBindingOperations();
        for (Iterator i = bindingOperations.iterator(); i.hasNext();) {
            BindingOperation oper = (BindingOperation) i.next();
            if (!methodName.equals(oper.getName())) {
                continue;
            }

            // A second operation with this name makes the name ambiguous, and clearing the choice
            // sends the method to the signature-based pass below. Example: overloads add(int,int)
            // and add(String), both bound as "add", leave bindingOperation null here.
            if (bindingOperation != null) {
                bindingOperation = null;
                break;
            }

            bindingOperation = oper;
            encodingURI = getEncodingURI(bindingOperation);
        }

        String signature = getSignature(method);

        try {
        if (bindingOperation == null) {
            for (Iterator bOperationI = binding.getBindingOperations().iterator(); bOperationI.hasNext();) {
                BindingOperation bOperation = (BindingOperation) bOperationI.next();
                if (!methodName.equals(bOperation.getName())) {
                    continue;
                }

                JavaOperation javaOperation = getJavaOperation(bOperation);

                // When a Java operation extension is present it decides on its own, and the
                // soapAction, namespace and type tests are not tried for that candidate.
                if (javaOperation != null) {
                    if (method.getName().equals(javaOperation.getJavaName())
                            && signature.equals(javaOperation.getJavaSignature())) {
                        bindingOperation = bOperation;
                        encodingURI = getEncodingURI(bindingOperation);
                        break;
                    }
                } else {

                    if (testSoapAction(bOperation, signature)) {
                        bindingOperation = bOperation;
                        encodingURI = getEncodingURI(bindingOperation);
                        break;
                    }

                    if (testNamespace(bOperation, signature)) {
                        bindingOperation = bOperation;
                        encodingURI = getEncodingURI(bindingOperation);
                        break;
                    }

                    // Do the hard part:
                    // determine the single operation with matching return and parm types
                    Operation operation = bOperation.getOperation();

                    Message inMsg = ((operation.getInput() != null) ? operation.getInput().getMessage() : null);
                    Message outMsg = ((operation.getOutput() != null) ? operation.getOutput().getMessage() : null);

                    // The candidate's own request encoding selects the type mapping context and
                    // the schema used to compare types.
                    String testedEncodingURI = getEncodingURI(bOperation);

                    // Only one type mapping context is held at a time. The context made for the
                    // previous candidate is released before a new one is created, and the finally
                    // block releases the last one.
                    if (tmCtx != null) {
                        serializationRepo.releaseTypeMappingContext(tmCtx);
                        tmCtx = null;
                    }

                    tmCtx = serializationRepo.createTypeMappingContext(serializationId, testedEncodingURI, "java");
                    // The context resolves schema types against the schema prepared for this
                    // candidate's encoding.
                    tmCtx.setSchema(prepareAndGetSchema(serializationId, testedEncodingURI), true);

                    if (outMsg != null) {
                        Map partMap = outMsg.getParts();

                        // The return part is looked up under "response", "return" and "result", in
                        // that order. If none exists, the method must return void. If one exists,
                        // its type must map to the method's return class name, or the candidate is
                        // skipped; for example, an int method needs a part whose type maps to
                        // "int".
                        Part retPart = (Part) partMap.get("response");
                        if (retPart == null) {
                            retPart = (Part) partMap.get("return");
                        }
                        if (retPart == null) {
                            retPart = (Part) partMap.get("result");
                        }
                        String methodRetTypeName = method.getReturnType().getName();
                        if ((retPart == null) ? !methodRetTypeName.equals("void") : !checkTypesMatch(retPart,
                                methodRetTypeName, tmCtx)) {
                            continue;
                        }
                    }

                    if (inMsg != null) {
                        Class[] paramTypeA = method.getParameterTypes();
                        // Parameters are matched only through the operation's parameterOrder.
                        // Without one, the candidate is accepted only for a method with no
                        // parameters.
                        List paramList = operation.getParameterOrdering();
                        if (paramList == null) {
                            if (paramTypeA == null || paramTypeA.length == 0) {
                                bindingOperation = bOperation;
                                encodingURI = testedEncodingURI;
                                break;
                            }
                            continue;
                        }

                        // The parameter count must equal the length of parameterOrder. Each named
                        // input part is then checked, in order, against the parameter class at the
                        // same index, and a name that is not an input part fails the match.
                        if (paramTypeA == null || paramTypeA.length != paramList.size()) {
                            continue;
                        }

                        if (paramTypeA == null || paramTypeA.length != paramList.size()) {
                            continue;
                        }

                        Iterator paramI = paramList.iterator();
                        int i1 = 0;
                        boolean match = true;
                        while (paramI.hasNext()) {
                            String partName = (String) paramI.next();
                            Part inPart = inMsg.getPart(partName);
                            // Example: parameterOrder ["a","b"] with parameters (int, String)
                            // checks part a against "int" and part b against "java.lang.String".
                            if (inPart == null || !checkTypesMatch(inPart, paramTypeA[i1].getName(), tmCtx)) {
                                match = false;
                                break;
                            }
                            i1++;
                        }

                        if (match) {
                            bindingOperation = bOperation;
                            encodingURI = testedEncodingURI;
                            break;
                        }
                    }
                }
            }
        }

        } finally {
        // Releases the context of the last candidate tested, even when type matching threw.
        if (tmCtx != null) {
            serializationRepo.releaseTypeMappingContext(tmCtx);
        }
        }

        // The schema for the chosen encoding is fetched, and prepared if needed, before
        // conversion. When no operation was chosen, convertBindingOperation throws WSDLException
        // naming methodName.
        return convertBindingOperation(prepareAndGetSchema(serializationId, encodingURI), bindingOperation, binding,
                methodName);
    }

    /**
     * Fetches the schema kept on the service info for this serialization id and encoding,
     * preparing it on first use. The lock is on soapServiceInfo because the schema store lives
     * there and not on this port. Holding it across get, prepare and get keeps two callers from
     * preparing the same schema at once.
     */
    private Schema prepareAndGetSchema(String serializationId, String encodingURI) throws SchemaException {
        synchronized (soapServiceInfo) {
            Schema schema = getSchema(serializationId, encodingURI);

            if (schema == null) {
                prepareSchema(serializationId, encodingURI);
                schema = getSchema(serializationId, encodingURI);
            }
            return schema;
        }
    }

    /**
     * Returns the first JavaOperation extension of a binding operation, or null for a null
     * operation or when there is none.
     */
    private JavaOperation getJavaOperation(BindingOperation operation) {
        if (operation == null) {
            return null;
        }

        List ext = operation.getExtensibilityElements();

        for (Iterator i = ext.iterator(); i.hasNext();) {
            ExtensibilityElement exte = (ExtensibilityElement) i.next();

            if (exte instanceof JavaOperation) {
                return (JavaOperation) exte;
            }
        }

        return null;
    }

    /**
     * Converts each binding operation in order and returns the first one whose derived requestName
     * equals requestName, or null after the last. Each conversion prepares that operation's
     * schema. A conversion error on an earlier operation propagates instead of moving on to the
     * next.
     */
    private SOAPMethodInfo parseMethod(String serializationId, QName requestName) throws SchemaException,
            WSDLException {
        if (binding == null) {
            throw new WSDLException("OTHER_ERROR", "Need to have <binding> in call to parseMethod");
        }
        for (Iterator i = binding.getBindingOperations().iterator(); i.hasNext();) {
            BindingOperation bindingOperation = (BindingOperation) i.next();
            bindingOperation.getOperation();
            SOAPMethodInfo mi = convertBindingOperation(prepareAndGetSchema(serializationId,
                    getEncodingURI(bindingOperation)), bindingOperation, binding, requestName.toString());

            if (requestName.equals(mi.requestName)) {
                return mi;
            }
        }

        return null;
    }

    /**
     * Returns the conversion of the first binding operation whose soap:operation soapAction equals
     * soapAction exactly. Operations without soap:operation are passed over, and null means no
     * match.
     */
    private SOAPMethodInfo parseMethod(String serializationId, String soapAction) throws SchemaException,
            WSDLException {
        if (binding == null) {
            throw new WSDLException("OTHER_ERROR", "Need to have <binding> in call to parseMethod");
        }
        for (Iterator i = binding.getBindingOperations().iterator(); i.hasNext();) {
            BindingOperation bindingOperation = (BindingOperation) i.next();

            SOAPOperation extensibilitySOAPOperation = (SOAPOperation) getSoapOperationExtensibilityElement(
                    bindingOperation,
                    (soapOperationClass == null) ? (soapOperationClass = loadClass("com.garnetor.wsdl.extensions.soap.SOAPOperation"))
                            : soapOperationClass);
            if (extensibilitySOAPOperation != null) {
                String operationSoapAction = extensibilitySOAPOperation.getSoapActionURI();
                if (soapAction.equals(operationSoapAction)) {
                    return convertBindingOperation(prepareAndGetSchema(serializationId,
                            getEncodingURI(bindingOperation)), bindingOperation, binding, soapAction);
                }
            }
        }

        return null;
    }

    /**
     * Builds a SOAPMethodInfo from a binding operation and its port type operation. It fills in
     * style, soapAction, parameter parts with direction and schema types, attachment MIME types,
     * request and response encodings and element names, the Java mapping and faults. The schema
     * resolves every part type and element, and what is used only in error messages.
     */
    private SOAPMethodInfo convertBindingOperation(Schema schema, BindingOperation bindingOperation, Binding binding,
            String what) throws SchemaException, WSDLException {
        if (bindingOperation == null) {
            throw new WSDLException("OTHER_ERROR", "No binding operation for  " + what);
        }

        SOAPMethodInfo ret = new SOAPMethodInfo();

        SOAPBinding extensibilitySOAPBinding = (SOAPBinding) getSoapBindingExtensibilityElement(binding,
                (soapBindingClass == null) ? (soapBindingClass = loadClass("com.garnetor.wsdl.extensions.soap.SOAPBinding"))
                        : soapBindingClass);

        SOAPOperation extensibilitySOAPOperation = (SOAPOperation) getSoapOperationExtensibilityElement(bindingOperation,
                (soapOperationClass == null) ? (soapOperationClass = loadClass("com.garnetor.wsdl.extensions.soap.SOAPOperation"))
                        : soapOperationClass);

        // Style comes from soap:binding and is overridden by a style on soap:operation. With
        // neither, rpcOperation keeps whatever value a new SOAPMethodInfo starts with.
        if (extensibilitySOAPBinding != null) {
            ret.rpcOperation = "rpc".equals(extensibilitySOAPBinding.getStyle());
        }
        if (extensibilitySOAPOperation != null) {
            if (extensibilitySOAPOperation.getSoapActionURI() != null) {
                ret.soapAction = extensibilitySOAPOperation.getSoapActionURI();
            }

            if (extensibilitySOAPOperation.getStyle() != null) {
                ret.rpcOperation = "rpc".equals(extensibilitySOAPOperation.getStyle());
            }
        }

        Operation oper = bindingOperation.getOperation();
        if (oper == null) {
            throw new WSDLException("OTHER_ERROR", "No operation defined for bindingOperation : " + bindingOperation);
        }

        List ordering = oper.getParameterOrdering();

        // Maps part name to MIME type for every mime:content in the input and output multipart.
        // Output entries are added last, so for a name found in both, the output type wins.
        Map attachmentParts = new HashMap(7);
        MIMEMultipartRelated mimeInput = null;
        MIMEMultipartRelated mimeOutput = null;

        if (bindingOperation.getBindingInput() != null) {
            mimeInput = getMIMEMultipartRelated(bindingOperation.getBindingInput());
            processAttachments(attachmentParts, mimeInput);
        }

        if (bindingOperation.getBindingOutput() != null) {
            mimeOutput = getMIMEMultipartRelated(bindingOperation.getBindingOutput());
            processAttachments(attachmentParts, mimeOutput);
        }
        Message inputMessage = null;
        if (oper.getInput() != null) {
            inputMessage = oper.getInput().getMessage();
        }
        Message outputMessage = null;
        if (oper.getOutput() != null) {
            outputMessage = oper.getOutput().getMessage();
        }

        // Without parameterOrder, the ordering comes from WSDLUtil.getOrdering over both messages.
        // The parts array starts with one slot per name and grows whenever an in/out pair splits
        // into separate IN and OUT parts.
        if (ordering == null) {
            ordering = WSDLUtil.getOrdering(inputMessage, outputMessage);
        }

        ret.parts = new SOAPMethodInfo.PartInfo[ordering.size()];

        Part returnPart = null;

        if (outputMessage != null) {
            // The return part is the first output part, in message order, whose name is not in the
            // ordering. With none, there is no return value.
            returnPart = getReturnPart(ordering, outputMessage.getOrderedParts(null));
        }

        int partPos = 0;
        // partPos indexes ret.parts and can run ahead of the position in the ordering, because a
        // split pair uses two slots.
        for (Iterator i = ordering.iterator(); i.hasNext(); partPos++) {
            String name = (String) i.next();

            Part inputPart = null;
            Part outputPart = null;
            if (inputMessage != null) {
                inputPart = inputMessage.getPart(name);
            }

            if (outputMessage != null) {
                outputPart = outputMessage.getPart(name);
            }

            SOAPMethodInfo.PartInfo part = new SOAPMethodInfo.PartInfo();
            ret.parts[partPos] = part;

            // Names listed in a mime:content are marked as attachments with their MIME type.
            if (attachmentParts.containsKey(name)) {
                part.isAttachment = true;
                part.mimeType = (String) attachmentParts.get(name);
            }

            if (inputPart != null) {
                // we've got both an in and out part
                // if they have the same type, as either a schema type or element type,
                // then we're doing an inout. otherwise, the output becomes a separate OUT part.
                if (outputPart != null) {
                    QName inputTypeName = inputPart.getTypeName();
                    QName outputTypeName = outputPart.getTypeName();
                    boolean inout = false;

                    if (inputTypeName != null && inputTypeName.equals(outputTypeName) != false) {
                        inout = true;
                    } else {
                        QName inElementName = inputPart.getElementName();
                        QName outElementName = outputPart.getElementName();

                        // Parts declared by element count as in/out when they name the same
                        // element. They also count when they name different elements whose schema
                        // types have the same non-null QName, so an element with an anonymous type
                        // never qualifies this way.
                        if (inElementName != null) {
                            if (inElementName.equals(outElementName)) {
                                inout = true;
                            } else if (outElementName != null) {

                                // we're not sure yet, look up and compare the types
                                Member inSchemaElement = XMLSchemaUtil.getSchemaElement(schema, inElementName);
                                Member outSchemaElement = XMLSchemaUtil.getSchemaElement(schema, outElementName);
                                Type inSchemaType = inSchemaElement.getType();
                                Type outSchemaType = outSchemaElement.getType();

                                if (inSchemaType != null && outSchemaType != null && inSchemaType.getName() != null
                                        && inSchemaType.getName().equals(outSchemaType.getName()) != false) {
                                    inout = true;
                                }
                            }
                        }
                    }

                    // An in/out part takes the output part's name and gets both schema types, the
                    // output type first and then the input type.
                    if (inout) {
                        part.partType = SOAPMethodInfo.DIR_INOUT;
                        part.partName = outputPart.getName();
                        setPartSchemaType(schema, part, outputPart, false);
                        setPartSchemaType(schema, part, inputPart, true);
                    } else {
                        // in and out don't match: the input becomes an IN part

                        part.partType = SOAPMethodInfo.DIR_IN;
                        String inName = part.partName = inputPart.getName();
                        setPartSchemaType(schema, part, inputPart, true);

                        // create an OUT parm for the output
                        partPos++;
                        // Example: with ordering ["x","y"] where x is in both messages with
                        // different types, parts starts with length 2. x fills slot 0 as IN and
                        // partPos becomes 1. The array grows to 3 keeping slot 0, slot 1 gets OUT
                        // x, and y then lands in slot 2.
                        ret.parts = reallocateParts(ret.parts, partPos, ret.parts.length + 1);
                        part = new SOAPMethodInfo.PartInfo();
                        ret.parts[partPos] = part;
                        part.partType = SOAPMethodInfo.DIR_OUT;

                        // The OUT part keeps the output name when it equals the input name, and
                        // otherwise gets the suffix "_out".
                        if (inName.equals(outputPart.getName())) {
                            part.partName = outputPart.getName();
                        } else {
                            part.partName = outputPart.getName() + "_out";
                        }
                        setPartSchemaType(schema, part, outputPart, false);
                    }

                } else {
                    // input only
                    part.partType = SOAPMethodInfo.DIR_IN;
                    part.partName = inputPart.getName();
                    setPartSchemaType(schema, part, inputPart, true);
                }
            } else if (outputPart != null) {
                // output only and not the return value
                part.partType = SOAPMethodInfo.DIR_OUT;
                part.partName = outputPart.getName();
                setPartSchemaType(schema, part, outputPart, false);
            } else {
                // A parameterOrder name found in neither message is an error.
                throw new WSDLException("OTHER_ERROR", "Unknown part <" + name + "> in parameterOrder");
            }
        }

        // Response encoding is the first encodingStyle of the output soap:body, else the SOAP
        // encoding URI when use is "encoded", else null. With no output body it stays unset. The
        // body's namespace feeds responseName below.
        SOAPBody body = getSOAPBody(bindingOperation.getBindingOutput(), mimeOutput);

        String responseNamespaceURI = null;

        if (body != null) {
            responseNamespaceURI = body.getNamespaceURI();

            boolean responseMessageEncoded = "encoded".equals(body.getUse());
            List es = body.getEncodingStyles();
            if (es != null && es.size() > 0) {
                ret.responseMessageEncodingURI = (String) es.get(0);
                if (ret.responseMessageEncodingURI.equals("http://schemas.xmlsoap.org/soap/encoding/")) {
                    ret.responseMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
                }
            } else if (responseMessageEncoded) {
                ret.responseMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
            } else {
                ret.responseMessageEncodingURI = null;
            }
        }

        // Request encoding follows the same rule on the input body, matching getEncodingURI, and
        // its namespace becomes the namespace of the request element.
        body = getSOAPBody(bindingOperation.getBindingInput(), mimeInput);

        String requestNamespaceURI = null;

        if (body != null) {
            requestNamespaceURI = body.getNamespaceURI();

            boolean requestMessageEncoded = "encoded".equals(body.getUse());

            List es = body.getEncodingStyles();
            if (es != null && es.size() > 0) {
                if ("http://schemas.xmlsoap.org/soap/encoding/".equals(es.get(0))) {
                    ret.requestMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
                } else {
                    ret.requestMessageEncodingURI = (String) es.get(0);
                }
            } else if (requestMessageEncoded) {
                ret.requestMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
            } else {
                ret.requestMessageEncodingURI = null;
            }
        }

        // Request-response by default, switched to one-way below when the port type operation has
        // no output message.
        ret.operationType = SOAPMethodInfo.OPERATION_REQUEST_RESPONSE;

        // The return value part is also checked against the attachment map and resolved as an
        // output type.
        if (returnPart != null) {
            ret.returnValuePart = new SOAPMethodInfo.PartInfo();
            ret.returnValuePart.partName = returnPart.getName();

            if (attachmentParts.containsKey(ret.returnValuePart.partName)) {
                ret.returnValuePart.isAttachment = true;
                ret.returnValuePart.mimeType = (String) attachmentParts.get(ret.returnValuePart.partName);
            }

            setPartSchemaType(schema, ret.returnValuePart, returnPart, false);
        }

        if (outputMessage == null) {
            ret.operationType = SOAPMethodInfo.OPERATION_ONEWAY;
        }

        ret.operationName = oper.getName();

        Input input = oper.getInput();
        if (input != null) {
            ret.inputName = input.getName();
        }

        Output output = oper.getOutput();
        if (output != null) {
            ret.outputName = output.getName();
        }

        // Example: operation "getQuote" with input body namespace "urn:q" gets requestName
        // {urn:q}getQuote and a responseName with local part "getQuoteResponse" in the output
        // body's namespace. With no body, the QName is built with a null namespace argument.
        if (ret.requestName == null || "".equals(ret.requestName.getLocalPart())) {
            ret.requestName = new QName(requestNamespaceURI, oper.getName());
        }
        if (ret.responseName == null || "".equals(ret.responseName.getLocalPart())) {
            ret.responseName = new QName(responseNamespaceURI, oper.getName() + "Response");
        }

        // Java method name and signature come from a JavaOperation extension when the binding
        // operation has one, found by the same class-based search used for soap:operation.
        JavaOperation jOper = (JavaOperation) getSoapOperationExtensibilityElement(bindingOperation,
                (javaOperationClass == null) ? (javaOperationClass = loadClass("com.garnetor.wsdl.extensions.java.JavaOperation"))
                        : javaOperationClass);

        if (jOper != null) {
            ret.javaMethodName = jOper.getJavaName();
            ret.signature = jOper.getJavaSignature();
        }

        // Every binding fault must have a port type fault of the same name, or a WSDLException is
        // thrown. A fault whose message has exactly one part named "garnetor-java-mapping.<class>"
        // maps to the Java exception name after that prefix. All other faults are listed by name
        // as non-Java faults.
        Map faults = bindingOperation.getBindingFaults();

        List javaExceptions = new ArrayList();
        List nonJavaFaults = new ArrayList();

        for (Iterator i = faults.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();

            String name = (String) e.getKey();

            Fault fault = oper.getFault(name);
            if (fault == null) {
                throw new WSDLException("OTHER_ERROR", "No fault for binding fault " + name);
            }

            Message msg = fault.getMessage();
            if (msg == null) {
                nonJavaFaults.add(name);
                continue;
            }

            Map faultMessageParts = msg.getParts();
            if (faultMessageParts.size() != 1) {
                nonJavaFaults.add(name);
                continue;
            }

            Iterator faultMessagePartsI = faultMessageParts.keySet().iterator();

            String partName = (String) faultMessagePartsI.next();

            if (partName.startsWith("garnetor-java-mapping.")) {
                // Example: a sole part named "garnetor-java-mapping.pkg.QuoteException" adds
                // "pkg.QuoteException".
                String javaException = partName.substring("garnetor-java-mapping.".length());
                javaExceptions.add(javaException);
            } else {
                nonJavaFaults.add(name);
            }
        }

        ret.javaExceptions = (String[]) javaExceptions.toArray(new String[javaExceptions.size()]);
        ret.nonJavaFaults = (String[]) nonJavaFaults.toArray(new String[nonJavaFaults.size()]);
        return ret;
    }

    /**
     * Returns the input soap:body: from the first MIME part when the input is multipart, otherwise
     * from the input's own extensibility elements.
     */
    private SOAPBody getSOAPBody(BindingInput input, MIMEMultipartRelated extensibilityMime) {
        if (extensibilityMime != null) {
            return getSOAPBody(extensibilityMime);
        }
        return (SOAPBody) getSoapBodyExtensibilityElement(input, (soapBodyClass == null) ? (soapBodyClass = loadClass("com.garnetor.wsdl.extensions.soap.SOAPBody"))
                : soapBodyClass);
    }

    /**
     * Output counterpart of the method above, with the same rule applied to the binding output.
     */
    private SOAPBody getSOAPBody(BindingOutput output, MIMEMultipartRelated extensibilityMime) {
        if (extensibilityMime != null) {
            return getSOAPBody(extensibilityMime);
        }
        return (SOAPBody) getSoapBodyExtensibilityElement(output, (soapBodyClass == null) ? (soapBodyClass = loadClass("com.garnetor.wsdl.extensions.soap.SOAPBody"))
                : soapBodyClass);
    }

    /**
     * Only the first MIME part is examined: the loop returns on its first pass, so a soap:body in
     * a later part is not returned. An empty or null part list gives null.
     */
    private SOAPBody getSOAPBody(MIMEMultipartRelated extensibilityMime) {
        List parts = extensibilityMime.getMIMEParts();
        if (parts != null) {
            for (Iterator i = parts.iterator(); i.hasNext();) {
                MIMEPart p = (MIMEPart) i.next();
                return findSOAPBody(p);
            }
        }
        return null;
    }

    /**
     * Returns the first SOAPBody extension of the MIME part, or null for a null part or when there
     * is none.
     */
    private SOAPBody findSOAPBody(MIMEPart part) {
        if (part != null) {
            List ext = part.getExtensibilityElements();

            for (Iterator i = ext.iterator(); i.hasNext();) {
                ExtensibilityElement exte = (ExtensibilityElement) i.next();

                if (exte instanceof SOAPBody) {
                    return (SOAPBody) exte;
                }
            }
        }
        return null;
    }

    /**
     * Records part name to MIME type for each MIME part that has a mime:content. A null multipart
     * adds nothing, and a part with several contents contributes only its first.
     */
    private void processAttachments(Map attachmentParts, MIMEMultipartRelated extensibilityMime) {
        if (extensibilityMime != null) {
            List parts = extensibilityMime.getMIMEParts();
            if (parts != null) {
                for (Iterator i = parts.iterator(); i.hasNext();) {

                    MIMEPart part = (MIMEPart) i.next();
                    MIMEContent content = getMIMEContent(part);
                    if (content != null) {
                        attachmentParts.put(content.getPart(), content.getType());
                    }
                }
            }
        }
    }

    /**
     * Returns the first mime:multipartRelated extension of the binding input, or null. The output
     * overload below does the same for the binding output.
     */
    private MIMEMultipartRelated getMIMEMultipartRelated(BindingInput input) {
        if (input != null) {
            List ext = input.getExtensibilityElements();

            for (Iterator i = ext.iterator(); i.hasNext();) {
                ExtensibilityElement exte = (ExtensibilityElement) i.next();

                if (exte instanceof MIMEMultipartRelated) {
                    return (MIMEMultipartRelated) exte;
                }
            }
        }
        return null;
    }

    private MIMEMultipartRelated getMIMEMultipartRelated(BindingOutput output) {
        if (output != null) {
            List ext = output.getExtensibilityElements();

            for (Iterator i = ext.iterator(); i.hasNext();) {
                ExtensibilityElement exte = (ExtensibilityElement) i.next();

                if (exte instanceof MIMEMultipartRelated) {
                    return (MIMEMultipartRelated) exte;
                }
            }
        }
        return null;
    }

    /**
     * Builds a SOAPMethodInfo from a port type operation alone, for ports without a binding. With
     * no binding data, it assumes RPC style, no soapAction and SOAP encoding in both directions,
     * and names the request and response elements after the operation with a null namespace.
     * In/out detection compares only type or element QNames, without looking at schema types. A
     * split OUT part keeps the output name unchanged.
     */
    private SOAPMethodInfo convertOperation(Schema schema, Operation operation) throws SchemaException, WSDLException {
        SOAPMethodInfo ret = new SOAPMethodInfo();

        ret.rpcOperation = true;
        ret.soapAction = null;

        List ordering = operation.getParameterOrdering();

        Message inputMessage = null;
        if (operation.getInput() != null) {
            inputMessage = operation.getInput().getMessage();
        }

        Message outputMessage = null;
        if (operation.getOutput() != null) {
            outputMessage = operation.getOutput().getMessage();
        }

        if (ordering == null) {
            ordering = WSDLUtil.getOrdering(inputMessage, outputMessage);
        }
        ret.parts = new SOAPMethodInfo.PartInfo[ordering.size()];

        int partPos = 0;
        for (Iterator i = ordering.iterator(); i.hasNext(); partPos++) {
            String name = (String) i.next();

            Part inputPart = null;
            Part outputPart = null;
            if (inputMessage != null) {
                inputPart = inputMessage.getPart(name);
            }

            if (outputMessage != null) {
                outputPart = outputMessage.getPart(name);
            }

            ret.parts[partPos] = new SOAPMethodInfo.PartInfo();

            if (inputPart != null) {
                if (outputPart != null) {
                    if ((inputPart.getTypeName() != null && inputPart.getTypeName().equals(
                            outputPart.getTypeName()) != false)
                            || (inputPart.getElementName() != null && inputPart.getElementName().equals(
                                    outputPart.getElementName()) != false)) {
                        ret.parts[partPos].partType = SOAPMethodInfo.DIR_INOUT;
                        ret.parts[partPos].partName = outputPart.getName();
                        setPartSchemaType(schema, ret.parts[partPos], inputPart, true);
                        setPartSchemaType(schema, ret.parts[partPos], outputPart, false);
                    } else {
                        ret.parts[partPos].partType = SOAPMethodInfo.DIR_IN;
                        ret.parts[partPos].partName = inputPart.getName();
                        setPartSchemaType(schema, ret.parts[partPos], inputPart, true);

                        partPos++;
                        ret.parts = reallocateParts(ret.parts, partPos, ret.parts.length + 1);
                        ret.parts[partPos] = new SOAPMethodInfo.PartInfo();
                        ret.parts[partPos].partType = SOAPMethodInfo.DIR_OUT;
                        ret.parts[partPos].partName = outputPart.getName();
                        setPartSchemaType(schema, ret.parts[partPos], outputPart, false);
                    }
                } else {
                    ret.parts[partPos].partType = SOAPMethodInfo.DIR_IN;
                    ret.parts[partPos].partName = inputPart.getName();
                    setPartSchemaType(schema, ret.parts[partPos], inputPart, true);
                }
            } else if (outputPart != null) {
                ret.parts[partPos].partType = SOAPMethodInfo.DIR_OUT;
                ret.parts[partPos].partName = outputPart.getName();
                setPartSchemaType(schema, ret.parts[partPos], outputPart, false);
            } else {
                throw new WSDLException("OTHER_ERROR", "Unknown part <" + name + "> in parameterOrder");
            }
        }

        ret.requestMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
        ret.responseMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
        ret.operationType = SOAPMethodInfo.OPERATION_REQUEST_RESPONSE;

        // The return part is found as in convertBindingOperation, but it is not checked against
        // attachments.
        if (outputMessage != null) {
            Part returnPart = getReturnPart(ordering, outputMessage.getOrderedParts(null));
            if (returnPart != null) {
                ret.returnValuePart = new SOAPMethodInfo.PartInfo();
                ret.returnValuePart.partName = returnPart.getName();

                setPartSchemaType(schema, ret.returnValuePart, returnPart, false);
            }
        } else {
            ret.operationType = SOAPMethodInfo.OPERATION_ONEWAY;
        }

        ret.operationName = operation.getName();

        Input input = operation.getInput();
        if (input != null) {
            ret.inputName = input.getName();
        }

        Output output = operation.getOutput();
        if (output != null) {
            ret.outputName = output.getName();
        }

        if (ret.requestName == null || "".equals(ret.requestName.getLocalPart())) {
            ret.requestName = new QName(null, operation.getName());
        }

        if (ret.responseName == null || "".equals(ret.responseName.getLocalPart())) {
            ret.responseName = new QName(null, operation.getName() + "Response");
        }

        return ret;
    }

    /**
     * Returns a new array of reqSize slots holding the first min(last, reqSize) entries of parts,
     * with the later slots null. Callers pass the index they are about to fill as last, so every
     * filled entry is kept. Example: parts of length 2 with slot 0 filled, last 1 and reqSize 3
     * give a length-3 array with only slot 0 copied.
     */
    private SOAPMethodInfo.PartInfo[] reallocateParts(SOAPMethodInfo.PartInfo[] parts, int last, int reqSize) {
        SOAPMethodInfo.PartInfo[] newParts = new SOAPMethodInfo.PartInfo[reqSize];

        System.arraycopy(parts, 0, newParts, 0, reqSize > last ? last : reqSize);
        return newParts;
    }

    /**
     * Fills the in or out schema type of a PartInfo from a WSDL part. A type attribute is looked
     * up as a schema type. Otherwise the element attribute is looked up as a schema element, and
     * that element's type is copied as well. A lookup that finds nothing throws SchemaException,
     * and a null schema on the input type path throws IllegalStateException.
     */
    private void setPartSchemaType(Schema schema, SOAPMethodInfo.PartInfo part, Part wsdlpart, boolean isInput)
            throws SchemaException {
        QName typeName = wsdlpart.getTypeName();
        if (typeName != null) {
            if (isInput) {
                if (schema == null) {
                    throw new IllegalStateException("prepareSchema() or setSchema() must be called before getting types");
                }
                part.inSchemaType = XMLSchemaUtil.getSchemaType(schema, typeName);

                if (part.inSchemaType == null) {
                    throw new SchemaException("Can not get schema type for " + typeName);
                }
            } else {
                part.outSchemaType = XMLSchemaUtil.getSchemaType(schema, typeName);

                if (part.outSchemaType == null) {
                    throw new SchemaException("Can not get schema type for " + typeName);
                }
            }
        } else {
            QName elementName = wsdlpart.getElementName();
            if (isInput) {
                part.inSchemaElement = XMLSchemaUtil.getSchemaElement(schema, elementName);

                if (part.inSchemaElement == null) {
                    throw new SchemaException("Can not get schema element for " + elementName);
                }

                if (part.inSchemaElement != null) {
                    part.inSchemaType = part.inSchemaElement.getType();
                }
            } else {
                part.outSchemaElement = XMLSchemaUtil.getSchemaElement(schema, elementName);

                if (part.outSchemaElement == null) {
                    throw new SchemaException("Can not get schema element for " + elementName);
                }

                if (part.outSchemaElement != null) {
                    part.outSchemaType = part.outSchemaElement.getType();
                }
            }
        }
    }

    /**
     * Returns the first output part whose name is absent from parameterOrder. Example: with order
     * ["a","b"] and output parts [b, ret], b is skipped and ret is returned with a warning because
     * a named parameter came before it. With output parts [ret, b], ret is returned at once
     * without a warning.
     */
    private Part getReturnPart(List parameterOrder, List orderedOutputParts) {
        int parameterOrderLength = parameterOrder.size();
        boolean printPossibleWarning = false;

        for (Iterator i = orderedOutputParts.iterator(); i.hasNext();) {

            Part possibleRet = (Part) i.next();
            String name = possibleRet.getName();

            int j;

            for (j = 0; j < parameterOrderLength; j++) {
                if (name.equals(parameterOrder.get(j))) {
                    break;
                }
            }

            if (j == parameterOrderLength) {
                if (printPossibleWarning) {
                    cat.warn("Part containing 'return' should always be the first part of output message.");
                }
                return possibleRet;
            }

            printPossibleWarning = true;
        }

        return null;
    }

    /**
     * Returns the first extension of the binding operation that is an instance of cls, or null. It
     * serves both soap:operation and Java operation lookups.
     */
    private ExtensibilityElement getSoapOperationExtensibilityElement(BindingOperation bo, Class cls) {
        if (bo != null) {
            List ext = bo.getExtensibilityElements();

            for (Iterator i = ext.iterator(); i.hasNext();) {
                ExtensibilityElement exte = (ExtensibilityElement) i.next();

                if (cls.isInstance(exte)) {
                    return exte;
                }
            }
        }
        return null;
    }

    private MIMEContent getMIMEContent(MIMEPart part) {
        if (part != null) {
            List ext = part.getExtensibilityElements();

            for (Iterator i = ext.iterator(); i.hasNext();) {
                ExtensibilityElement exte = (ExtensibilityElement) i.next();

                if (exte instanceof MIMEContent) {
                    return (MIMEContent) exte;
                }

            }
        }

        return null;
    }

    /**
     * Same class-based search over the binding's own extensibility elements, used to find
     * soap:binding.
     */
    private ExtensibilityElement getSoapBindingExtensibilityElement(Binding b, Class cls) {
        if (b != null) {
            List ext = b.getExtensibilityElements();

            for (Iterator i = ext.iterator(); i.hasNext();) {
                ExtensibilityElement exte = (ExtensibilityElement) i.next();

                if (cls.isInstance(exte)) {
                    return exte;
                }

            }
        }

        return null;
    }

    /**
     * Class-based search for soap:body, here on a binding output; the overload below searches a
     * binding input.
     */
    private ExtensibilityElement getSoapBodyExtensibilityElement(BindingOutput bo, Class cls) {
        if (bo != null) {
            List ext = bo.getExtensibilityElements();

            for (Iterator i = ext.iterator(); i.hasNext();) {
                ExtensibilityElement exte = (ExtensibilityElement) i.next();

                if (cls.isInstance(exte)) {
                    return exte;
                }

            }
        }

        return null;
    }

    private ExtensibilityElement getSoapBodyExtensibilityElement(BindingInput bi, Class cls) {
        if (bi != null) {
            List ext = bi.getExtensibilityElements();

            for (Iterator i = ext.iterator(); i.hasNext();) {
                ExtensibilityElement exte = (ExtensibilityElement) i.next();

                if (cls.isInstance(exte)) {
                    return exte;
                }

            }
        }

        return null;
    }

    /**
     * Builds one SOAPMethodInfo per binding operation, in binding order, or, without a binding,
     * one per port type operation, and stores the array for the serialization id. Any conversion
     * error propagates, and then nothing is stored.
     */
    public synchronized SOAPMethodInfo[] getMethodInfos(String serializationId) throws SchemaException, WSDLException {
        SOAPMethodInfo[] ret = (SOAPMethodInfo[]) serializationIdToAllMethodInfos.get(serializationId);

        if (binding != null) {
            List bolist = binding.getBindingOperations();
            int l;

            // l first receives the array size and is then reused as the fill index.
            ret = new SOAPMethodInfo[l = bolist.size()];

            l = 0;
            for (Iterator i = bolist.iterator(); i.hasNext();) {
                BindingOperation bindingOperation = (BindingOperation) i.next();

                SOAPOperation extensibilitySOAPOperation = (SOAPOperation) getSoapOperationExtensibilityElement(
                        bindingOperation,
                        (soapOperationClass == null) ? (soapOperationClass = loadClass("com.garnetor.wsdl.extensions.soap.SOAPOperation"))
                                : soapOperationClass);
                if (extensibilitySOAPOperation != null) {
                    String operationSoapAction = extensibilitySOAPOperation.getSoapActionURI();
                    ret[l++] = convertBindingOperation(prepareAndGetSchema(serializationId,
                            getEncodingURI(bindingOperation)), bindingOperation, binding, operationSoapAction);
                } else {
                    ret[l++] = convertBindingOperation(prepareAndGetSchema(serializationId,
                            getEncodingURI(bindingOperation)), bindingOperation, binding, null);
                }
            }

        } else {
            List oplist = portType.getOperations();
            int l;

            ret = new SOAPMethodInfo[l = oplist.size()];

            l = 0;

            for (Iterator i = oplist.iterator(); i.hasNext();) {
                Operation operation = (Operation) i.next();

                // Port type operations carry no encoding, so they use the schema prepared for a
                // null encoding URI.
                ret[l++] = convertOperation(prepareAndGetSchema(serializationId, null), operation);
            }
        }

        serializationIdToAllMethodInfos.put(serializationId, ret);
        return ret;
    }

    /**
     * The name of the port's binding, or null without one.
     */
    public QName getBindingQName() {
        return binding == null ? null : binding.getQName();
    }

    public SOAPServiceInfo getServiceInfo() {
        return soapServiceInfo;
    }

    public String getEndpointURI() {
        return endpointURI;
    }

    /**
     * Asks the repository for the namespace-to-location map of this serialization id and encoding,
     * and has the service info prepare its schema from that map. getSchema then returns the
     * prepared schema.
     */
    public void prepareSchema(String serializationId, String encodingURI) throws SchemaException {
        Map namespaceURIToLocationMap = serializationRepo.getNamespaceLocationMap(serializationId, encodingURI);
        soapServiceInfo.prepareSchema(serializationId, encodingURI, namespaceURIToLocationMap);
    }

    /**
     * Schemas are stored on the service info, keyed by serialization id and encoding; this port
     * only delegates.
     */
    public void setSchema(String serializationId, String encodingURI, Schema schema) {
        soapServiceInfo.setSchema(serializationId, encodingURI, schema);
    }

    public Schema getSchema(String serializationId, String encodingURI) {
        return soapServiceInfo.getSchema(serializationId, encodingURI);
    }

    /**
     * Writes the whole WSDL definition with a new javax.wsdl writer, after a header naming the
     * service QName and the port, using "<null>" for missing ones. Any failure is rethrown wrapped
     * in RuntimeWrappedException.
     */
    public String toString() {
        try {
            WSDLFactory wsdlFactory = WSDLFactory.newInstance();
            WSDLWriter wsdlWriter = wsdlFactory.newWSDLWriter();

            StringWriter wr = new StringWriter();

            wsdlWriter.writeWSDL(definition, wr);
            wr.flush();
            wr.close();

            return "Service : "
                    + ((service != null) ? service.getQName().toString() : "<null>")
                    + " : port "
                    + ((port != null) ? port.getName() : "<null>") + "\n" + wr.toString();

        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Drops the cached method infos for the serialization id from all four caches. Schemas held on
     * the service info are left as they are.
     */
    public synchronized void removeInfos(String serializationId) {
        if (serializationIdToJavaMethodToMethodInfo != null) {
            serializationIdToJavaMethodToMethodInfo.remove(serializationId);
        }

        if (serializationIdToOperationToMethodInfo != null) {
            serializationIdToOperationToMethodInfo.remove(serializationId);
        }

        if (serializationIdToSoapActionToMethodInfo != null) {
            serializationIdToSoapActionToMethodInfo.remove(serializationId);
        }

        if (serializationIdToAllMethodInfos != null) {
            serializationIdToAllMethodInfos.remove(serializationId);
        }
    }

    /**
     * Gives the encoding of a binding operation's request: the first encodingStyle on the input
     * soap:body, else the SOAP encoding URI when use is "encoded", else null; null is also the
     * result when there is no input body. Example: use="literal" with no encodingStyle yields
     * null. The value selects which prepared schema and type mapping context are used.
     */
    private String getEncodingURI(BindingOperation bindingOperation) throws WSDLException {
        MIMEMultipartRelated mimeInput = null;
        if (bindingOperation.getBindingInput() != null) {
            mimeInput = getMIMEMultipartRelated(bindingOperation.getBindingInput());
        }

        SOAPBody body = getSOAPBody(bindingOperation.getBindingInput(), mimeInput);

        String requestMessageEncodingURI = null;

        if (body != null) {
            boolean requestMessageEncoded = "encoded".equals(body.getUse());

            List es = body.getEncodingStyles();
            if (es != null && es.size() > 0) {
                if ("http://schemas.xmlsoap.org/soap/encoding/".equals(es.get(0))) {
                    requestMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
                } else {
                    requestMessageEncodingURI = (String) es.get(0);
                }
            } else if (requestMessageEncoded) {
                requestMessageEncodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
            } else {
                requestMessageEncodingURI = null;
            }
        }

        return requestMessageEncodingURI;
    }

    /**
     * Returns the element QName of the binding's first SOAPBinding extension and caches it once
     * found. It returns null without a binding or without such an extension.
     */
    public QName getBindingExtensibilityElementQName() {
        if ((bindingExtensibilityElementQName == null) && (this.binding != null)) {
            Iterator extIter = this.binding.getExtensibilityElements().iterator();

            while (extIter.hasNext()) {
                Object binding = extIter.next();

                if (binding instanceof SOAPBinding) {
                    bindingExtensibilityElementQName = ((SOAPBinding) binding).getElementType();
                    break;
                }
            }
        }

        return bindingExtensibilityElementQName;
    }

    /**
     * Resolves a class with Class.forName and reports a missing class as NoClassDefFoundError,
     * keeping the original message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
