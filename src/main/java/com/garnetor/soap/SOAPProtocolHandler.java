/*
 * Carries out SOAP calls in both directions. On the client, invoke finds the operation for a Java
 * method, writes the in values into a new envelope, runs the outgoing header processors and posts
 * the buffered message. It then reads back either a fault, turned into an exception by readFault,
 * or the out values and result through readParts. On the server, answer reads the request, checks
 * mustUnderstand headers and dispatches by the kind of service; for a plain object invokeService
 * finds the method, invokes it reflectively and writes the response. writeParts and readParts go
 * through the parts in the same order (the return part first, then the parts as declared), because
 * values are matched to body elements by position.
 */
package com.garnetor.soap;

import com.garnetor.debug.Category;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.WSDLPortInfo;
import com.garnetor.wasp.serialization.DefaultFaultDeserializer;
import com.garnetor.wasp.serialization.DeserializationContextImpl;
import com.garnetor.wasp.serialization.SOAP12SpecFaultsSerializer;
import com.garnetor.wasp.serialization.SOAPSpecFaultsSerializer;
import com.garnetor.wasp.serialization.SerializationContextImpl;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.SerializationRepository;
import com.garnetor.xml.Element2Tokenizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Holder;
import org.garnetor.wasp.MessageAttachment;
import org.garnetor.wasp.ProtocolHandler;
import org.garnetor.wasp.SoapFaultException;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.webservice.CallContext;
import org.garnetor.webservice.server.EncodingIndependentService;
import org.garnetor.webservice.server.XMLService;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.Constants;
import org.garnetor.xmlrpc.Fault;
import org.garnetor.xmlrpc.encoding.EncodingRepository;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessorChain;
import org.garnetor.xmlrpc.header.HeaderProcessorRepository;
import org.w3c.dom.Element;

/**
 * The SOAP 1.1 and 1.2 protocol: a client call of a Java method through a WSDL port, and the
 * answer of a request by a service object. The version of a call follows the port's soap:binding,
 * that of an answer the request's envelope. Values are written and read by the runtime's
 * SerializationRepository, literal or SOAP-encoded as the binding's soap:body says; faults carry
 * the exception as the fault serializers write it.
 */
public class SOAPProtocolHandler implements ProtocolHandler {

    private static final Category log = Category.getCategory(SOAPProtocolHandler.class.getName());

    /**
     * Names the synthetic sequence type that enter builds around a single member; its namespace is
     * private to this class.
     */
    private static final QName WRAPPER = new QName("urn:garnetor-soap-wrapper", "wrapper");

    // ---------------------------------------------------------------- client

    /**
     * Calls the operation the method maps to at the endpoint and gives its result; out and in-out
     * values are put into the holders among the arguments. A fault is thrown as the exception it
     * names, else as a SoapFaultException; a failed transport as an IOException.
     */
    public Object invoke(String endpointURL, SOAPPortInfo port, Method method, Object[] args, String serializationId,
            Properties transportProperties) throws Throwable {
        // The lookup uses the serialization id, the method name and the Method; if no operation
        // matches, the call fails before anything is sent.
        SOAPMethodInfo info = port.getMethodInfo(serializationId, method.getName(), method);
        if (info == null) {
            throw new ProcedureNotPresentException("No WSDL operation for " + method);
        }
        QName binding = port.getBindingExtensibilityElementQName();
        // A binding in the SOAP 1.2 WSDL binding namespace gives a SOAP 1.2 envelope; any other
        // binding, or none, gives SOAP 1.1.
        SOAPMessage request = new SOAPMessage(binding != null
                && Constants.WSDL_SOAP12_BINDING_NS.equals(binding.getNamespaceURI()));
        Object[] values = new Object[info.parts.length];
        // Filled up to the shorter of parts and args: in parts take the argument itself, out and
        // in-out parts take the value of their holder. With null args every value stays null.
        for (int i = 0; i < values.length && args != null && i < args.length; i++) {
            values[i] = info.parts[i].partType == SOAPMethodInfo.DIR_IN ? args[i] : getHolderValue(args[i]);
        }
        // With request true only in and in-out parts are written, so values of pure out parts are
        // ignored.
        writeParts(request, port, info, serializationId, values, null, true);
        // Outgoing header processors run after the body is written, so they see the complete
        // message.
        processHeaders(getHeaderProcessors().getOutgoingHeaderProcessors(serializationId), request,
                HeaderProcessorChain.DIRECTION_OUT);

        // The message is buffered because its content type, including any multipart boundary, is
        // known only once it has been written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String contentType = request.write(bytes, info.soapAction);
        ClientConnection connection = new Endpoint(endpointURL).newConnection(TransportMethod.POST,
                transportProperties);
        OutputMessage out = connection.getOutputMessage();
        out.setContentType(contentType);
        String authorization = transportProperties == null ? null : transportProperties.getProperty("Authorization");
        if (authorization != null) {
            out.setStringHeader("Authorization", authorization);
        }
        if (!request.isSOAP12()) {
            // SOAP 1.1 always gets a quoted SOAPAction header; an operation without an action
            // sends "".
            out.setStringHeader("SOAPAction", "\"" + (info.soapAction == null ? "" : info.soapAction) + "\"");
        }
        out.write(bytes.toByteArray());
        out.close();

        InputMessage in = connection.getInputMessage();
        int status = in.getStatusCode();
        String responseType = in.getContentType();
        // A one-way call with a status below 300 returns null without reading the body; with an
        // error status it goes on to read the response, which may hold a fault.
        if (info.operationType == SOAPMethodInfo.OPERATION_ONEWAY && status < 300) {
            in.close();
            return null;
        }
        // The response type must contain "xml" or start with "multipart/"; an error page sent as
        // text/html gives an IOException that names the status and the type.
        if (responseType == null || !(responseType.contains("xml") || responseType.startsWith("multipart/"))) {
            in.close();
            throw new IOException("HTTP " + status + " from " + endpointURL + " (" + responseType + ")");
        }
        SOAPMessage response;
        try {
            response = SOAPMessage.read(in, responseType);
        } finally {
            in.close();
        }
        Fault fault = response.getFault();
        if (fault != null) {
            // On a fault only the fault header processors run, and the fault is thrown instead of
            // being read as results.
            processHeaders(getHeaderProcessors().getInputFaultHeaderProcessors(serializationId), response,
                    HeaderProcessorChain.DIRECTION_IN_FAULT);
            throw readFault(fault, method);
        }
        processHeaders(getHeaderProcessors().getIncomingHeaderProcessors(serializationId), response,
                HeaderProcessorChain.DIRECTION_IN);
        // With request false, readParts returns one slot per part plus a last slot for the return
        // value.
        Object[] results = readParts(response, port, info, serializationId, method.getParameterTypes(),
                method.getReturnType(), method.getDeclaringClass().getClassLoader(), false);
        for (int i = 0; i < info.parts.length && args != null && i < args.length; i++) {
            if (info.parts[i].partType != SOAPMethodInfo.DIR_IN) {
                // Only out and in-out parts are copied back into the caller's holders.
                setHolderValue(args[i], results[i]);
            }
        }
        // The last slot; it stays null when the operation has no return part.
        return results[info.parts.length];
    }

    /**
     * The exception the fault names when the method declares it (or it is unchecked), else a
     * SoapFaultException.
     */
    private static Throwable readFault(Fault fault, Method method) {
        Exception e;
        try {
            // A SoapFaultException thrown by the deserializer is returned as it is; any other
            // runtime failure turns into a generic SoapFaultException for the fault.
            e = new DefaultFaultDeserializer().deserializeFault(fault);
        } catch (SoapFaultException sfe) {
            return sfe;
        } catch (RuntimeException re) {
            return new SoapFaultException(fault);
        }
        // Unchecked exceptions are passed through as they are; a checked exception is passed only
        // if the method declares a type it is an instance of, and otherwise it is replaced by a
        // SoapFaultException.
        if (e instanceof RuntimeException) {
            return e;
        }
        Class[] declared = method.getExceptionTypes();
        for (int i = 0; i < declared.length; i++) {
            if (declared[i].isInstance(e)) {
                return e;
            }
        }
        return new SoapFaultException(fault);
    }

    // ---------------------------------------------------------------- server

    /**
     * Answers the request of the connection by the service object: an XMLService gets the message
     * and the response is that message as it leaves it; an EncodingIndependentService reads the
     * request body and writes the response body as tokens; any other object has the method of the
     * operation called, once the mediators of the endpoint (its path) let the call go on. A failure
     * is answered as a SOAP fault.
     */
    public void process(Connection connection, SOAPPortInfo port, Object service, String serializationId,
            String endpointPath, ServiceMediator[] mediators) throws IOException {
        // A null failure makes answer dispatch the request to the service.
        answer(connection, port, service, serializationId, endpointPath, mediators, null);
    }

    /**
     * Answers the request of the connection with a fault of the failure.
     */
    public void fail(Connection connection, Throwable failure) throws IOException {
        // The request is still read, so the fault uses the request's SOAP version; no service is
        // called.
        answer(connection, null, null, null, null, null, failure);
    }

    private void answer(Connection connection, SOAPPortInfo port, Object service, String serializationId,
            String endpointPath, ServiceMediator[] mediators, Throwable failure) throws IOException {
        InputMessage in = connection.getInputMessage();
        SOAPMessage request = null;
        SOAPMessage response;
        CallContext callContext = CallContext.getInstance();
        try {
            try {
                // The request is read and the input closed before anything else, even on the
                // failure path, so the fault can follow the request's version.
                request = SOAPMessage.read(in, in.getContentType());
            } finally {
                in.close();
            }
            if (failure != null) {
                // Rethrown here so a given failure goes through the same fault path as one raised
                // later.
                throw failure;
            }
            HeaderProcessorChain headers = getHeaderProcessors().getIncomingHeaderProcessors(serializationId);
            // Starts from every mustUnderstand header and removes each QName that some processor
            // of the incoming chain says it understands. A header {urn:a}Sec with
            // mustUnderstand="1" that no processor claims ends the request with a
            // MustUnderstandException before any header is processed.
            List notUnderstood = request.getMustUnderstandHeaders();
            for (int i = 0; headers != null && i < headers.getCount(); i++) {
                QName[] understood = headers.getUnderstandHeaders(i);
                for (int k = 0; understood != null && k < understood.length; k++) {
                    notUnderstood.remove(understood[k]);
                }
            }
            if (!notUnderstood.isEmpty()) {
                throw new MustUnderstandException("Headers not understood",
                        (QName[]) notUnderstood.toArray(new QName[notUnderstood.size()]));
            }
            processHeaders(headers, request, HeaderProcessorChain.DIRECTION_IN);
            if (service instanceof XMLService) {
                ((XMLService) service).process(request);
                // An XMLService works on the request message itself, and that message is sent back
                // as the response.
                response = request;
            } else if (service instanceof EncodingIndependentService) {
                response = new SOAPMessage(request.isSOAP12());
                EncodingIndependentMessageImpl message = new EncodingIndependentMessageImpl(request, response);
                try {
                    ((EncodingIndependentService) service).process(message);
                } finally {
                    // release runs in finally, so it happens even when the service throws.
                    message.release();
                }
            } else {
                response = invokeService(request, port, service, serializationId, connection, endpointPath, mediators);
            }
        } catch (Throwable t) {
            if (t instanceof InvocationTargetException) {
                // Unwraps the reflection wrapper, so the fault describes the exception the service
                // method threw.
                t = ((InvocationTargetException) t).getTargetException();
            }
            if (log.isDebugEnabled()) {
                log.debug("Fault of " + connection.getURI(), t);
            }
            // The fault takes the request's version; when the request could not be read it is SOAP
            // 1.1.
            response = new SOAPMessage(request != null && request.isSOAP12());
            Fault fault = response.newFault();
            if (response.isSOAP12()) {
                new SOAP12SpecFaultsSerializer().serializeFault(fault, t);
            } else {
                new SOAPSpecFaultsSerializer().serializeFault(fault, t);
            }
        }
        try {
            // Normal responses go through the outgoing chain and faults through the output-fault
            // chain; a fault can come from the catch above or be left in the message by an
            // XMLService.
            if (response.getFault() == null) {
                processHeaders(getHeaderProcessors().getOutgoingHeaderProcessors(serializationId), response,
                        HeaderProcessorChain.DIRECTION_OUT);
            } else {
                processHeaders(getHeaderProcessors().getOutputFaultHeaderProcessors(serializationId), response,
                        HeaderProcessorChain.DIRECTION_OUT_FAULT);
            }
        } catch (HeaderProcessingException e) {
            // A failed header chain is logged; a normal response is replaced by a new fault of the
            // same version, while a response that is already a fault is sent as it is.
            log.error("Header processing of the answer to " + connection.getURI() + " failed", e);
            if (response.getFault() == null) {
                response = new SOAPMessage(response.isSOAP12());
                Fault fault = response.newFault();
                if (response.isSOAP12()) {
                    new SOAP12SpecFaultsSerializer().serializeFault(fault, e);
                } else {
                    new SOAPSpecFaultsSerializer().serializeFault(fault, e);
                }
            }
        }
        OutputMessage out = connection.getOutputMessage();
        Object status = callContext == null ? null : callContext.get("transport.StatusCode");
        // Success is always SC_OK. A fault takes an Integer stored under transport.StatusCode in
        // the call context, and otherwise SC_INTERNAL_ERROR.
        out.setStatusCode(response.getFault() == null ? OutputMessage.SC_OK
                : status instanceof Integer ? ((Integer) status).intValue() : OutputMessage.SC_INTERNAL_ERROR);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // No action is passed, so a SOAP 1.2 response has no action parameter in its content type.
        out.setContentType(response.write(bytes, null));
        out.write(bytes.toByteArray());
        out.flush();
    }

    private SOAPMessage invokeService(SOAPMessage request, SOAPPortInfo port, Object service, String serializationId,
            Connection connection, String endpointPath, ServiceMediator[] mediators) throws Throwable {
        SOAPMethodInfo info = findMethodInfo(request, port, serializationId, connection);
        // The namespace for authorization comes from the binding QName of a WSDLPortInfo, and
        // otherwise from the port type QName.
        QName binding = port instanceof WSDLPortInfo ? ((WSDLPortInfo) port).getBindingQName() : port.getPortTypeQName();
        for (int i = 0; mediators != null && i < mediators.length; i++) {
            // Every mediator must authorize the path and the operation name before the method is
            // even looked up; an exception from any of them becomes a fault.
            mediators[i].authorize(endpointPath, new QName(binding.getNamespaceURI(), info.operationName));
        }
        Method method = findMethod(service.getClass(), info);
        Class[] types = method.getParameterTypes();
        // The request is read with a null result type; out slots stay null because readParts skips
        // pure out parts.
        Object[] values = readParts(request, port, info, serializationId, types, null,
                service.getClass().getClassLoader(), true);
        Object[] args = new Object[types.length];
        // findMethod matched the parameter count to the number of parts, so info.parts[i] lines up
        // with types[i].
        for (int i = 0; i < types.length; i++) {
            if (info.parts[i].partType == SOAPMethodInfo.DIR_IN) {
                args[i] = values[i];
            } else if (types[i] == MessageAttachment.class) {
                // An attachment parameter takes the attachment that was read, or a new empty one
                // the service can fill in.
                args[i] = values[i] != null ? values[i] : new MessageAttachment();
            } else {
                // Each out or in-out parameter gets a new holder made through its no-argument
                // constructor, filled with the value read (null for a pure out part).
                args[i] = types[i].getDeclaredConstructor().newInstance();
                setHolderValue(args[i], values[i]);
            }
        }
        Object result = method.invoke(service, args);
        SOAPMessage response = new SOAPMessage(request.isSOAP12());
        // A one-way operation answers with an empty body, and the result is dropped.
        if (info.operationType == SOAPMethodInfo.OPERATION_ONEWAY) {
            return response;
        }
        Object[] out = new Object[info.parts.length];
        for (int i = 0; i < out.length; i++) {
            // Holder values are read after the call, because the service writes its out values
            // into them.
            out[i] = info.parts[i].partType == SOAPMethodInfo.DIR_IN ? null : getHolderValue(args[i]);
        }
        writeParts(response, port, info, serializationId, out, result, false);
        return response;
    }

    /**
     * The operation of the request: by its SOAP action, else by the name of the first body
     * element (the wrapper of an rpc call, the first part of a document one).
     */
    private static SOAPMethodInfo findMethodInfo(SOAPMessage request, SOAPPortInfo port, String serializationId,
            Connection connection) throws Exception {
        InputMessage in = connection.getInputMessage();
        // SOAP 1.2 takes the action from the action parameter of the content type, and SOAP 1.1
        // from the SOAPAction header; surrounding quotes are stripped, so "\"urn:getQuote\""
        // becomes urn:getQuote.
        String action = request.isSOAP12() ? SOAPMessage.getParameter(in.getContentType(), "action")
                : in.getStringHeader("SOAPAction");
        if (action != null && action.length() > 1 && action.startsWith("\"") && action.endsWith("\"")) {
            action = action.substring(1, action.length() - 1);
        }
        // An empty action, such as SOAPAction "", or an action no operation has, falls back to
        // matching the first body element.
        if (action != null && action.length() > 0) {
            SOAPMethodInfo info = port.getMethodInfo(serializationId, action);
            if (info != null) {
                return info;
            }
        }
        List elements = request.getBodyElements();
        if (!elements.isEmpty()) {
            Element first = (Element) elements.get(0);
            QName name = new QName(first.getNamespaceURI() == null ? "" : first.getNamespaceURI(), first.getLocalName());
            SOAPMethodInfo[] infos = port.getMethodInfos(serializationId);
            for (int i = 0; i < infos.length; i++) {
                // An rpc operation matches when the first body element's name equals its
                // requestName; a document operation matches on the element of its first part. The
                // first match in the port's order wins.
                if (infos[i].rpcOperation ? name.equals(normalize(infos[i].requestName))
                        : infos[i].parts.length > 0 && infos[i].parts[0].inSchemaElement != null
                                && name.equals(normalize(infos[i].parts[0].inSchemaElement.getName()))) {
                    return infos[i];
                }
            }
            throw new ProcedureNotPresentException("No operation for the request element " + name);
        }
        throw new ProcedureNotPresentException("No operation for an empty request");
    }

    private static QName normalize(QName name) {
        // Returns the name itself unless its namespace URI is null, in which case it returns a
        // copy with the empty namespace.
        return name == null || name.getNamespaceURI() != null ? name : new QName("", name.getLocalPart());
    }

    /**
     * The public method of the class that the operation maps to: by its Java name and signature
     * when the WSDL gives them, else by the operation name and the number of parts.
     */
    private static Method findMethod(Class c, SOAPMethodInfo info) throws ProcedureNotPresentException {
        String name = info.javaMethodName != null ? info.javaMethodName : info.operationName;
        Method[] methods = c.getMethods();
        Method found = null;
        for (int i = 0; i < methods.length; i++) {
            // A candidate needs the name and as many parameters as the operation has parts. If the
            // WSDL gives a signature, the first candidate whose signature matches is returned;
            // otherwise the last candidate seen is used. With overloads foo(int) and foo(String)
            // and no matching signature, the one listed later by getMethods wins.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == info.parts.length) {
                if (info.signature == null || info.signature.equals(SignatureHelper.getSignature(methods[i]))) {
                    return methods[i];
                }
                found = methods[i];
            }
        }
        if (found == null) {
            throw new ProcedureNotPresentException("The service has no method for the operation " + info.operationName);
        }
        return found;
    }

    // ---------------------------------------------------------------- headers

    private static HeaderProcessorRepository getHeaderProcessors() {
        // Looked up in the runtime Context on every call.
        return (HeaderProcessorRepository) Context.getInstance("org.garnetor.xmlrpc.header.HeaderProcessorRepository");
    }

    /**
     * Runs the header processors of the chain (none for a null chain) on the message.
     */
    private static void processHeaders(HeaderProcessorChain chain, SOAPMessage message, int direction)
            throws HeaderProcessingException {
        if (chain != null) {
            // The last argument is true only for DIRECTION_IN.
            chain.process(message, direction, direction == HeaderProcessorChain.DIRECTION_IN);
        }
    }

    // ---------------------------------------------------------------- values

    private static SerializationRepository getSerializationRepository() {
        return (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
    }

    private static EncodingRepository getEncodingRepository() {
        return (EncodingRepository) Context.getInstance("org.garnetor.xmlrpc.encoding.EncodingRepository");
    }

    private static Schema getSchema(SOAPPortInfo port, String serializationId, String encodingURI) throws Exception {
        Schema schema = port.getSchema(serializationId, encodingURI);
        if (schema == null) {
            // A schema that isn't there yet is prepared on the first miss and looked up again; if
            // preparing produces none, null is returned.
            port.prepareSchema(serializationId, encodingURI);
            schema = port.getSchema(serializationId, encodingURI);
        }
        return schema;
    }

    /**
     * The construct a part stands for: its element, or an unqualified one of its name and type.
     */
    private static Member getMember(SOAPMethodInfo.PartInfo part, boolean in, boolean rpc) {
        // A document part uses its schema element. An rpc part, or a part without an element, gets
        // an unqualified member named after the part, with its in or out type; an rpc part named
        // amount becomes {""}amount.
        Member element = in ? part.inSchemaElement : part.outSchemaElement;
        if (element != null && !rpc) {
            return element;
        }
        return new Member(new QName("", part.partName), in ? part.inSchemaType : part.outSchemaType);
    }

    /**
     * Writes the values of a request (the in parts) or of a response (the out parts and the
     * result) into the body: in the wrapper element of an rpc operation or as the body's elements.
     */
    private void writeParts(SOAPMessage message, SOAPPortInfo port, SOAPMethodInfo info, String serializationId,
            Object[] values, Object result, boolean request) throws Exception {
        // A null encoding URI means literal; otherwise values go through an EncodingTokenWriter
        // and the wrapper gets an encodingStyle attribute.
        String encodingURI = request ? info.requestMessageEncodingURI : info.responseMessageEncodingURI;
        Schema schema = getSchema(port, serializationId, encodingURI);
        TokenWriter writer = message.getBodyWriter();
        if (info.rpcOperation) {
            QName name = request ? info.requestName : info.responseName;
            // In an rpc operation every part is written inside one element named requestName or
            // responseName.
            writer.enter(name.getNamespaceURI(), name.getLocalPart());
            if (encodingURI != null) {
                writer.writeAttribute(message.getEnvelopeNamespace(), "encodingStyle", encodingURI);
            }
        }
        List parts = new ArrayList();
        List partValues = new ArrayList();
        // The return part goes first, which is where readParts expects it.
        if (!request && info.returnValuePart != null) {
            parts.add(info.returnValuePart);
            partValues.add(result);
        }
        for (int i = 0; i < info.parts.length; i++) {
            // A request writes in and in-out parts; a response writes out and in-out parts.
            if (request ? info.parts[i].partType != SOAPMethodInfo.DIR_OUT : info.parts[i].partType != SOAPMethodInfo.DIR_IN) {
                parts.add(info.parts[i]);
                partValues.add(values[i]);
            }
        }
        for (int i = 0; i < parts.size(); i++) {
            SOAPMethodInfo.PartInfo part = (SOAPMethodInfo.PartInfo) parts.get(i);
            Object value = partValues.get(i);
            // Attachment parts are not written into the body: a non-null attachment is stored
            // under its part name, taking the part's MIME type if it has none, and readPart looks
            // it up under the same name.
            if (part.isAttachment) {
                if (value != null) {
                    MessageAttachment attachment = (MessageAttachment) value;
                    if (attachment.getContentType() == null) {
                        attachment.setContentType(part.mimeType);
                    }
                    message.getAttachments().put(part.partName, attachment);
                }
                continue;
            }
            writeValue(writer, getMember(part, request, info.rpcOperation),
                    value, schema, serializationId, encodingURI);
        }
        if (info.rpcOperation) {
            // The rpc wrapper is closed before the flush, so the body is complete when this
            // returns.
            writer.leave();
        }
        writer.flush();
    }

    /**
     * Reads the values of a request (the in parts) or of a response (the out parts, and the result
     * last): one per part of the operation, then the result.
     */
    private Object[] readParts(SOAPMessage message, SOAPPortInfo port, SOAPMethodInfo info, String serializationId,
            Class[] types, Class resultType, ClassLoader loader, boolean request) throws Exception {
        String encodingURI = request ? info.requestMessageEncodingURI : info.responseMessageEncodingURI;
        Schema schema = getSchema(port, serializationId, encodingURI);
        List elements = message.getBodyElements();
        // For rpc the values are the children of the first body element; for document style they
        // are the body elements themselves.
        if (info.rpcOperation) {
            if (elements.isEmpty()) {
                throw new BadArgumentsException("Empty SOAP body");
            }
            elements = SOAPMessage.getChildElements((Element) elements.get(0));
        }
        // With two parts and a return part the array has length 3, and ret[2] holds the result.
        Object[] ret = new Object[info.parts.length + 1];
        // One iterator is shared, so each non-attachment part takes the next element in order;
        // attachment parts take none.
        Iterator next = elements.iterator();
        if (!request && info.returnValuePart != null) {
            ret[info.parts.length] = readPart(message, info.returnValuePart, next, resultType, loader, schema,
                    serializationId, encodingURI, info.rpcOperation, false);
        }
        for (int i = 0; i < info.parts.length; i++) {
            SOAPMethodInfo.PartInfo part = info.parts[i];
            // A request skips out parts and a response skips in parts; their slots stay null.
            if (request ? part.partType == SOAPMethodInfo.DIR_OUT : part.partType == SOAPMethodInfo.DIR_IN) {
                continue;
            }
            Class type = types[i];
            if (part.partType != SOAPMethodInfo.DIR_IN) {
                // Out and in-out parameters are declared as holders, so the value is read as the
                // holder's value class.
                type = getHolderValueClass(type);
            }
            ret[i] = readPart(message, part, next, type, loader, schema, serializationId, encodingURI,
                    info.rpcOperation, request);
        }
        return ret;
    }

    private Object readPart(SOAPMessage message, SOAPMethodInfo.PartInfo part, Iterator elements, Class type,
            ClassLoader loader, Schema schema, String serializationId, String encodingURI, boolean rpc, boolean in)
            throws Exception {
        if (part.isAttachment) {
            return message.getAttachments().get(part.partName);
        }
        if (!elements.hasNext()) {
            // Fewer elements than parts raises an error naming the missing part; extra elements
            // are ignored.
            throw new BadArgumentsException("Missing part " + part.partName);
        }
        return readValue((Element) elements.next(), getMember(part, in, rpc), type, loader, schema, serializationId,
                encodingURI);
    }

    /**
     * A context standing on the member, inside a wrapper that holds it as its only member.
     */
    private static void enter(SchemaContext ctx, Member member) {
        // A new wrapper type is built on every call: a sequence whose only member is the given
        // one. The context is then moved inside it, and writeValue additionally calls nextMember
        // after this, while readValue does not.
        Type wrapper = new Type(WRAPPER);
        wrapper.setKind(Type.SEQUENCE);
        wrapper.setSubconstructs(new SchemaConstruct[] {member});
        ctx.putMember(new Member(WRAPPER, wrapper));
        ctx.enterCurrentMember();
    }

    private static void writeValue(TokenWriter writer, Member member, Object value, Schema schema,
            String serializationId, String encodingURI) throws Exception {
        SerializationContextImpl ctx = new SerializationContextImpl(getSerializationRepository(), serializationId,
                encodingURI);
        ctx.setSchema(schema, true);
        enter(ctx, member);
        ctx.nextMember();
        if (encodingURI == null) {
            // A literal value is serialized straight onto the body writer.
            SerializationHelper.serialize(writer, value, ctx);
            return;
        }
        EncodingRepository encodings = getEncodingRepository();
        // The encoding writer is borrowed from the repository and given back in finally, even when
        // serialization fails.
        EncodingTokenWriter encodingWriter = encodings.getEncodingTokenWriter(null, encodingURI);
        try {
            encodingWriter.setTokenWriter(writer);
            SerializationHelper.serialize(encodingWriter, value, null, ctx);
            encodingWriter.flush();
        } finally {
            encodings.releaseEncodingTokenWriter(null, encodingURI, encodingWriter);
        }
    }

    private static Object readValue(Element element, Member member, Class type, ClassLoader loader, Schema schema,
            String serializationId, String encodingURI) throws Exception {
        DeserializationContextImpl ctx = new DeserializationContextImpl(getSerializationRepository(), serializationId,
                encodingURI, loader);
        ctx.setSchema(schema, true);
        enter(ctx, member);
        Element2Tokenizer tokenizer = new Element2Tokenizer(element);
        if (encodingURI == null) {
            // A literal value is deserialized straight from the element's tokens.
            return SerializationHelper.deserialize(tokenizer, new Token(), type, ctx);
        }
        EncodingRepository encodings = getEncodingRepository();
        EncodingTokenizer encodingTokenizer = encodings.getEncodingTokenizer(null, encodingURI);
        try {
            encodingTokenizer.setInput(tokenizer, null);
            // The encoding tokenizer is moved to its first token before deserializing; it is given
            // back in finally.
            encodingTokenizer.nextToken();
            return SerializationHelper.deserialize(encodingTokenizer, type, ctx);
        } finally {
            encodings.releaseEncodingTokenizer(null, encodingURI, encodingTokenizer);
        }
    }

    // ---------------------------------------------------------------- holders

    /**
     * The value of a holder; an attachment passed in and out holds itself.
     */
    public static Object getHolderValue(Object holder) throws Exception {
        // Null and attachments are returned as they are; a Holder gives getObjectValue. Any other
        // object gives its public field value by reflection, so a holder with a public int value
        // field of 5 gives Integer 5.
        if (holder == null || holder instanceof MessageAttachment) {
            return holder;
        }
        if (holder instanceof Holder) {
            return ((Holder) holder).getObjectValue();
        }
        return holder.getClass().getField("value").get(holder);
    }

    public static void setHolderValue(Object holder, Object value) throws Exception {
        // Nothing is done when the holder is the value itself, as with an attachment passed in and
        // out unchanged.
        if (holder == null || holder == value) {
            return;
        }
        if (holder instanceof MessageAttachment) {
            // The content type and data are copied into the caller's attachment object; a null
            // value leaves it unchanged.
            if (value != null) {
                ((MessageAttachment) holder).setContentType(((MessageAttachment) value).getContentType());
                ((MessageAttachment) holder).setData(((MessageAttachment) value).getData());
            }
            return;
        }
        if (holder instanceof Holder) {
            ((Holder) holder).setObjectValue(value);
            return;
        }
        Field field = holder.getClass().getField("value");
        // Null is not stored into a primitive field, since reflection would refuse it; the field
        // keeps its old value.
        if (value != null || !field.getType().isPrimitive()) {
            field.set(holder, value);
        }
    }

    private static Class getHolderValueClass(Class holderClass) throws Exception {
        // An attachment is its own value class. A Holder subclass is instantiated to ask
        // getValueClass, and any other class gives the type of its public field value.
        if (holderClass == MessageAttachment.class) {
            return holderClass;
        }
        if (Holder.class.isAssignableFrom(holderClass)) {
            return ((Holder) holderClass.getDeclaredConstructor().newInstance()).getValueClass();
        }
        return holderClass.getField("value").getType();
    }
}
