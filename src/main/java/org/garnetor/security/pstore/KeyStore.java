/*
 * Contract for the server's alias-keyed keys and certificates; changing methods report failures as
 * KeyStoreException, and password failures as BadPasswordException.
 */
package org.garnetor.security.pstore;

import java.security.Key;
import java.security.cert.Certificate;

/**
 * The server's keys and certificates by alias.
 */
public interface KeyStore {

    boolean containsAlias(String alias);

    /**
     * The alias of the certificate, null if it is not there.
     */
    String getAlias(Certificate cert);

    String[] getAliases();

    AliasEntry[] getAliasEntries();

    boolean isKeyEntry(String alias);

    void deleteEntry(String alias) throws KeyStoreException;

    Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException;

    void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException;

    void setKeyEntry(String alias, String password, Key key, Certificate[] chain) throws BadPasswordException, KeyStoreException;

    /**
     * The key comes already encrypted, in the parts that KeyEntry holds, so no password is passed.
     */
    void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain)
            throws KeyStoreException, BadPasswordException;

    Certificate[] getCertificateChain(String alias) throws KeyStoreException;

    KeyEntry getKeyEntry(String alias) throws KeyStoreException;
}
