/*
 * Routes edits and queries of a processing configuration to three shared repositories that it
 * looks up through Context. Serializers, deserializers and their fault variants go to the
 * serialization repository, header processors for four chains go to the header processor
 * repository, and interceptors go to the interceptor repository. Subclasses supply the IDs that
 * key each area. Add methods ask for an ID with true, while remove and get methods ask with false
 * and treat a null ID as empty: they do nothing or return a shared empty array. Header processor
 * and interceptor chains are locked on the chain object while they are changed or read, and the
 * schema-location and type-mapping setters refuse to run once isInitConfigUsed reports true.
 */
package com.garnetor.wasp;

import com.garnetor.wasp.interceptor.InterceptorRepositoryImpl;
import com.garnetor.wasp.serialization.SerializationRepository;
import com.garnetor.xmlrpc.header.HeaderProcessorRepositoryImpl;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.config.ProcessingConfiguration;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.xmlrpc.header.HeaderProcessorChain;

public abstract class ProcessingConfigurationImpl
    implements ProcessingConfiguration
{
    /**
     * Set once by the constructor and used by every method below; the header and interceptor
     * repositories must be these concrete classes, because their class-specific methods are called
     * here.
     */
    protected HeaderProcessorRepositoryImpl hpRepo;
    protected SerializationRepository       sRepo;
    protected InterceptorRepositoryImpl     iRepo;

    /**
     * Zero-length arrays have no elements that could be changed, so one instance of each is
     * returned to every caller that has no configuration instead of allocating a new array.
     */
    private final static String[]                     EMPTY_STRING_ARRAY = new String[0];
    private final static HeaderProcessorEntry[]       EMPTY_HPE_ARRAY = new HeaderProcessorEntry[0];
    private final static InterceptorEntry[]           EMPTY_IE_ARRAY = new InterceptorEntry[0];

    /**
     * Each key names a service registered with Context; a repository of another class fails the
     * cast, and the ClassCastException becomes a RuntimeException that keeps the original message,
     * so construction fails instead of leaving a field unset.
     */
    public ProcessingConfigurationImpl() {
        try {
            this.hpRepo = (HeaderProcessorRepositoryImpl) Context.getInstance("org.garnetor.xmlrpc.header.HeaderProcessorRepository");
            this.sRepo = (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
            this.iRepo = (InterceptorRepositoryImpl) Context.getInstance("org.garnetor.wasp.InterceptorRepository");
        } catch (ClassCastException e) {
            throw new RuntimeException("Unsupported repository implementation! (" + e.getMessage() + ")");
        }
    }

    /**
     * Subclass hooks: with true they return the ID that keys this configuration's entries in a
     * repository; with false a null result means no entries exist, and every remove and get method
     * below checks for that.
     */
    public abstract String getSerializationID(boolean createIfNecessary);
    public abstract String getFaultID(boolean createIfNecessary);
    public abstract String getHeadersID(boolean createIfNecessary);
    public abstract String getInterceptorsID(boolean createIfNecessary);

    /**
     * Once this returns true, setSchemaLocation and setTypeMapping throw IllegalStateException.
     */
    public abstract boolean isInitConfigUsed();


    // implementation of ProcessingConfiguration


    public void addSerializer(String name) {
        // Adding asks for the ID with true, so the first add can set up this configuration's
        // serialization area; the same ID also keys schema locations and type mappings further
        // down.
        String serID = getSerializationID(true);
        sRepo.addSerializer(serID, name);
    }

    public void addSerializer(String name, int position) {
        String serID = getSerializationID(true);
        sRepo.addSerializer(serID, name, position);
    }

    public void removeSerializer(String name) {
        // A null ID means nothing was ever added, so removal has nothing to act on and returns
        // without touching the repository.
        String serID = getSerializationID(false);
        if (serID == null) return;
        sRepo.removeSerializer(serID, name);
    }

    public String[] getSerializers() {
        String serID = getSerializationID(false);
        // For example, a configuration that never called addSerializer gets the shared empty array
        // here, not null.
        if (serID == null) return EMPTY_STRING_ARRAY;
        return sRepo.getSerializers(serID);
    }


    public void addDeserializer(String name) {
        String serID = getSerializationID(true);
        sRepo.addDeserializer(serID, name);
    }

    public void addDeserializer(String name, int position) {
        String serID = getSerializationID(true);
        sRepo.addDeserializer(serID, name, position);
    }

    public void removeDeserializer(String name) {
        String serID = getSerializationID(false);
        if (serID == null) return;
        sRepo.removeDeserializer(serID, name);
    }

    public String[] getDeserializers() {
        String serID = getSerializationID(false);
        if (serID == null) return EMPTY_STRING_ARRAY;
        return sRepo.getDeserializers(serID);
    }


    public void addFaultSerializer(String name) {
        // Fault serializers and deserializers are keyed by getFaultID rather than
        // getSerializationID, so the two lists can be configured separately.
        String fserID = getFaultID(true);
        sRepo.addFaultSerializer(fserID, name);
    }

    public void addFaultSerializer(String name, int position) {
        String fserID = getFaultID(true);
        sRepo.addFaultSerializer(fserID, name, position);
    }

    public void removeFaultSerializer(String name) {
        String fserID = getFaultID(false);
        if (fserID == null) return;
        sRepo.removeFaultSerializer(fserID, name);
    }

    public String[] getFaultSerializers() {
        String fserID = getFaultID(false);
        if (fserID == null) return EMPTY_STRING_ARRAY;
        return sRepo.getFaultSerializers(fserID);
    }


    public void addFaultDeserializer(String name) {
        String fserID = getFaultID(true);
        sRepo.addFaultDeserializer(fserID, name);
    }

    public void addFaultDeserializer(String name, int position) {
        String fserID = getFaultID(true);
        sRepo.addFaultDeserializer(fserID, name, position);
    }

    public void removeFaultDeserializer(String name) {
        String fserID = getFaultID(false);
        if (fserID == null) return;
        sRepo.removeFaultDeserializer(fserID, name);
    }

    public String[] getFaultDeserializers() {
        String fserID = getFaultID(false);
        if (fserID == null) return EMPTY_STRING_ARRAY;
        return sRepo.getFaultDeserializers(fserID);
    }


    public void addInHeaderProcessor(String name, QName[] understoodHeaders) {
        // All four header chains (incoming, outgoing, input fault, output fault) are found through
        // one headers ID; the chain returned here serves as the lock, so additions, removals and
        // reads on the same chain do not interleave.
        String headersName = getHeadersID(true);

        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        synchronized(hpChain)
        {
            hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    /**
     * Same as the add above, except that position is passed on to the repository to place the
     * processor within the chain.
     */
    public void addInHeaderProcessor(String name, QName[] understoodHeaders, int position) {
            String headersName = getHeadersID(true);

        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        synchronized(hpChain)
        {
                hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    public void removeInHeaderProcessor(String name) {
        String headersName = getHeadersID(false);

        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        // Removal proceeds only when both the ID and the chain exist; otherwise nothing was
        // configured and the call does nothing.
        if (headersName != null && hpChain != null) {
            synchronized(hpChain)
            {
                    HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
            }
        }
    }

    public HeaderProcessorEntry[] getInHeaderProcessors() {
        String headersName = getHeadersID(false);

        HeaderProcessorChain hpChain = hpRepo.getIncomingHeaderProcessors(headersName);
        // An unset ID or a missing chain yields the shared empty array; otherwise getHeaderEntries
        // copies the chain under its lock.
        if (headersName == null || hpChain == null) return EMPTY_HPE_ARRAY;

        return getHeaderEntries(hpChain);
    }

    public void addOutHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);

        // The outgoing chain for the same headers ID is a separate object and a separate lock, so
        // edits in one direction do not wait on the other.
        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        synchronized(hpChain)
        {
                hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    public void addOutHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);

        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        synchronized(hpChain)
        {
                hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    public void removeOutHeaderProcessor(String name) {
        String headersName = getHeadersID(false);

        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
            synchronized(hpChain)
            {
                    HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
            }
        }
    }

    public HeaderProcessorEntry[] getOutHeaderProcessors() {
        String headersName = getHeadersID(false);

        HeaderProcessorChain hpChain = hpRepo.getOutgoingHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return EMPTY_HPE_ARRAY;

        return getHeaderEntries(hpChain);
    }

    public void addInFaultHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);

        // The input fault chain follows the same pattern: ID requested with true, then the chain
        // is locked while the processor is added.
        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        synchronized(hpChain)
        {
                hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    public void addInFaultHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);

        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        synchronized(hpChain)
        {
                hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }


    public void removeInFaultHeaderProcessor(String name) {
        String headersName = getHeadersID(false);

        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
            synchronized(hpChain)
            {
                    HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
            }
        }
    }


    public HeaderProcessorEntry[] getInFaultHeaderProcessors() {
        String headersName = getHeadersID(false);

        HeaderProcessorChain hpChain = hpRepo.getInputFaultHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return EMPTY_HPE_ARRAY;

        return getHeaderEntries(hpChain);
    }


    public void addOutFaultHeaderProcessor(String name, QName[] understoodHeaders) {
        String headersName = getHeadersID(true);

        // The output fault chain, again locked on itself for the duration of the add.
        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        synchronized(hpChain)
        {
                hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders);
        }
    }

    public void addOutFaultHeaderProcessor(String name, QName[] understoodHeaders, int position) {
        String headersName = getHeadersID(true);

        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        synchronized(hpChain)
        {
                hpRepo.addHeaderProcessor(hpChain, name, understoodHeaders, position);
        }
    }

    public void removeOutFaultHeaderProcessor(String name) {
        String headersName = getHeadersID(false);

            HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        if (headersName != null && hpChain != null) {
                synchronized(hpChain)
            {
                        HeaderProcessorRepositoryImpl.removeHeaderProcessor(hpChain, name);
            }
        }
    }


    public HeaderProcessorEntry[] getOutFaultHeaderProcessors() {
        String headersName = getHeadersID(false);

        HeaderProcessorChain hpChain = hpRepo.getOutputFaultHeaderProcessors(headersName);
        if (headersName == null || hpChain == null) return EMPTY_HPE_ARRAY;

        return getHeaderEntries(hpChain);
    }


    /**
     * The name must already be known to the interceptor repository; an unknown name throws
     * IllegalArgumentException before getInterceptorsID(true) is called.
     */
    public void addInterceptor(String name, int direction) {
        if (this.iRepo.getInterceptor(name) == null) {
            throw new IllegalArgumentException("interceptor unknown: '" + name + "'");
        }

        String iChainName = getInterceptorsID(true);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        iChain.add(name, direction);
    }

    public void addInterceptor(String name, int direction, int position) {
        if (this.iRepo.getInterceptor(name) == null) {
            throw new IllegalArgumentException("interceptor unknown: '" + name + "'");
        }

        String iChainName = getInterceptorsID(true);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        iChain.add(name, position, direction);
    }

    public void removeInterceptor(String name) {
        // A null name returns here, so name.equals in the loop below never receives null.
        if (name == null) return;
        String iChainName = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        if (iChain == null) return;
        synchronized(iChain)
        {
            int len = iChain.size();
            // Only the first entry with this name is removed; later duplicates stay. The search
            // and removal run under the chain lock.
            for (int i = 0; i < len; i++) {
                if (name.equals(iChain.getName(i))) {
                    iChain.remove(i);
                    break;
                }
            }
        }
    }

    public InterceptorEntry[] getInterceptors() {
        String iChainName = getInterceptorsID(false);
        InterceptorChain iChain = iRepo.getChain(iChainName);
        // No chain for this configuration yields the shared empty array.
        if (iChain == null) return EMPTY_IE_ARRAY;
        synchronized(iChain)
        {
            // Size and entries are read under the same chain lock that removeInterceptor takes, so
            // the copy reflects a single state of the chain; each element is a new
            // InterceptorEntry holding the name and direction, so changing it does not alter the
            // chain.
            int len = iChain.size();
            InterceptorEntry[] retval = new InterceptorEntry[len];
            for (int i = 0; i < len; i++) {
                retval[i] = new InterceptorEntry();
                retval[i].name = iChain.getName(i);
                retval[i].direction = iChain.getDirection(i);
            }
            return retval;
        }
    }


    // utilities


    private HeaderProcessorEntry[] getHeaderEntries(HeaderProcessorChain hpChain) {
        // Names and understood headers are read under one lock, so index i of the name array and
        // getUnderstandHeaders(i) describe the same processor; for example, a chain with two
        // processors yields two entries in chain order.
        synchronized(hpChain)
        {
                String[] names = HeaderProcessorRepositoryImpl.getHeaderProcessors(hpChain);
                HeaderProcessorEntry[] retval = new HeaderProcessorEntry[names.length];
                for (int i = 0; i < names.length; i++) {
                    retval[i] = new HeaderProcessorEntry();
                    retval[i].name = names[i];
                    retval[i].understoodHeaders = hpChain.getUnderstandHeaders(i);
                }
                return retval;
        }
    }

	public void setSchemaLocation(String nsURI, String schemaLocationURL) {
        // Schema locations can only be set before the configuration is in use; afterwards
        // IllegalStateException is thrown and the repository is not touched.
        if (isInitConfigUsed()) {
            throw new IllegalStateException(
            "cannot set schema location, this configuration has "
                  + "already been used and will be used no more");
        }
		this.sRepo.setSchemaLocation(getSerializationID(true), nsURI, schemaLocationURL);
	}

	public void setTypeMapping(QName schemaTypeName, String className) {
        if (isInitConfigUsed()) {
            throw new IllegalStateException(
            "cannot set type mapping, this configuration has "
             + "already been used and will be used no more");
        }
		// The mapping is stored under this configuration's serialization ID with the literal key
		// "java", so it shares the ID with the serializer lists above.
		this.sRepo.setTypeMapping(getSerializationID(true), "java", schemaTypeName, className);
	}

    /**
     * These feature switches and the default protocol are left entirely to subclasses; nothing in
     * this class reads them.
     */
    public abstract void setPortTypeMappingPassingEnabled(boolean port_type_mapping_passing_enabled);
    public abstract boolean isPortTypeMappingPassingEnabled();

    public abstract void setInstanceIDEnabled(boolean instance_id_enabled);
    public abstract boolean isInstanceIDEnabled();

    public abstract void setPolymorphismEnabled(boolean polymorphism_enabled);
    public abstract boolean isPolymorphismEnabled();

    public abstract void setMultirefsEnabled(boolean multirefs_enabled);
    public abstract boolean isMultirefsEnabled();

    public abstract String getDefaultProtocol();
    public abstract void setDefaultProtocol(String defaultProtocol);
}
