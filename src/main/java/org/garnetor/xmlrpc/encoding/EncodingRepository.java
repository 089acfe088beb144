/*
 * Hands out encoding tokenizers and token writers chosen by a default encoding style and a
 * protocol, and takes them back through matching release calls. Encodings are registered from
 * configuration and removed by style.
 */
package org.garnetor.xmlrpc.encoding;

import org.garnetor.config.Configurable;

public interface EncodingRepository {

    public EncodingTokenizer getEncodingTokenizer(String defaultEncodingStyle, String protocol) throws NoSuchEncodingException;

    /**
     * Release takes the same style and protocol used to obtain the tokenizer, so callers must keep
     * both keys until release.
     */
    public void releaseEncodingTokenizer(String defaultEncodingStyle, String protocol, EncodingTokenizer encodingTokenizer) throws NoSuchEncodingException;

    public EncodingTokenWriter getEncodingTokenWriter(String defaultEncodingStyle, String protocol) throws NoSuchEncodingException;

    public void releaseEncodingTokenWriter(String defaultEncodingStyle, String protocol, EncodingTokenWriter encodingTokenWriter) throws NoSuchEncodingException;

    /**
     * Encodings are added from a configuration object but removed by style string alone.
     */
    public void addEncoding(Configurable encodingHandlerConfiguration);

    public void removeEncoding(String encodingStyle);
}
