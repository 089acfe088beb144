package com.garnetor.transport.https.client;

import com.garnetor.transport.http.client.HttpClient;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.garnetor.transport.config.HttpsClientConfig;

/**
 * The HTTP client transport over the JDK's TLS: the sockets come from the default SSL socket
 * factory, which the javax.net.ssl system properties (trust store, key store) set up.
 */
public class HttpsClient extends HttpClient {

    protected Class getConfigClass() {
        return HttpsClientConfig.class;
    }

    protected SocketFactory getSocketFactory() {
        return SSLSocketFactory.getDefault();
    }

    protected int getDefaultPort() {
        return 443;
    }
}
