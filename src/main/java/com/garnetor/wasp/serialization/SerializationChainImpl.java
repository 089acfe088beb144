/*
 * Holds an ordered list of serializers with a cursor, and each getNextSerializer call returns the
 * serializer at the cursor and advances it. Serializers passed to removeSerializer are skipped by
 * identity. hasMoreSerializers moves the cursor past excluded entries, so every getter calls it
 * before reading serializers[serializerPos]. getNextXMLSerializer wraps a native serializer so it
 * can act as an XML serializer. clear resets the count, the cursor and the exclusions.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.wasp.serialization.xml.XMLEncSerializerWrapper;

import java.util.NoSuchElementException;

import javax.xml.rpc.encoding.Serializer;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.NoConversionException;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.webservice.CallContext;
import org.garnetor.xmlrpc.encoding.EncodingRepository;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

public class SerializationChainImpl implements SerializationChain {

    /**
     * Stays null until the first removeSerializer call, then grows by exactly one slot per call;
     * duplicates are kept.
     */
    Serializer[] excludedSerializers;

    public void removeSerializer(Serializer serializer) {
        if (excludedSerializers == null) {
            excludedSerializers = new Serializer[] { serializer };
        } else {
            Serializer[] grown = new Serializer[excludedSerializers.length + 1];
            System.arraycopy(excludedSerializers, 0, grown, 0, excludedSerializers.length);
            grown[excludedSerializers.length] = serializer;
            excludedSerializers = grown;
        }
    }

    /**
     * Starts with room for five entries; serializersUsed counts the filled slots and serializerPos
     * is the next one to hand out.
     */
    Serializer[] serializers = new Serializer[5];
    int serializersUsed, serializerPos;

    public boolean hasMoreSerializers() {
        if (serializerPos == serializersUsed)
            return false;

        if (serializerPos >= serializersUsed)
            return false;
        else if (excludedSerializers != null) {
            // Each time an excluded serializer is skipped, i is reset to -1 so the new position is
            // checked against every exclusion again. With exclusions {B} and the chain A,B,B,C at
            // position 1, both Bs are skipped and the cursor stops at C.
            for (int i = 0; i < excludedSerializers.length; i++) {
                if (excludedSerializers[i] == serializers[serializerPos]) {
                    serializerPos++;
                    if (serializerPos >= serializersUsed)
                        break;
                    i = -1;
                }
            }
            // Skipping excluded serializers may have consumed the rest of the chain
            return serializerPos < serializersUsed;
        } else
            return true;
    }

    public String getNextSerializersType() throws NoSuchElementException {
        if (!hasMoreSerializers())
            throw new NoSuchElementException();
        else
            return serializers[serializerPos].getMechanismType();
    }

    public javax.xml.rpc.encoding.Serializer getNextSerializerAs(String mechanismType) throws NoSuchElementException, NoConversionException {
        // This will have to be specialized when we support serializers
        // other than the ones we already know
        if (mechanismType == org.garnetor.wasp.serialization.Serializer.MECHANISM_TYPE)
            return getNextSerializer();
        else if (mechanismType == "ixretia:xmlser/1.0")
            return getNextXMLSerializer();
        else
            throw new NoConversionException("No conversion of " + getNextSerializersType() + " to " + mechanismType);
    }
    
    public org.garnetor.wasp.serialization.Serializer getNextSerializer() throws NoSuchElementException, NoConversionException {
        if (!hasMoreSerializers())
            throw new NoSuchElementException();

        // The cursor advances before the type check, so a serializer that triggers
        // NoConversionException is still consumed.
        Serializer ser = serializers[serializerPos++];
        if (ser.getMechanismType() == org.garnetor.wasp.serialization.Serializer.MECHANISM_TYPE)
            return (org.garnetor.wasp.serialization.Serializer) ser;
        else
            throw new NoConversionException("No conversion specified from " + ser.getClass() + "[" + ser.getMechanismType() + "] to " + org.garnetor.wasp.serialization.Serializer.MECHANISM_TYPE);
    }
    
    public XMLSerializer getNextXMLSerializer() throws NoSuchElementException, NoConversionException {
        try{
            if (!hasMoreSerializers())
                throw new NoSuchElementException("No more serializers found in the serialization chain");

            Serializer ser = serializers[serializerPos++];
            String serMechanismType = ser.getMechanismType();
            if (serMechanismType == "ixretia:xmlser/1.0") {
                return (XMLSerializer) ser;
            } else if (serMechanismType == org.garnetor.wasp.serialization.Serializer.MECHANISM_TYPE) {
                // Convert this to the XML one
                EncodingRepository repo = (EncodingRepository) Context.getInstance(EncodingRepository.class.getName());
                CallContext callContext = CallContext.getInstance();
                String encodingID, encodingURI;
                if (callContext != null) {
                    encodingID = (String)callContext.get("wasp.encodingID");
                    encodingURI = (String)callContext.get("wasp.encodingURI");
                } else { 
                    encodingID = null;
                    encodingURI = "http://schemas.xmlsoap.org/soap/encoding/";
                }
                EncodingTokenWriter writer = repo.getEncodingTokenWriter(encodingID, encodingURI);
                return  new XMLEncSerializerWrapper(repo, writer, (org.garnetor.wasp.serialization.Serializer)ser, encodingID, encodingURI);
            } else
                throw new NoConversionException("No conversion specified from " + ser.getClass() + "[" + ser.getMechanismType() + "] to " + "ixretia:xmlser/1.0");
        } catch (NoSuchEncodingException e) {
            // A failed encoding lookup is reported as a conversion failure.
            throw new NoConversionException(e);
        }
    }
    
    public void add(Serializer serializer) {
        // The array grows by five slots when full; the sixth add copies five entries into a
        // ten-slot array.
        if (serializersUsed == serializers.length) {
            Serializer[] newSerializers = new Serializer[serializersUsed + 5];
            System.arraycopy(serializers, 0, newSerializers, 0, serializersUsed);
            serializers = newSerializers;
        }
        serializers[serializersUsed++] = serializer;
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("SerializationChain[");
        // Only serializers from the cursor onward are listed, including any that are excluded.
        for (int i = serializerPos; i<serializersUsed; i++) {
            ret.append(serializers[i].getClass().getName()+" ");
        }
        ret.append("]");
        return ret.toString();
    }

    public void clear() {
        // Array slots are not nulled; later add calls overwrite them from index 0.
        excludedSerializers = null;
        serializersUsed = 0;
        serializerPos = 0;
    }

}
