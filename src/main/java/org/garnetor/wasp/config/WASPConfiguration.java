/*
 * The registration methods for interceptors, header processors, protocols, serializers,
 * deserializers and their fault forms return a String name, and each has an unregister method
 * taking a name. Serializers come with a Java type QName, deserializers with an XML type QName,
 * fault serializers with declared exception classes, and fault deserializers with a fault code,
 * actor and first detail element. Configurations are reached per service through WSContext and per
 * stub object.
 */
package org.garnetor.wasp.config;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.Serializer;

import org.garnetor.wasp.client.config.ClientStubConfiguration;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.server.WSContext;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;
import org.garnetor.xmlrpc.header.HeaderProcessor;

/**
 * Configures the running runtime from code: registers interceptors, header processors, protocols
 * and (fault) (de)serializers under names to use in processing configurations, and gives the
 * configurations of services and client stubs.
 */
public interface WASPConfiguration {

    String registerInterceptor(Interceptor instance);

    void unregisterInterceptor(String name);

    String registerHeaderProcessor(HeaderProcessor instance);

    void unregisterHeaderProcessor(String name);

    /**
     * Takes the handler's Class rather than an instance, unlike interceptors and header
     * processors.
     */
    String registerProtocol(String protocol, Class protocolHandlerClass);

    void unregisterProtocol(String name);

    void setDefaultProtocol(String name);

    String registerSerializer(Serializer instance, QName javaType);

    void unregisterSerializer(String name);

    String registerDeserializer(Deserializer instance, QName xmlType);

    void unregisterDeserializer(String name);

    String registerFaultSerializer(Serializer instance, Class[] declaredExceptions);

    void unregisterFaultSerializer(String name);

    String registerFaultDeserializer(Deserializer instance, QName faultCode, String faultActor, QName firstDetailElement);

    void unregisterFaultDeserializer(String name);

    ServiceEndpointConfiguration getEndpointConfiguration(WSContext service);

    ClientStubConfiguration getStubConfiguration(Object stub, Class iface);

    /**
     * Overload without iface; the other one also takes the interface class.
     */
    ClientStubConfiguration getStubConfiguration(Object stub);

    void registerEndpointCreationListener(EndpointCreationListener listener);

    ClientStubConfiguration getDefaultClientConfiguration();

    ClientStubConfiguration getDefaultClientConfiguration(WSContext service);
}
