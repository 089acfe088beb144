package com.garnetor.wasp;

import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.serialization.SerializationRepository;
import com.garnetor.xmlrpc.header.HeaderProcessorRepositoryImpl;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.config.ProcessingConfiguration;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;
import org.garnetor.xmlrpc.header.HeaderProcessorChain;

/**
 * This class implements the serialization, header processor and interceptor
 * methods of the ServiceEndpointConfiguration interface.
 * Subclasses contain the implementation of the remaining methods.
 * <strong>DO NOT REMOVE METHODS FROM THIS CLASS WITHOUT CAREFUL EXAMINATION OF
 * ALL CLASSES THAT INHERIT IT</strong>
 */
public abstract class ServiceEndpointConfigurationImpl
    implements ServiceEndpointConfiguration {

    /**
     * The repositories come from Context; this class keeps no processing state of its own and
     * forwards every call under the ID returned by the abstract ID methods.
     */
    protected HeaderProcessorRepositoryImpl hpRepo;
    protected SerializationRepository sRepo;
    protected InterceptorRepositoryImpl iRepo;

    /**
     * Default constructor
     */
    public ServiceEndpointConfigurationImpl() {
	// get repositories
	try {
	    // The fields are typed as the concrete implementations, so any other registered
	    // implementation makes construction fail with a RuntimeException that carries the
	    // ClassCastException message.
	    hpRepo =
		(HeaderProcessorRepositoryImpl) Context
		    .getInstance("org.garnetor.xmlrpc.header.HeaderProcessorRepository");
	    sRepo =
		(SerializationRepository) Context
		    .getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        iRepo =
            (InterceptorRepositoryImpl) Context
                .getInstance("org.garnetor.wasp.InterceptorRepository");
	} catch (ClassCastException e) {
	    throw new RuntimeException(
		"Unsupported repository implementation! (" + e.getMessage() + ")");
	}
    }

    // ****** serialization repository related methods *************************

    /**
     * returns the ID used to access the serializers from the repository
     */
    public abstract String getSerializationID(boolean create);

    /**
     * returns the ID used to access the fault serializers from the repository
     */
    public abstract String getFaultID(boolean create);

    /**
     * returns the ID used to access the header processors
     */
    public abstract String getHeadersID(boolean create);

    /**
     * returns the ID used to access the interceptors chain
     */
    public abstract String getInterceptorsID(boolean create);

    /**
     * Adds a serializer to this service. The serializer
     * might be present in the serializer repository.
     *
     * @param name  the serializer's name
     *
     * @see SerializationRepository
     */
    public void addSerializer(String name) {
	// Adders pass create=true so an ID exists before anything is registered under it. Removers and
	// getters pass false and treat a null ID as nothing configured, so reading never creates an
	// ID.
	String serID = getSerializationID(true);
	sRepo.addSerializer(serID, name);
    }

    /**
     * Adds a serializer to this service at the specified position. The
     * serializer might be present in the serializer repository.
     *
     * @param name  the serializer's name
     * @param position  the position at which the serializer should be added
     *
     * @exception  java.lang.IndexOutOfBoundsException
     *
     * @see SerializationRepository
     */
    public void addSerializer(String name, int position) {
	String serID = getSerializationID(true);
	sRepo.addSerializer(serID, name, position);
    }

    /**
     *  Removes a serializer (specified by name) from this service.
     *
     *  @param name the serializer's name
     */
    public void removeSerializer(String name) {
	// A null ID means no serializer was ever added under this service, so there is nothing to
	// remove.
	String serID = getSerializationID(false);
	if (serID == null)
	    return;
	sRepo.removeSerializer(serID, name);
    }

    /**
     * Returns an array containing the serializers'names attached to this
     * service. The order of the elements in the array is the order in which
     * the serializers will be used.
     *
     * @return  an array containing the serializers names
     */
    public String[] getSerializers() {
	String serID = getSerializationID(false);

	// Returns a shared zero-length array instead of null when no ID exists, so callers can always
	// iterate the result.
	if (serID == null)
	    return EMPTY_STRING_ARRAY;

	return sRepo.getSerializers(serID);
    }

    /**
     * Adds a deserializer to this service. The deserializer
     * might be present in the deserializer repository.
     *
     * @param name  the deserializer's name
     *
     * @see SerializationRepository
     */
    public void addDeserializer(String name) {
	// Deserializers are kept under the same serialization ID as serializers; the repository
	// methods keep the two lists apart.
	String serID = getSerializationID(true);
	sRepo.addDeserializer(serID, name);
    }

    /**
     * Adds a deserializer to this service at the specified position. The
     * deserializer might be present in the deserializer repository.
     *
     * @param name  the deserializer's name
     * @param position  the position at which the deserializer should be added
     *
     * @exception  java.lang.IndexOutOfBoundsException
     *
     * @see SerializationRepository
     */
    public void addDeserializer(String name, int position) {
	String serID = getSerializationID(true);
	sRepo.addDeserializer(serID, name, position);
    }

    /**
     *  Removes a deserializer (specified by name) to this service.
     *
     *  @param name  the deserializer's name
     */
    public void removeDeserializer(String name) {
	String serID = getSerializationID(false);
	if (serID == null)
	    return;
	sRepo.removeDeserializer(serID, name);
    }

    /**
     * Returns an array containing the deserializers'names attached to this
     * service. The order of the elements in the array is the order in which
     * the deserializers will be used.
     *
     * @return  an array containing the deserializers names
     */
    public String[] getDeserializers() {
	String serID = getSerializationID(false);

	if (serID == null)
	    return EMPTY_STRING_ARRAY;

	return sRepo.getDeserializers(serID);
    }

    /**
     * Adds a fault serializer to this service. The serializer might be
     * present in the fault serializer repository.
     *
     * @param name  the serializer's name
     *
     * @see SerializationRepository
     */
    public void addFaultSerializer(String name) {
	// Fault serializers and fault deserializers share the fault ID, which is separate from the
	// serialization ID used for normal messages.
	String fserID = getFaultID(true);
	sRepo.addFaultSerializer(fserID, name);
    }

    /**
     * Adds a fault serializer to this service at the specified position.
     * The serializer might be present in the fault serializer repository.
     *
     * @param name  the serializer's name
     * @param position  the position at which the serializer should be added
     */
    public void addFaultSerializer(String name, int position) {
	String fserID = getFaultID(true);
	sRepo.addFaultSerializer(fserID, name, position);
    }

    /**
     *  Removes a serializer (specified by name) from this service.
     *
     *  @param name  the serializer's name
     */
    public void removeFaultSerializer(String name) {
	String fserID = getFaultID(false);
	if (fserID == null)
	    return;
	sRepo.removeFaultSerializer(fserID, name);
    }

    /**
     * Returns an array containing the serializers'names attached to this
     * service. The order of the elements in the array is the order in which
     * the serializers will be used.
     *
     * @return  an array containing the serializers names
     */
    public String[] getFaultSerializers() {
	String fserID = getFaultID(false);

	if (fserID == null)
	    return EMPTY_STRING_ARRAY;

	return sRepo.getFaultSerializers(fserID);
    }

    /**
     * Adds a deserializer for fault messages to this service. The deserializer
     * might be present in the fault deserializer repository.
     *
     * @param name  the deserializer's name
     *
     * @see SerializationRepository
     */
    public void addFaultDeserializer(String name) {
	String fserID = getFaultID(true);
	sRepo.addFaultDeserializer(fserID, name);
    }

    /**
     * Adds a deserializer for fault messages to this service at the specified
     * position. The deserializer might be present in the fault deserializer
     * repository.
     *
     * @param name  the deserializer's name
     * @param position  the position at which the deserializer should be added
     */
    public void addFaultDeserializer(String name, int position) {
	String fserID = getFaultID(true);
	sRepo.addFaultDeserializer(fserID, name, position);
    }

    /**
     *  Removes a fault deserializer (specified by name) to this service.
     *
     *  @param name  the deserializer's name
     */
    public void removeFaultDeserializer(String name) {
	String fserID = getFaultID(false);
	if (fserID == null)
	    return;
	sRepo.removeFaultDeserializer(fserID, name);
    }

    /**
     * Returns an array containing the fault deserializers'names attached
     * to this service. The order of the elements in the array is the order
     * in which the deserializers will be used.
     *
     * @return  an array containing the deserializers names
     */
    public String[] getFaultDeserializers() {
	String fserID = getFaultID(false);

	if (fserID == null)
	    return EMPTY_STRING_ARRAY;

	return sRepo.getFaultDeserializers(fserID);
    }

    // ****** header processing related methods *********************************

    /**
     * Adds a incoming header processor to this service. The header processor
     * might be present in the header processor repository.
     *
     * @param name  the header processor's name
     * @param understoodHeaders the array of headers that this header processor
     * can understand
     *
     * @see HeaderProcessorRepository
     */
    public void addInHeaderProcessor(String name, QName[] understoodHeaders) {
	// The one headers ID selects four separate chains in the repository: incoming, outgoing, input
	// fault and output fault.
	String headersName = getHeadersID(true);
	HeaderProcessorChain hpChain =
	    hpRepo.getIncomingHeaderProcessors(headersName);
	// Additions lock the chain object, the same lock taken by removals and by getHeaderEntries, so
	// a reader never sees a half-applied change. With create=true the chain is expected to exist;
	// synchronizing on a null chain would throw NullPointerException.
	synchronized (hpChain) {
	    hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
	}
    }

    /**
     * Adds a incoming header processor to this service at the specified
     * position. The header processor might be present in the header processor
     * repository.
     *
     * @param name  the header processor's name
     * @param understoodHeaders the array of headers that this header processor
     * can understand
     * @param position  the position at which the header processor should be
     * added
     * @exception  java.lang.IndexOutOfBoundsException
     *
     * @see HeaderProcessorRepository
     */
    public void addInHeaderProcessor(
	String name,
	QName[] understoodHeaders,
	int position) {
	String headersName = getHeadersID(true);
	HeaderProcessorChain hpChain =
	    hpRepo.getIncomingHeaderProcessors(headersName);
	synchronized (hpChain) {
	    hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
	}
    }

    /**
     *  Removes an incoming header processor (specified by name) from this
     *  service.
     *
     *  @param name  the header processor's name
     */
    public void removeInHeaderProcessor(String name) {
	String headersName = getHeadersID(false);
	HeaderProcessorChain hpChain =
	    hpRepo.getIncomingHeaderProcessors(headersName);
	// Returns quietly when either the ID or its chain is absent.
	if (headersName == null || hpChain == null)
	    return;
	synchronized (hpChain) {
	    // Removal is a static method of the implementation acting on the passed chain, done under
	    // the same chain lock as additions.
	    HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
	}
    }

    /**
     * Returns an array containing the incoming header processors'names
     * attached to this service. The order of the elements in the array is the
     * order in which the header processors will be used.
     *
     * @return  an array containing the header processors names
     */
    public ProcessingConfiguration.HeaderProcessorEntry[] getInHeaderProcessors() {
	String headersName = getHeadersID(false);
	HeaderProcessorChain hpChain =
	    hpRepo.getIncomingHeaderProcessors(headersName);

	// No ID or no chain yields the shared empty entry array rather than null.
	if (headersName == null || hpChain == null)
	    return EMPTY_HPE_ARRAY;

	return getHeaderEntries(hpChain);
    }

    /**
     * Adds an outgoing header processor to this service. The header processor
     * might be present in the header processor repository.
     *
     * @param name  the header processor's name
     * @param understoodHeaders the array of headers that this header processor
     * can understand
     *
     * @see HeaderProcessorRepository
     */
    public void addOutHeaderProcessor(String name, QName[] understoodHeaders) {
	// The outgoing chain is distinct from the incoming one even though both are selected by the
	// same headers ID.
	String headersName = getHeadersID(true);
	HeaderProcessorChain hpChain =
	    hpRepo.getOutgoingHeaderProcessors(headersName);
	synchronized (hpChain) {
	    hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
	}
    }

    /**
     * Adds an outgoing header processor to this service at the specified
     * position. The header processor might be present in the header processor
     * repository.
     *
     * @param name  the header processor's name
     * @param understoodHeaders the array of headers that this header processor
     * can understand
     * @param position  the position at which the header processor should be
     * added
     * @exception  java.lang.IndexOutOfBoundsException
     *
     * @see HeaderProcessorRepository
     */
    public void addOutHeaderProcessor(
	String name,
	QName[] understoodHeaders,
	int position) {
	String headersName = getHeadersID(true);
	HeaderProcessorChain hpChain =
	    hpRepo.getOutgoingHeaderProcessors(headersName);
	synchronized (hpChain) {
	    hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
	}
    }

    /**
     *  Removes an outgoing header processor (specified by name) from this
     *  service.
     *
     *  @param name  the header processor's name
     */
    public void removeOutHeaderProcessor(String name) {
	String headersName = getHeadersID(false);
	HeaderProcessorChain hpChain =
	    hpRepo.getOutgoingHeaderProcessors(headersName);
	if (headersName == null || hpChain == null)
	    return;
	synchronized (hpChain) {
	    HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
	}
    }

    /**
     * Returns an array containing the outgoing header processors'names
     * attached to this service. The order of the elements in the array is the
     * order in which the header processors will be used.
     *
     * @return  an array containing the header processors names
     */
    public ProcessingConfiguration.HeaderProcessorEntry[] getOutHeaderProcessors() {
	String headersName = getHeadersID(false);
	HeaderProcessorChain hpChain =
	    hpRepo.getOutgoingHeaderProcessors(headersName);

	if (headersName == null || hpChain == null)
	    return EMPTY_HPE_ARRAY;

	return getHeaderEntries(hpChain);
    }

    /**
     * Adds a incoming header processor to this service. The header processor
     * might be present in the header processor repository.
     *
     * @param name  the header processor's name
     * @param understoodHeaders the array of headers that this header processor
     * can understand
     *
     * @see HeaderProcessorRepository
     */
    public void addInFaultHeaderProcessor(
	String name,
	QName[] understoodHeaders) {
	// Fault header processors go into their own input-fault chain, not the incoming chain used for
	// normal messages.
	String headersName = getHeadersID(true);
	HeaderProcessorChain hpChain =
	    hpRepo.getInputFaultHeaderProcessors(headersName);
	synchronized (hpChain) {
	    hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
	}
    }

    /**
     * Adds a incoming header processor to this service at the specified
     * position. The header processor might be present in the header processor
     * repository.
     *
     * @param name  the header processor's name
     * @param understoodHeaders the array of headers that this header processor
     * can understand
     * @param position  the position at which the header processor should be
     * added
     * @exception  java.lang.IndexOutOfBoundsException
     *
     * @see HeaderProcessorRepository
     */
    public void addInFaultHeaderProcessor(
	String name,
	QName[] understoodHeaders,
	int position) {
	String headersName = getHeadersID(true);
	HeaderProcessorChain hpChain =
	    hpRepo.getInputFaultHeaderProcessors(headersName);
	synchronized (hpChain) {
	    hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
	}
    }

    /**
     *  Removes an incoming header processor (specified by name) from this
     *  service.
     *
     *  @param name  the header processor's name
     */
    public void removeInFaultHeaderProcessor(String name) {
	String headersName = getHeadersID(false);
	HeaderProcessorChain hpChain =
	    hpRepo.getInputFaultHeaderProcessors(headersName);
	if (headersName == null || hpChain == null)
	    return;
	synchronized (hpChain) {
	    HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
	}
    }

    /**
     * Returns an array containing the incoming header processors'names
     * attached to this service. The order of the elements in the array is the
     * order in which the header processors will be used.
     *
     * @return  an array containing the header processors names
     */
    public ProcessingConfiguration.HeaderProcessorEntry[] getInFaultHeaderProcessors() {
	String headersName = getHeadersID(false);
	HeaderProcessorChain hpChain =
	    hpRepo.getInputFaultHeaderProcessors(headersName);

	if (headersName == null || hpChain == null)
	    return EMPTY_HPE_ARRAY;

	return getHeaderEntries(hpChain);
    }

    /**
     * Adds an outgoing header processor to this service. The header processor
     * might be present in the header processor repository.
     *
     * @param name  the header processor's name
     * @param understoodHeaders the array of headers that this header processor
     * can understand
     *
     * @see HeaderProcessorRepository
     */
    public void addOutFaultHeaderProcessor(
	String name,
	QName[] understoodHeaders) {
	// Output-fault chain, kept apart from the outgoing chain for normal messages.
	String headersName = getHeadersID(true);
	HeaderProcessorChain hpChain =
	    hpRepo.getOutputFaultHeaderProcessors(headersName);
	synchronized (hpChain) {
	    hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
	}
    }

    /**
     * Adds an outgoing header processor to this service at the specified
     * position. The header processor might be present in the header processor
     * repository.
     *
     * @param name  the header processor's name
     * @param understoodHeaders the array of headers that this header processor
     * can understand
     * @param position  the position at which the header processor should be
     * added
     * @exception  java.lang.IndexOutOfBoundsException
     *
     * @see HeaderProcessorRepository
     */
    public void addOutFaultHeaderProcessor(
	String name,
	QName[] understoodHeaders,
	int position) {
	String headersName = getHeadersID(true);
	HeaderProcessorChain hpChain =
	    hpRepo.getOutputFaultHeaderProcessors(headersName);
	synchronized (hpChain) {
	    hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
	}
    }

    /**
     *  Removes an outgoing header processor (specified by name) from this
     *  service.
     *
     *  @param name  the header processor's name
     */
    public void removeOutFaultHeaderProcessor(String name) {
	String headersName = getHeadersID(false);
	HeaderProcessorChain hpChain =
	    hpRepo.getOutputFaultHeaderProcessors(headersName);
	if (headersName == null || hpChain == null)
	    return;
	synchronized (hpChain) {
	    HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
	}
    }

    /**
     * Returns an array containing the outgoing header processors'names
     * attached to this service. The order of the elements in the array is the
     * order in which the header processors will be used.
     *
     * @return  an array containing the header processors names
     */
    public ProcessingConfiguration.HeaderProcessorEntry[] getOutFaultHeaderProcessors() {
	String headersName = getHeadersID(false);
	HeaderProcessorChain hpChain =
	    hpRepo.getOutputFaultHeaderProcessors(headersName);

	if (headersName == null || hpChain == null)
	    return EMPTY_HPE_ARRAY;

	return getHeaderEntries(hpChain);
    }
    
    // ****** Interceptor related methods *********************************
    
    /**
     * Adds an interceptor to the service. The interceptor
     * might be present in the interceptors repository.
     *  
     * @param name -
     *            the interceptor's name
     * @param direction -
     *            the flow direction where the interceptor will be applied.
     * @see InterceptorRepository
     */
    public void addInterceptor(String name, int direction) {
        // The name must already be registered in the interceptor repository. The check runs before
        // getInterceptorsID(true), so an unknown name creates no chain ID.
        if (iRepo.getInterceptor(name) == null)
            throw new IllegalArgumentException(
                "interceptor unknown: '" + name + "'");
        String iChainName = getInterceptorsID(true);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        synchronized (iChain) {
            iChain.add(name, direction);
        }
    }
    
    /**
     * Adds an interceptor to this service at the specified position. The
     * interceptor might be present in the interceptor repository.
     * 
     * @param name -
     *            the interceptor's name
     * @param direction -
     *            the flow direction where the interceptor will be applied.
     * @param position -
     *            the position at which the interceptor should be added
     * @exception java.lang.IndexOutOfBoundsException
     * @see InterceptorRepository
     */
    public void addInterceptor(String name, int direction, int position) {
        if (iRepo.getInterceptor(name) == null)
            throw new IllegalArgumentException(
                "interceptor unknown: '" + name + "'");
        String iChainName = getInterceptorsID(true);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        // The chain takes position before direction, the reverse of this method's parameter order.
        synchronized (iChain) {
            iChain.add(name, position, direction);
        }
    }
    
    /**
     * Removes an interceptor (specified by name) from this service.
     * 
     * @param name
     *            the interceptor's name
     */
    public void removeInterceptor(String name) {
        // A null name returns at once, so name.equals in the loop cannot throw.
        if (name == null)
            return;
        String iChainName = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        if (iChain == null)
            return;
        // iterate over the entries and find the position of
        // the first entry with that name.
        synchronized (iChain) {
        int len = iChain.size();
        // Only the first entry with the name is removed and later duplicates stay. Breaking right
        // after the removal keeps the loop from reading indices that shifted.
        for (int i = 0; i < len; i++) {
            if (name.equals(iChain.getName(i))) {
                iChain.remove(i);
                break;
            }
        }
        }
    }
    
    /**
     * Returns an array containing the interceptors names attached to this
     * service. The order of the elements in the array is the order in which the
     * interceptors will be used.
     * 
     * @return an array containing the interceptors names
     */
    public ProcessingConfiguration.InterceptorEntry[] getInterceptors() {
        String iChainName = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        if (iChain == null)
            return EMPTY_IE_ARRAY;
        // The snapshot is built under the chain lock so size, names and directions all come from
        // one state of the chain. Each entry is a new object, so changing an entry's fields does
        // not change the chain.
        synchronized(iChain) {
            int len = iChain.size();
            ProcessingConfiguration.InterceptorEntry[] retval =
                new ProcessingConfiguration.InterceptorEntry[len];
            for (int i = 0; i < len; i++) {
                retval[i] = new ProcessingConfiguration.InterceptorEntry();
                retval[i].name = iChain.getName(i);
                retval[i].direction=iChain.getDirection(i);
            }
            return retval;
        }
    }

    /**
     * extract HeaderProcessorEntry from the given <code>hpChain</code>.
     */
    private ProcessingConfiguration.HeaderProcessorEntry[] getHeaderEntries(HeaderProcessorChain hpChain) {
	// Names and understood headers are read under the same lock, so index i refers to the same
	// processor in both.
	synchronized (hpChain) {
	    String[] names =
		HeaderProcessorRepositoryImpl.getHeaderProcessors(hpChain);
	    ProcessingConfiguration.HeaderProcessorEntry[] retval =
		new ProcessingConfiguration.HeaderProcessorEntry[names.length];
	    for (int i = 0; i < names.length; i++) {
		retval[i] = new ProcessingConfiguration.HeaderProcessorEntry();
		retval[i].name = names[i];
		retval[i].understoodHeaders = hpChain.getUnderstandHeaders(i);
	    }
	    return retval;
	}
    }

    // shared empty arrays returned when nothing is configured
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final ProcessingConfiguration.HeaderProcessorEntry[] EMPTY_HPE_ARRAY =
        new ProcessingConfiguration.HeaderProcessorEntry[0];
    private static final ProcessingConfiguration.InterceptorEntry[] EMPTY_IE_ARRAY =
        new ProcessingConfiguration.InterceptorEntry[0];
    
    // ********** PortTypeMapping related methods **********************

    public abstract void setTypeMapping(QName qname, String className);

    /**
     * Associates an XML namespace with the location of an XML Schema document.
     *
     * @param namespace  the namespace
     * @param location  the location of the schema
     */
    public abstract void setSchemaLocation(String namespace, String location);

    /**
     * allows switching PortType to TypeMapping passing. if false, portType to
     * typeMapping will not be passed.
     */
    public abstract void setPortTypeMappingPassingEnabled(boolean b);

    /**
     * @return true if PortType to TypeMapping passing is enabled
     */
    public abstract boolean isPortTypeMappingPassingEnabled();

    // ********** Instance related methods **********************

    /**
     * method specific to RPC implementations.<br> If instance ids are
     * enabled, a &lt;wasp:InstanceID&gt; tag is added to the method
     * element. Used together with a mediator that provides support for
     * 'instance oriented' web services.
     */
    public abstract void setInstanceIDEnabled(boolean enabled);

    /**
     * method specific to RPC implementations.<br> If instance ids are
     * enabled, a &lt;wasp:InstanceID&gt; tag is added to the method element.
     * Used together with a mediator that provides support for 'instance
     * oriented' web services.
     */
    public abstract boolean isInstanceIDEnabled();

    // ********** Polymorphic deserialization related methods ***

    /**
     * allows switching polymorphic deserialization on/off
     */
    public abstract void setPolymorphismEnabled(boolean b);

    /**
     * @return true if polymorphic deserialization is supported In addition,
     *         normally the attribute "xsi:type" would be searched on the first
     *         child of the current element and if it is found a polymorphic
     *         deserialization is done. If the 'polymorphismEnabled' is false,
     *         the 'xsi:type' is only searched on the current element and if it
     *         is found a polymorphic deserialization is done.
     */
    public abstract boolean isPolymorphismEnabled();

    // ***** Multiref deserialization related methods ***

    /**
     * allows switching multiref support on/off
     */
    public abstract void setMultirefsEnabled(boolean b);

    /**
     * @return true if multiref support is implemented
     */
    public abstract boolean isMultirefsEnabled();
    
    // ***** socket-acceptor sharing 
    public abstract String getDefaultProtocol();
    public abstract void setDefaultProtocol(String protName);
    
    // ***** Mediator related methods ***********************

    public abstract void addMediator(ServiceMediator mediator);

    public abstract void removeMediator(ServiceMediator mediator);

    public abstract ServiceMediator[] getMediators();
}
