package org.garnetor.security.pstore;

import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * A protected key as setKeyEntry takes it: the encrypted key, its algorithm, format and salt,
 * and its certificate chain.
 */
public class KeyEntry implements Serializable {

    public byte[] encKey;

    public byte[] keyAlg;

    public byte[] keyFormat;

    public byte[] salt;

    public Certificate[] chain;
}
