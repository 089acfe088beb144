package com.garnetor.wasp.serialization.xml;

import com.garnetor.xml.CachingTokenizer;
import com.garnetor.xml.CachingTokenizerPool;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingRepository;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

/**
 * Helper class used for encapsulating deserializer with encoding. It wraps
 * the input tokenizer into a CachingTokenizer and
 * sets it on the input. Once the content is deserialized
 * the encoding tokenizer is released back to the encoding repository.
 */
public class XMLEncDeserializerWrapper implements XMLDeserializer {

    /**
     * Set to null after the first deserialize, once it is back in the repository. A wrapper serves
     * a single call.
     */
    EncodingTokenizer encTokenizer;
    Deserializer deserializer;
    EncodingRepository repo;
    String encodingID;
    String encodingURI;

    /**
     * Constructs new encoding wrapper with provided encoding tokenizer
     * and delegate deserializer.
     * @param repo repository the encoding tokenizer is released to
     * @param encTokenizer encoding tokenizer, released after one deserialization
     * @param deserializer delegate
     * @param encodingID unique tokenizer encoding id
     * @param encodingURI unique tokenizer encoding uri
     */
    public XMLEncDeserializerWrapper(EncodingRepository repo, EncodingTokenizer encTokenizer, Deserializer deserializer, String encodingID, String encodingURI) {
        this.encTokenizer = encTokenizer;
        this.deserializer = deserializer;
        this.repo = repo;
        this.encodingID = encodingID;
        this.encodingURI = encodingURI;
    }

    /**
     * First set a CachingTokenizer over the data tokenizer as input of the encoding tokenizer.
     * Then call <code>deserializer.deserialize()</code> with this encoding tokenizer.
     * Return the deserialized value.
     */
    public Object deserialize(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext context,
            DeserializationChain chain) throws MessageProcessingException {
        // A pooled caching tokenizer over the data. It goes back to the pool only after the
        // delegate has finished reading.
        CachingTokenizer cache = CachingTokenizerPool.getTokenizer();
        Object ret;
        try {
            cache.init(dataTokenizer);
            encTokenizer.setInput(cache, null);
            // Positions the encoding tokenizer on its first token before the delegate starts reading.
            encTokenizer.nextToken();
            // The delegate reads through the encoding tokenizer, not dataTokenizer. currentToken is
            // not passed on.
            ret = deserializer.deserialize(encTokenizer, targetClass, context, chain);
        } finally {
            try {
                // Released under the same id and URI it belongs to. An unknown encoding is reported as
                // MessageCreatingException.
                repo.releaseEncodingTokenizer(encodingID, encodingURI, encTokenizer);
                encTokenizer = null;
            } catch (NoSuchEncodingException e) {
                throw new MessageCreatingException(e);
            } finally {
                // Released last, after the encoding tokenizer no longer reads from it.
                CachingTokenizerPool.releaseTokenizer(cache);
            }
        }
        return ret;
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }

}
