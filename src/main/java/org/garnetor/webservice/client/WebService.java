package org.garnetor.webservice.client;

import java.util.Map;

import org.garnetor.webservice.CallContext;

/**
 * Base interface for web service stub objects.  It gives user methods to get the stub's
 * per-stub and per-call contexts.
 */
public interface WebService {
    /**
     * CALL_CONTEXT_ keys belong in getCallContext(). STUB_CONTEXT_ keys belong in
     * getStubContext().
     */
    public static final String CALL_CONTEXT_WEB_SERVICE = "Stub.web-service-implementation";

    public static final String STUB_CONTEXT_SERVICE_NAME = "web-service-service-name";

    public static final String STUB_CONTEXT_SERVICE_NS = "web-service-service-ns";

    public static final String STUB_CONTEXT_SERVICE_OBJECT = "web-service-service-object";

    public static final String STUB_CONTEXT_WSDL_URL = "web-service-wsdl-url";

    /**
     * WebServiceHelper stores a Credentials[] under this key and a provider name String under
     * STUB_CONTEXT_SECURITY_PROVIDER.
     */
    public static final String STUB_CONTEXT_CREDENTIALS = "Stub.credentials";

    public static final String STUB_CONTEXT_SECURITY_PROVIDER = "Stub.securityProvider";

    public static final String CALL_CONTEXT_LOOKUP_PROPERTIES = "CallContext.lookupProperties";

    /**
     * Returns the stub object.
     */
    public Object getStub();

    /**
     * Returns per-stub context of this WebService.  This is opposed to CallContext, which is
     * per-call context.
     */
    public Map getStubContext();

    /**
     * Returns per-call context of this WebService.
     */
    public CallContext getCallContext();
}
