/*
 * Builds the TLS server that the HTTPS transport listens on. createServer loads the key store
 * named by system properties, copies the configured alias's key and chain into a fresh in-memory
 * store, and builds an SSLContext from it. Jetty's start then binds, pools threads and serves as
 * it does for plain HTTP. The scheme and default port change, so getLocalPath and getAbsolutePath
 * work with https URLs on port 443.
 */
package com.garnetor.transport.https.server;

import com.garnetor.transport.http.server.Jetty;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.garnetor.transport.config.HttpsServerConfig;

/**
 * The HTTP server transport over the JDK's TLS. It serves with the key of the configured alias
 * and password, taken from the key store that the system properties javax.net.ssl.keyStore,
 * javax.net.ssl.keyStoreType and javax.net.ssl.keyStorePassword name (the key's password when
 * the last is unset); needsClientAuth refuses a caller without a certificate that the trust store
 * (javax.net.ssl.trustStore) accepts.
 */
public class Jettys extends Jetty {

    protected Class getConfigClass() {
        return HttpsServerConfig.class;
    }

    protected String getScheme() {
        return "https";
    }

    protected int getDefaultPort() {
        return 443;
    }

    protected HttpServer createServer(InetSocketAddress address) throws Exception {
        final HttpsServerConfig httpsConfig = (HttpsServerConfig) config;
        // The configured password unlocks the key and, when keyStorePassword is unset, the store
        // as well.
        char[] password = httpsConfig.getPassword().toCharArray();
        String storePassword = System.getProperty("javax.net.ssl.keyStorePassword");
        KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        String path = System.getProperty("javax.net.ssl.keyStore");
        if (path == null) {
            // A missing keyStore property fails here, before any file is opened; start turns this
            // into TransportStartException.
            throw new KeyStoreException("The https server transport needs the key store of -Djavax.net.ssl.keyStore");
        }
        InputStream in = new FileInputStream(path);
        try {
            store.load(in, storePassword == null ? password : storePassword.toCharArray());
        } finally {
            in.close();
        }
        // A store holding only this alias makes the key manager serve that key, whatever other
        // keys the file holds.
        KeyStore key = KeyStore.getInstance("PKCS12");
        key.load(null, null);
        String alias = httpsConfig.getAlias();
        Key privateKey = store.getKey(alias, password);
        if (privateKey == null) {
            throw new KeyStoreException("No key of the alias " + alias + " in the key store " + path);
        }
        key.setKeyEntry(alias, privateKey, password, store.getCertificateChain(alias));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(key, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the JDK defaults, so client
        // certificates are checked against the default trust store.
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                // configure runs for each new connection; it takes the context's default
                // parameters and only sets whether a client certificate is required.
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                parameters.setNeedClientAuth(httpsConfig.getNeedsClientAuth());
                params.setSSLParameters(parameters);
            }
        });
        return server;
    }
}
