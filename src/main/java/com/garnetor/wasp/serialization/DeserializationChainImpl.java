/*
 * add fills the array in order, and hasMoreDeserializers and getNextDeserializerAs then read it
 * once, front to back, through deserializerPos. Exclusion is tested only when the cursor reaches
 * an entry. So removeDeserializer affects entries still ahead and changes nothing for ones already
 * returned.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.wasp.serialization.xml.XMLEncDeserializerWrapper;

import java.util.NoSuchElementException;

import javax.xml.rpc.encoding.Deserializer;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.NoConversionException;
import org.garnetor.webservice.CallContext;
import org.garnetor.xmlrpc.encoding.EncodingRepository;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

/**
 * The deserializers of one class, as SerializationChainImpl holds the serializers: a cursor that
 * skips removed deserializers (matched by identity) and hands encoded deserializers to the literal
 * mechanism wrapped in an XMLEncDeserializerWrapper.
 */
public class DeserializationChainImpl implements DeserializationChain {
    /**
     * Null until the first removal; it grows by one slot per call, and duplicate entries do no
     * harm.
     */
    Deserializer[] excludedDeserializers;
    /**
     * Starts with room for five and grows by five; only the first deserializersUsed slots are
     * live.
     */
    Deserializer[] deserializers = new Deserializer[5];
    /**
     * deserializerPos only moves forward, so a chain can be read only once.
     */
    int deserializersUsed, deserializerPos;

    public void removeDeserializer(Deserializer deserializer) {
        if (excludedDeserializers == null) {
            excludedDeserializers = new Deserializer[] { deserializer };
        } else {
            Deserializer[] grown = new Deserializer[excludedDeserializers.length + 1];
            System.arraycopy(excludedDeserializers, 0, grown, 0, excludedDeserializers.length);
            grown[excludedDeserializers.length] = deserializer;
            excludedDeserializers = grown;
        }
    }

    public boolean hasMoreDeserializers() {
        // The skipping is a side effect: excluded entries are passed over even if the caller never
        // asks for the next one.
        while (deserializerPos < deserializersUsed && isExcluded(deserializers[deserializerPos])) {
            deserializerPos++;
        }
        return deserializerPos < deserializersUsed;
    }

    private boolean isExcluded(Deserializer deserializer) {
        for (int i = 0; excludedDeserializers != null && i < excludedDeserializers.length; i++) {
            if (excludedDeserializers[i] == deserializer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mechanism types are compared by reference, as in SerializationChainImpl.
     */
    public Deserializer getNextDeserializerAs(String mechanismType) throws NoSuchElementException, NoConversionException {
        if (!hasMoreDeserializers())
            throw new NoSuchElementException("No more deserializers found in the deserialization chain");
        // The cursor advances before any conversion is tried, so an entry that can't be converted
        // is still consumed when NoConversionException is thrown.
        Deserializer des = deserializers[deserializerPos++];
        String desMechanismType = des.getMechanismType();
        if (desMechanismType == mechanismType)
            return des;
        if (mechanismType == "ixretia:xmlser/1.0" && desMechanismType == org.garnetor.wasp.serialization.Deserializer.MECHANISM_TYPE) {
            try {
                EncodingRepository repo = (EncodingRepository) Context.getInstance(EncodingRepository.class.getName());
                CallContext callContext = CallContext.getInstance();
                // Without a call context, the wrapper gets the SOAP encoding URI and a null
                // encoding ID. With a call context, both come from its wasp.encodingID and
                // wasp.encodingURI entries.
                String encodingID = null, encodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
                if (callContext != null) {
                    encodingID = (String) callContext.get("wasp.encodingID");
                    encodingURI = (String) callContext.get("wasp.encodingURI");
                }
                // A new wrapper is built on each call, with a tokenizer for that encoding from the
                // repository. An unknown encoding surfaces as NoConversionException.
                return new XMLEncDeserializerWrapper(repo, repo.getEncodingTokenizer(encodingID, encodingURI),
                    (org.garnetor.wasp.serialization.Deserializer) des, encodingID, encodingURI);
            } catch (NoSuchEncodingException e) {
                throw new NoConversionException(e);
            }
        }
        throw new NoConversionException("No conversion specified from " + des.getClass() + "[" + desMechanismType + "] to " + mechanismType);
    }

    public void add(Deserializer deserializer) {
        if (deserializersUsed == deserializers.length) {
            // Example: adding a sixth deserializer to a full array of five copies them into a new
            // array of ten.
            Deserializer[] grown = new Deserializer[deserializersUsed + 5];
            System.arraycopy(deserializers, 0, grown, 0, deserializersUsed);
            deserializers = grown;
        }
        deserializers[deserializersUsed++] = deserializer;
    }
}
