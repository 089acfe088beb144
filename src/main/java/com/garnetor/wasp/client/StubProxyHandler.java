package com.garnetor.wasp.client;

import com.garnetor.soap.SOAPProtocolHandler;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.garnetor.security.Credentials;
import org.garnetor.security.client.Current;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.MessageAttachment;
import org.garnetor.wasp.ProtocolRepository;
import org.garnetor.wasp.client.config.ClientStubConfiguration;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.webservice.CallContext;
import org.garnetor.webservice.client.AsyncReceipt;
import org.garnetor.webservice.client.WebService;

/**
 * The handler behind a client stub: each call of the stub's interface goes to the port as a SOAP
 * message through the protocol handler, with the credentials of the stub or of the thread. A
 * method returning an AsyncReceipt runs the method of the same name without the "Async" suffix
 * in a thread of its own, its arguments the in and in-out values; the receipt's getParams gives
 * the out and in-out values. It keeps the processing configuration of each interface the stub is
 * used through, and the runtime-wide default client configuration.
 */
public class StubProxyHandler implements InvocationHandler, WebService {

    private static ClientStubConfiguration defaultConfiguration;

    private Map configurations = new HashMap();

    private String wsdlURL;

    private SOAPPortInfo port;

    private Object stub;

    private Map stubContext = Collections.synchronizedMap(new HashMap());

    private CallContext callContext = new CallContext();

    public StubProxyHandler(String wsdlURL, SOAPPortInfo port) {
        this.wsdlURL = wsdlURL;
        this.port = port;
    }

    void setStub(Object stub) {
        this.stub = stub;
    }

    public static synchronized ClientStubConfiguration getDefaultClientConfiguration() {
        if (defaultConfiguration == null) {
            defaultConfiguration = new ClientStubConfigurationImpl();
        }
        return defaultConfiguration;
    }

    /**
     * The configuration of the stub as seen through the interface, made on first use.
     */
    public synchronized ClientStubConfiguration getStubConfigurationImpl(Class iface) {
        ClientStubConfiguration configuration = (ClientStubConfiguration) configurations.get(iface);
        if (configuration == null) {
            configuration = new ClientStubConfigurationImpl();
            configurations.put(iface, configuration);
        }
        return configuration;
    }

    public Object getStub() {
        return stub;
    }

    public Map getStubContext() {
        return stubContext;
    }

    public CallContext getCallContext() {
        return callContext;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
                return Boolean.valueOf(proxy == args[0]);
            }
            if (method.getName().equals("hashCode")) {
                return new Integer(System.identityHashCode(proxy));
            }
            return "stub of " + port.getEndpointURI() + " (" + wsdlURL + ")";
        }
        if (method.getDeclaringClass() == WebService.class) {
            return method.invoke(this, args);
        }
        if (AsyncReceipt.class.isAssignableFrom(method.getReturnType()) && method.getName().endsWith("Async")) {
            Receipt receipt = new Receipt(syncMethod(method), args);
            Thread thread = new Thread(receipt, method.getName());
            thread.setDaemon(true);
            thread.start();
            return Proxy.newProxyInstance(method.getReturnType().getClassLoader(), new Class[] {method.getReturnType()}, receipt);
        }
        try {
            return call(method, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            Class[] declared = method.getExceptionTypes();
            for (int i = 0; i < declared.length; i++) {
                if (declared[i].isInstance(e)) {
                    throw e;
                }
                // a failed transport is the RemoteException of a Remote interface's method
                if (e instanceof IOException && declared[i].isAssignableFrom(RemoteException.class)) {
                    throw new RemoteException("The call of " + method.getName() + " at " + port.getEndpointURI() + " failed", e);
                }
            }
            throw new RuntimeWrappedException("The call of " + method.getName() + " at " + port.getEndpointURI() + " failed: " + e, e);
        }
    }

    /**
     * The method that an asynchronous one stands for: same name less "Async", whose in and in-out
     * parts take the arguments of the asynchronous one, by their types (an in-out part's holder
     * by the type of its value).
     */
    private Method syncMethod(Method async) throws Exception {
        String name = async.getName().substring(0, async.getName().length() - 5);
        Method[] methods = async.getDeclaringClass().getMethods();
        Class[] asyncTypes = async.getParameterTypes();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                SOAPMethodInfo.PartInfo[] parts = port.getMethodInfo(null, name, methods[i]).parts;
                Class[] types = methods[i].getParameterTypes();
                int in = 0;
                boolean fits = true;
                for (int j = 0; j < parts.length && fits; j++) {
                    if (parts[j].partType != SOAPMethodInfo.DIR_OUT) {
                        Class type = parts[j].partType == SOAPMethodInfo.DIR_IN || MessageAttachment.class.isAssignableFrom(types[j])
                                ? types[j] : types[j].getField("value").getType();
                        fits = in < asyncTypes.length && type == asyncTypes[in++];
                    }
                }
                if (fits && in == asyncTypes.length) {
                    return methods[i];
                }
            }
        }
        throw new NoSuchMethodException(name + " for " + async);
    }

    /**
     * Sends the call in the caller's thread, with this stub in the thread's CallContext, and
     * returns the result.
     */
    private Object call(Method method, Object[] args) throws Throwable {
        Properties properties = new Properties();
        String authorization = Current.getInstance().getAuthorization((Credentials[]) stubContext.get(STUB_CONTEXT_CREDENTIALS));
        if (authorization != null) {
            properties.setProperty("Authorization", authorization);
        }
        ProtocolRepository protocols = (ProtocolRepository) Context.getInstance("org.garnetor.wasp.ProtocolRepository");
        SOAPProtocolHandler handler = (SOAPProtocolHandler) protocols.getProtocolHandler(null);

        ThreadLocal threadContext = Context.isRegistered("threadlocal:CallContext") ? (ThreadLocal) Context.getInstance("threadlocal:CallContext") : null;
        Object old = null;
        if (threadContext != null) {
            old = threadContext.get();
            callContext.put(CALL_CONTEXT_WEB_SERVICE, this);
            threadContext.set(callContext);
        }
        try {
            return handler.invoke(port.getEndpointURI(), port, method, args, null, properties);
        } finally {
            if (threadContext != null) {
                threadContext.set(old);
            }
        }
    }

    /** An asynchronous call: runs in its own thread and answers the calls of its receipt. */
    class Receipt implements Runnable, InvocationHandler {
        private Method method;
        private SOAPMethodInfo.PartInfo[] parts;
        private Object[] args;
        private Object result;
        private Throwable exception;
        private boolean finished;

        /** The arguments go to the in and in-out parts, in order; the out parts get new holders. */
        Receipt(Method method, Object[] asyncArgs) throws Exception {
            this.method = method;
            parts = port.getMethodInfo(null, method.getName(), method).parts;
            args = new Object[parts.length];
            for (int i = 0, next = 0; i < parts.length; i++) {
                if (parts[i].partType == SOAPMethodInfo.DIR_IN) {
                    args[i] = asyncArgs[next++];
                } else {
                    args[i] = method.getParameterTypes()[i].getDeclaredConstructor().newInstance();
                    if (parts[i].partType == SOAPMethodInfo.DIR_INOUT) {
                        SOAPProtocolHandler.setHolderValue(args[i], asyncArgs[next++]);
                    }
                }
            }
        }

        public void run() {
            try {
                result = call(method, args);
            } catch (Throwable e) {
                exception = e;
            }
            synchronized (this) {
                finished = true;
                notifyAll();
            }
        }

        private synchronized boolean finish(long timeout) throws InterruptedException {
            long end = System.currentTimeMillis() + timeout;
            while (!finished && (timeout <= 0 || System.currentTimeMillis() < end)) {
                wait(timeout <= 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
            }
            return finished;
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            if (name.equals("isFinished")) {
                synchronized (this) {
                    return Boolean.valueOf(finished);
                }
            }
            if (name.equals("finish")) {
                return Boolean.valueOf(finish(((Long) a[0]).longValue()));
            }
            if (m.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? Boolean.valueOf(proxy == a[0])
                        : name.equals("hashCode") ? (Object) new Integer(System.identityHashCode(proxy)) : "receipt of " + method.getName();
            }
            finish(0);
            if (name.equals("getResult")) {
                return result;
            }
            if (name.equals("getException")) {
                return (exception == null || exception instanceof Exception) ? exception : new RuntimeWrappedException(exception);
            }
            // getParams: the receipt's Params of the out and in-out values, in the order of the parts
            List values = new ArrayList();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].partType != SOAPMethodInfo.DIR_IN) {
                    values.add(SOAPProtocolHandler.getHolderValue(args[i]));
                }
            }
            return m.getReturnType().getConstructors()[0].newInstance(values.toArray());
        }
    }
}
