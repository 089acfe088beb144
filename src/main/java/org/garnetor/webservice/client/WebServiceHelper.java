package org.garnetor.webservice.client;

import com.garnetor.debug.Category;
import com.garnetor.wasp.client.AsyncReceiptHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.Credentials;
import org.garnetor.security.client.Current;
import org.garnetor.security.spi.ClientSecurityProvider;
import org.garnetor.webservice.CallContext;
import org.garnetor.webservice.server.WebServiceContext;

/**
 * WebServiceHelper class contains helper methods for WebService.
 *
 * @see WebService
 */
public class WebServiceHelper {
    private static final Category cat = Category
            .getCategory(WebServiceHelper.class.getName());

    /**
     * Returns WebService object for object stub.  If stub object is dynamic proxy object that has
     * WebService for invocation handler, then that object is returned; if stub object implements
     * WebService, then it is returned; in all other cases, null reference is returned.
     */
    public static WebService getWebService(Object stub) {
        if (stub == null)
            return null;
        // The proxy check runs first. A proxy whose handler is a WebService resolves to that
        // handler. A proxy with any other handler falls through to the instanceof check on the
        // stub itself.
        if (Proxy.isProxyClass(stub.getClass())) {
            InvocationHandler invocationHandler = Proxy.getInvocationHandler(stub);
            if (invocationHandler instanceof WebService)
                return (WebService) invocationHandler;
        }
        if (stub instanceof WebService)
            return (WebService) stub;
        return null;
    }

    /**
     * Returns CallContext of the specified stub object.  If specified object doesn't implement
     * WebService interface, then null is returned.
     */
    public static CallContext getCallContext(Object stub) {
        WebService ws = getWebService(stub);
        return ws == null ? null : ws.getCallContext();
    }

    /**
     * Returns StubContext of the specified stub object.  If specified object doesn't implement
     * WebService interface, then null is returned.
     */
    public static Map getStubContext(Object stub) {
        WebService ws = getWebService(stub);
        return ws == null ? null : ws.getStubContext();
    }

    /**
     * Sets a security provider for a specified stub.
     *
     * @throws NoSuchProviderException if specified provider is not registered.
     */
    public static void setSecurityProvider(Object stub, String providerName)
            throws NoSuchProviderException {
        // Replaces the stub's security provider; a null providerName only unsets the old one. An
        // unknown name makes getProvider throw NoSuchProviderException.
        WebService webService = getWebService(stub);
        if (webService == null)
            throw new IllegalArgumentException("Invalid stub");
        Map stubContext = webService.getStubContext();
        String oldProvider = (String) stubContext.get(WebService.STUB_CONTEXT_SECURITY_PROVIDER);
        Map map = new HashMap(3);
        // Interfaces of the stub's own class. Each is announced to providers in turn under
        // "WebServiceStubIface", reusing and overwriting the same map.
        Class[] ifaces = stub.getClass().getInterfaces();
        // The two branches differ only when the stub has interfaces. Where
        // WebServiceContext.getInstance() is non-null, the current global provider is unset first.
        // The old provider is then unset for each interface, even when it has the same name as the
        // new one.
        if (WebServiceContext.getInstance() == null) {
            map.put("WebServiceStub", stub);
            final Current current = Current.getInstance();
            String curProvider;
            // A RuntimeException from getCurrentProvider is treated as "no current provider".
            try {
                curProvider = current.getCurrentProvider();
            } catch (RuntimeException e) {
                curProvider = null;
            }
            final ClientSecurityProvider globalSecProvider =
                curProvider != null ? current.getProvider(curProvider) : null;

            final ClientSecurityProvider provider;
            if (providerName != null)
                provider = current.getProvider(providerName);
            else
                provider = null;

            if (ifaces != null && ifaces.length > 0) {
                for (int i = 0; i < ifaces.length; i++) {
                    map.put("WebServiceStubIface", ifaces[i]);
                    // Here the old provider is unset only when its name differs from the new one,
                    // so setting the same name again only calls setCurrent.
                    if (oldProvider != null && !oldProvider.equals(providerName)) {
                        // The previously stored name must still be registered, since the looked-up
                        // provider is used without a null check.
                        ClientSecurityProvider oldSecProvider = current.getProvider(oldProvider);
                        oldSecProvider.unsetCurrent(map);
                    }
                    if (provider != null)
                        provider.setCurrent(map);
                }
            } else {
                // With no interfaces, providers see a map holding only "WebServiceStub".
                if (oldProvider != null && !oldProvider.equals(providerName)) {
                    ClientSecurityProvider oldSecProvider = current.getProvider(oldProvider);
                    oldSecProvider.unsetCurrent(map);
                }
                if (provider != null)
                    provider.setCurrent(map);
            }
        } else {
            map.put("WebServiceStub", stub);
            final Current current = Current.getInstance();
            String curProvider;
            try {
                curProvider = current.getCurrentProvider();
            } catch (RuntimeException e) {
                curProvider = null;
            }
            final ClientSecurityProvider globalSecProvider =
                curProvider != null ? current.getProvider(curProvider) : null;

            final ClientSecurityProvider provider;
            if (providerName != null)
                provider = current.getProvider(providerName);
            else
                provider = null;

            if (ifaces != null && ifaces.length > 0) {
                // remove current providers
                if (globalSecProvider != null)
                    globalSecProvider.unsetCurrent(map);

                for (int i = 0; i < ifaces.length; i++) {
                    map.put("WebServiceStubIface", ifaces[i]);
                    // No name comparison in this branch: an unchanged provider is unset and then
                    // set again.
                    if (oldProvider != null) {
                        ClientSecurityProvider oldSecProvider = current.getProvider(oldProvider);
                        oldSecProvider.unsetCurrent(map);
                    }
                    if (provider != null)
                        provider.setCurrent(map);
                }
            } else {
                if (oldProvider != null && !oldProvider.equals(providerName)) {
                    ClientSecurityProvider oldSecProvider = current.getProvider(oldProvider);
                    oldSecProvider.unsetCurrent(map);
                }
                if (provider != null)
                    provider.setCurrent(map);
            }
        }
        // Recorded last, so if any provider call throws, the previous name stays in the stub
        // context.
        stubContext.put(WebService.STUB_CONTEXT_SECURITY_PROVIDER, providerName);
    }

    /**
     * Returns a security provider for a specified stub.
     */
    public static String getSecurityProvider(Object stub) {
        WebService webService = getWebService(stub);
        if (webService == null)
            throw new IllegalArgumentException("Invalid stub");
        Map stubContext = webService.getStubContext();
        // Null when no provider has been set for this stub.
        return (String) stubContext.get(WebService.STUB_CONTEXT_SECURITY_PROVIDER);
    }

    /**
     * Gets user credentials for the specified stub that will be used for authentication on the
     * next calls for that stub.
     *
     * @param stub - web service stub
     * @throws IllegalArgumentException if the stub is invalid.
     * @see org.garnetor.security.Credentials
     * @see #setCredentials
     */
    public static Credentials[] getCredentials(Object stub) {
        WebService webService = getWebService(stub);
        if (webService == null)
            throw new IllegalArgumentException("Invalid stub");

        Map stubContext = webService.getStubContext();
        // Null when no credentials have been set for this stub.
        Credentials[] cred = (Credentials[]) stubContext.get(WebService.STUB_CONTEXT_CREDENTIALS);

        return cred;
    }

    /**
     * Sets user credentials for the specified stub that will be used for authentication on the
     * next calls for that stub. When set, this credentials will overwrite previous credentials
     * of the stub.
     *
     * @param stub  - web service stub
     * @param creds - credentials
     * @throws IllegalArgumentException if the stub is invalid.
     * @see #getCredentials
     * @see org.garnetor.security.Credentials
     */
    public static void setCredentials(Object stub, Credentials[] creds) {
        WebService webService = getWebService(stub);
        if (webService == null)
            throw new IllegalArgumentException("Invalid stub");

        Map stubContext = webService.getStubContext();
        stubContext.put(WebService.STUB_CONTEXT_CREDENTIALS, creds);
    }

    /**
     * Waits up to the given timeout for any of the receipts to finish; delegates to
     * AsyncReceiptHelper.
     */
    public static int select(AsyncReceipt[] receipts, long timeout) throws InterruptedException {
        return AsyncReceiptHelper.select(receipts, timeout);
    }
}
