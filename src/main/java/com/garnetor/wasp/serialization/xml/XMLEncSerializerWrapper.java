package com.garnetor.wasp.serialization.xml;

import java.io.IOException;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingRepository;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

/**
 * Helper class used to encapsulate delegate serializer with encoding.
 * It sets the encoding token writer between the data writer and
 * delegate serializer.
 */
public class XMLEncSerializerWrapper implements XMLSerializer {

    /**
     * Set to null once released to the repository. A wrapper serves a single serialize or
     * grabReferences call.
     */
    EncodingTokenWriter encWriter;
    Serializer serializer;
    EncodingRepository repo;
    String encodingID;
    String encodingURI;

    /**
     * Constructs the wrapper with delegate serializer to be called
     * after writer is set.
     * @param repo repository the encoding writer is released to
     * @param encWriter the writer instance to be set
     * @param serializer delegate serializer
     * @param encodingID unique encoding id used to release it
     * @param encodingURI unique encoding uri used to release it
     */
    public XMLEncSerializerWrapper(EncodingRepository repo, EncodingTokenWriter encWriter, Serializer serializer, String encodingID,
            String encodingURI) {
        this.encWriter = encWriter;
        this.serializer = serializer;
        this.repo = repo;
        this.encodingID = encodingID;
        this.encodingURI = encodingURI;
    }

    /**
     * First <code>setTokenWriter()</code> on encoding tokenWriter with
     * provided dataWriter, then call <code>serializer.serialize()</code>
     * with encoding tokenWriter as parameter.
     */
    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next)
            throws MessageCreatingException {
        try {
            // The encoding writer forwards its output to dataWriter, so it must be attached before
            // the delegate writes.
            encWriter.setTokenWriter(dataWriter);
            serializer.serialize(encWriter, data, null, context, next);
            // Flushed before release so that buffered output reaches dataWriter before the writer
            // goes back to the repository.
            encWriter.flush();
            repo.releaseEncodingTokenWriter(encodingID, encodingURI, encWriter);
            encWriter = null;
        } catch (IOException e) {
            throw new MessageCreatingException(e);
        } catch (NoSuchEncodingException e) {
            throw new MessageCreatingException(e);
        } finally {
            if (encWriter != null) {
                try {
                    repo.releaseEncodingTokenWriter(encodingID, encodingURI, encWriter);
                } catch (NoSuchEncodingException e) {
                    // the exception already propagating is kept
                }
                encWriter = null;
            }
        }
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain next)
            throws MessageCreatingException {
        // Collecting references writes nothing, so the writer is released without being attached
        // to a data writer or flushed.
        try {
            serializer.grabReferences(data, context, next);
        } finally {
            try {
                repo.releaseEncodingTokenWriter(encodingID, encodingURI, encWriter);
            } catch (NoSuchEncodingException e) {
                throw new MessageCreatingException(e);
            }
            encWriter = null;
        }
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }

}
