package org.garnetor.wasp.config;

/**
 * An encoding entry and its instances, each with the classes of its tokenizer and writer.
 */
public interface EncodingConfig {

    String getName();

    EncodingInstanceConfig[] getEncodingInstances();

    /**
     * One instance of an encoding; the name is the encoding URI.
     */
    public interface EncodingInstanceConfig {

        String getName();

        ClassHolderConfig getTokenizer();

        ClassHolderConfig getWriter();

        String getClassSpace();

        String getPoolClassName();

        /**
         * The pool size, or null for the default.
         */
        Integer getPoolSize();

        String getDefaultSerializationID();
    }
}
