/*
 * Declares the editable lists and switches of one processing configuration. Serializers,
 * deserializers, fault serializers, fault deserializers, the four header-processor chains (in,
 * out, in fault, out fault) and the interceptors each get an add by name, an add that also takes a
 * position, a remove by name and a getter returning an array. Header-processor adds also take the
 * understood header QNames, and interceptor adds take a direction; both come back in
 * HeaderProcessorEntry and InterceptorEntry values. The boolean switches pair a setter with an
 * is-getter.
 */
package org.garnetor.wasp.config;

import javax.xml.namespace.QName;

/**
 * How the messages of a service endpoint or a client stub are processed: its serializers,
 * fault serializers, header processors and interceptors, named as registered in the runtime's
 * repositories, and its processing switches.
 */
public interface ProcessingConfiguration {

    /**
     * A header processor of a chain and the headers it understands.
     */
    public static class HeaderProcessorEntry {

        public String name;

        /**
         * Same type as the understoodHeaders argument of the header-chain add methods.
         */
        public QName[] understoodHeaders;
    }

    /**
     * An interceptor of a chain and the direction of the messages it sees.
     */
    public static class InterceptorEntry {

        public String name;

        /**
         * A plain int, matching the direction argument of addInterceptor and of
         * InterceptorChain.add.
         */
        public int direction;
    }

    void addSerializer(String name);

    void addSerializer(String name, int position);

    void removeSerializer(String name);

    String[] getSerializers();

    void addDeserializer(String name);

    void addDeserializer(String name, int position);

    void removeDeserializer(String name);

    String[] getDeserializers();

    void addFaultSerializer(String name);

    void addFaultSerializer(String name, int position);

    void removeFaultSerializer(String name);

    String[] getFaultSerializers();

    void addFaultDeserializer(String name);

    void addFaultDeserializer(String name, int position);

    void removeFaultDeserializer(String name);

    String[] getFaultDeserializers();

    void addInHeaderProcessor(String name, QName[] understoodHeaders);

    void addInHeaderProcessor(String name, QName[] understoodHeaders, int position);

    void removeInHeaderProcessor(String name);

    HeaderProcessorEntry[] getInHeaderProcessors();

    void addOutHeaderProcessor(String name, QName[] understoodHeaders);

    void addOutHeaderProcessor(String name, QName[] understoodHeaders, int position);

    void removeOutHeaderProcessor(String name);

    HeaderProcessorEntry[] getOutHeaderProcessors();

    void addInFaultHeaderProcessor(String name, QName[] understoodHeaders);

    void addInFaultHeaderProcessor(String name, QName[] understoodHeaders, int position);

    void removeInFaultHeaderProcessor(String name);

    HeaderProcessorEntry[] getInFaultHeaderProcessors();

    void addOutFaultHeaderProcessor(String name, QName[] understoodHeaders);

    void addOutFaultHeaderProcessor(String name, QName[] understoodHeaders, int position);

    void removeOutFaultHeaderProcessor(String name);

    HeaderProcessorEntry[] getOutFaultHeaderProcessors();

    /**
     * direction is the same int that InterceptorEntry.direction holds on the getter side.
     */
    void addInterceptor(String name, int direction);

    void addInterceptor(String name, int direction, int position);

    void removeInterceptor(String name);

    InterceptorEntry[] getInterceptors();

    /**
     * Pairs a namespace URI with a schema location, the same pairing
     * SerializationRepository.getNamespaceLocationMap returns.
     */
    void setSchemaLocation(String namespace, String location);

    /**
     * Maps a schema type QName to a Java class name, the two sides TypeMappingContext converts
     * between.
     */
    void setTypeMapping(QName schemaTypeName, String className);

    void setPortTypeMappingPassingEnabled(boolean enabled);

    boolean isPortTypeMappingPassingEnabled();

    void setInstanceIDEnabled(boolean enabled);

    boolean isInstanceIDEnabled();

    void setPolymorphismEnabled(boolean enabled);

    boolean isPolymorphismEnabled();

    void setMultirefsEnabled(boolean enabled);

    boolean isMultirefsEnabled();

    /**
     * Protocol name as a String; ProtocolRepositoryConfig exposes its own default protocol
     * separately.
     */
    String getDefaultProtocol();

    void setDefaultProtocol(String protocol);
}
