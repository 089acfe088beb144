package com.garnetor.transport.http.client;

import com.garnetor.transport.jdk.client.JdkClient;
import com.garnetor.transport.jdk.client.JdkConnection;
import com.garnetor.transport.util.SocketEx;

import java.io.IOException;
import java.util.Properties;

import javax.net.SocketFactory;

import org.garnetor.config.Configurable;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.config.HttpClientConfig;
import org.garnetor.util.RuntimeWrappedException;

/**
 * The HTTP client transport: each connection writes an HttpRequest on a socket of the HttpPool
 * and reads the HttpResponse from it; the socket goes back to the pool when the response is
 * closed. The configuration gives the timeout (ms) and the proxy, which the hosts of
 * nonProxyHosts bypass; the properties of a call (http.proxyHost, http.basicUserName, ...) come
 * over them. The methods and the lifecycle are those of the JdkClient.
 */
public class HttpClient extends JdkClient {
    protected HttpClientConfig config;
    private HttpPool pool = new HttpPool();

    public void load(Configurable configurable) {
        config = (HttpClientConfig) configurable.narrow(getConfigClass());
    }

    protected Class getConfigClass() {
        return HttpClientConfig.class;
    }

    /** The factory of the sockets; null for plain ones. */
    protected SocketFactory getSocketFactory() {
        return null;
    }

    protected int getDefaultPort() {
        return 80;
    }

    public ClientConnection newConnection(URI uri, TransportMethod method, Properties properties) throws IOException {
        Properties socketProperties = new Properties();
        if (config != null && config.getProxyHost() != null) {
            if (isProxied(uri.getHost(), config.getNonProxyHosts())) {
                socketProperties.setProperty("http.proxyHost", config.getProxyHost());
                socketProperties.setProperty("http.proxyPort", String.valueOf(config.getProxyPort() > 0 ? config.getProxyPort() : 80));
            } else {
                socketProperties.setProperty("http.proxyHost", "");
            }
        }
        if (properties != null) {
            socketProperties.putAll(properties);
        }
        int port = (uri.getPort() < 0) ? getDefaultPort() : uri.getPort();
        int timeout = (config == null) ? 0 : config.getDefaultTimeout();
        SocketEx socket = pool.get(getSocketFactory(), uri.getHost(), port, timeout, 0, socketProperties);
        return new HttpConnection(socket, uri, method);
    }

    /** False for a host that one of the '|' separated patterns ('*' any text) names. */
    static boolean isProxied(String host, String nonProxyHosts) {
        if (nonProxyHosts == null || host == null) {
            return true;
        }
        String[] patterns = nonProxyHosts.split("\\|");
        for (int i = 0; i < patterns.length; i++) {
            String pattern = patterns[i].trim().replace(".", "\\.").replace("*", ".*");
            if (pattern.length() > 0 && host.toLowerCase().matches(pattern.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    /** A request sent and the response read on one pooled socket. */
    static class HttpConnection extends JdkConnection {
        private SocketEx socket;

        HttpConnection(SocketEx socket, URI uri, TransportMethod method) throws IOException {
            this.socket = socket;
            this.endpoint = uri;
            this.method = method;
            HttpRequest httpRequest = new HttpRequest(socket, uri, method, false, false);
            this.request = httpRequest;
            this.response = new HttpResponse(socket, httpRequest, true);
        }

        public void setTimeout(int time) {
            try {
                socket.setTimeout(time);
            } catch (IOException e) {
                throw new RuntimeWrappedException(e);
            }
        }
    }
}
