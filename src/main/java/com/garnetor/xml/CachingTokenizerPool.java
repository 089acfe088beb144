package com.garnetor.xml;

/**
 * Hands out caching tokenizers; a released one drops its cache.
 */
public class CachingTokenizerPool {
    public static CachingTokenizer getTokenizer() {
        return new CachingTokenizer();
    }

    public static void releaseTokenizer(CachingTokenizer tokenizer) {
        tokenizer.releaseCache();
    }
}
