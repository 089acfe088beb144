package com.garnetor.transport.https.server;

import com.garnetor.transport.http.server.Jetty;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.garnetor.transport.config.HttpsServerConfig;

/**
 * The HTTP server transport over the JDK's TLS. It serves with the key of the configured alias
 * and password, taken from the key store that the system properties javax.net.ssl.keyStore,
 * javax.net.ssl.keyStoreType and javax.net.ssl.keyStorePassword name (the key's password when
 * the last is unset); needsClientAuth asks the caller for a certificate.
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
        char[] password = httpsConfig.getPassword().toCharArray();
        String storePassword = System.getProperty("javax.net.ssl.keyStorePassword");
        KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
        try {
            store.load(in, storePassword == null ? password : storePassword.toCharArray());
        } finally {
            in.close();
        }
        KeyStore key = KeyStore.getInstance("PKCS12");
        key.load(null, null);
        String alias = httpsConfig.getAlias();
        key.setKeyEntry(alias, store.getKey(alias, password), password, store.getCertificateChain(alias));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(key, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                params.setNeedClientAuth(httpsConfig.getNeedsClientAuth());
            }
        });
        return server;
    }
}
