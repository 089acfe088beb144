/*
 * Keeps keys and certificates in a JDK PKCS12 key store that the constructor loads from the file,
 * or starts empty, and then holds in memory. Reads query that copy, and each change rewrites the
 * whole file through save. Every method that touches the store is synchronized on this object. The
 * store password both opens the file and protects it when written back, while getKey and the
 * password form of setKeyEntry take a key's own password.
 */
package org.garnetor.security.pstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The key store kept in a PKCS#12 file through the JDK's java.security.KeyStore; every change is
 * written at once.
 */
public class FileKeyStore implements KeyStore {

    private final File file;

    private final char[] password;

    private final java.security.KeyStore store;

    /**
     * Opens the file with the store's password, or makes an empty store.
     */
    public FileKeyStore(File file, String password) throws BadPasswordException, IOException {
        this.file = file;
        this.password = password.toCharArray();
        try {
            // Only the PKCS12 type is used, so the file must be PKCS#12 whatever its name.
            store = java.security.KeyStore.getInstance("PKCS12");
            if (file.exists()) {
                InputStream in = new FileInputStream(file);
                try {
                    store.load(in, this.password);
                } finally {
                    in.close();
                }
            } else {
                // Loading with a null stream makes an empty store, which the JDK needs before any
                // other call; nothing is written until the first change.
                store.load(null, this.password);
            }
        } catch (IOException e) {
            // The JDK reports a wrong store password as an IOException caused by
            // UnrecoverableKeyException; only that case becomes BadPasswordException, and other
            // I/O failures pass through unchanged.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new BadPasswordException("The password does not open the key store " + file);
            }
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException("Can't read the key store " + file, e);
        }
    }

    private void save() throws KeyStoreException {
        try {
            // The absolute form gives a parent even for a bare name such as keystore.p12. The file
            // is overwritten whole, and if writing fails the change stays in memory while the
            // exception is thrown.
            file.getAbsoluteFile().getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                store.store(out, password);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new KeyStoreException("Can't write the key store " + file, e);
        }
    }

    public synchronized boolean containsAlias(String alias) {
        try {
            // The JDK throws here only for a store that was never loaded, which the constructor
            // rules out, so these false, null and empty results are fallbacks.
            return store.containsAlias(alias);
        } catch (java.security.KeyStoreException e) {
            return false;
        }
    }

    public synchronized String getAlias(Certificate cert) {
        try {
            return store.getCertificateAlias(cert);
        } catch (java.security.KeyStoreException e) {
            return null;
        }
    }

    public synchronized String[] getAliases() {
        try {
            List aliases = Collections.list(store.aliases());
            return (String[]) aliases.toArray(new String[aliases.size()]);
        } catch (java.security.KeyStoreException e) {
            return new String[0];
        }
    }

    /**
     * Calls isKeyEntry for each alias under the same lock, which Java locks allow again.
     */
    public synchronized AliasEntry[] getAliasEntries() {
        String[] aliases = getAliases();
        List entries = new ArrayList();
        for (int i = 0; i < aliases.length; i++) {
            entries.add(new AliasEntry(aliases[i], isKeyEntry(aliases[i])));
        }
        return (AliasEntry[]) entries.toArray(new AliasEntry[entries.size()]);
    }

    public synchronized boolean isKeyEntry(String alias) {
        try {
            return store.isKeyEntry(alias);
        } catch (java.security.KeyStoreException e) {
            return false;
        }
    }

    public synchronized void deleteEntry(String alias) throws KeyStoreException {
        try {
            store.deleteEntry(alias);
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException("Can't delete " + alias, e);
        }
        save();
    }

    public synchronized Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException {
        try {
            // A null result means the alias has no key; the wrong-password case is caught before
            // the general one.
            return store.getKey(alias, password.toCharArray());
        } catch (UnrecoverableKeyException e) {
            throw new BadPasswordException("The password does not open the key " + alias);
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException("Can't get the key " + alias, e);
        }
    }

    public synchronized void setCertificateEntry(String alias, Certificate[] chain) throws KeyStoreException {
        try {
            // Only the first certificate of the chain is stored, as a trusted certificate entry;
            // an empty chain throws ArrayIndexOutOfBoundsException before anything changes.
            store.setCertificateEntry(alias, chain[0]);
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException("Can't set the certificate " + alias, e);
        }
        save();
    }

    public synchronized void setKeyEntry(String alias, String password, Key key, Certificate[] chain) throws KeyStoreException {
        try {
            // The key is protected with this password, which getKey must then be given.
            store.setKeyEntry(alias, key, password.toCharArray(), chain);
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException("Can't set the key " + alias, e);
        }
        save();
    }

    /**
     * The key must be an encrypted PKCS#8 key (EncryptedPrivateKeyInfo), which holds its
     * algorithm, format and salt itself.
     */
    public synchronized void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt,
            Certificate[] chain) throws KeyStoreException {
        try {
            store.setKeyEntry(alias, encKey, chain);
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException("Can't set the key " + alias, e);
        }
        save();
    }

    public synchronized Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        try {
            // The JDK gives no chain for a trusted certificate entry, so such an entry comes back
            // as a one-element chain; an unknown alias gives null.
            Certificate[] chain = store.getCertificateChain(alias);
            if (chain == null && store.isCertificateEntry(alias)) {
                chain = new Certificate[] {store.getCertificate(alias)};
            }
            return chain;
        } catch (java.security.KeyStoreException e) {
            throw new KeyStoreException("Can't get the chain of " + alias, e);
        }
    }

    /**
     * The JDK's key store gives out a key only with its password.
     */
    public KeyEntry getKeyEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("The key store gives out the key " + alias + " only with its password (getKey)");
    }
}
