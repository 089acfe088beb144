/*
 * Pools keep-alive HTTP client sockets, keyed by the identity of their factory plus host and port.
 * get() takes the oldest idle socket for the key while holding the lock on the idle map, or builds
 * and opens a new HttpSocket. It then applies the call's properties, timeout and update interval.
 * A reused socket also gets its output reset, so the body buffered for its last message is
 * dropped. release() appends the socket to its key's list, so sockets are handed out in the order
 * they were released.
 */
package com.garnetor.transport.http.client;

import com.garnetor.transport.http.ChunkableInputStream;
import com.garnetor.transport.http.ChunkableOutputStream;
import com.garnetor.transport.util.SocketEx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.net.SocketFactory;

/**
 * Keeps the HTTP sockets that their responses released (keep-alive) and hands them out again
 * for the same server. A socket goes through the proxy named by the properties http.proxyHost
 * and http.proxyPort, or by the system properties of the same names.
 */
public class HttpPool {

    /**
     * Extra data carried in each socket's ext field: the pool is set at construction and useProxy
     * is set in open().
     */
    public static class HttpSocketData {
        public boolean useProxy;
        public float serverVersion;
        public HttpPool pool;
    }

    /**
     * Maps each key to a LinkedList of released HttpSocket objects; every access in this class
     * locks this map itself.
     */
    private Map idle = new HashMap();

    /**
     * A released socket to the server, or a new one opened by the factory (the default socket
     * factory when null). Timeouts are in milliseconds.
     */
    public SocketEx get(SocketFactory factory, String host, int port, int timeout, int updateInterval, Properties properties) throws IOException {
        HttpSocket socket = null;
        if (factory == null) {
            factory = SocketFactory.getDefault();
        }
        // With host h and port 80, the key is the factory's identity hash followed by "/h:80", so
        // sockets made by different factory objects never mix, even for the same host.
        String key = key(factory, host, port);
        synchronized (this.idle) {
            LinkedList sockets = (LinkedList) this.idle.get(key);
            if (sockets != null && !sockets.isEmpty()) {
                socket = (HttpSocket) sockets.removeFirst();
            }
        }
        // A new socket needs its properties and timeout set before open(), which reads the proxy
        // from the properties and uses the timeout for both connect and reads.
        if (socket == null) {
            socket = new HttpSocket(factory, host, port);
            socket.setProperties(properties);
            socket.timeout = timeout;
            socket.open();
        } else {
            // On a reused socket only the properties and timeout change; the proxy chosen when it
            // was opened stays.
            socket.setProperties(properties);
            socket.setTimeout(timeout);
            ((ChunkableOutputStream) socket.output).reset();
        }
        socket.setUpdateInterval(updateInterval);
        return socket;
    }

    private static String key(SocketFactory factory, String host, int port) {
        return System.identityHashCode(factory) + "/" + host + ":" + port;
    }

    class HttpSocket extends SocketEx {
        private SocketFactory factory;
        private String host;
        private int port;
        private int timeout;
        private int updateInterval;
        private Properties properties;
        private Socket socket;

        HttpSocket(SocketFactory factory, String host, int port) {
            this.factory = factory;
            this.host = host;
            this.port = port;
            HttpSocketData data = new HttpSocketData();
            data.pool = HttpPool.this;
            this.ext = data;
        }

        public void open() throws IOException {
            // A value in the call's properties wins over the system property; an empty
            // http.proxyHost there turns the proxy off even if the system property names one.
            String proxyHost = property("http.proxyHost");
            ((HttpSocketData) this.ext).useProxy = (proxyHost != null && proxyHost.length() > 0);
            InetSocketAddress address;
            if (((HttpSocketData) this.ext).useProxy) {
                String proxyPort = property("http.proxyPort");
                // The proxy port defaults to 80; a non-numeric value throws NumberFormatException.
                address = new InetSocketAddress(proxyHost, (proxyPort == null) ? 80 : Integer.parseInt(proxyPort));
            } else {
                address = new InetSocketAddress(this.host, this.port);
            }
            this.socket = this.factory.createSocket();
            // A timeout of 0 means no limit, both for connecting and for each read.
            this.socket.connect(address, this.timeout);
            this.socket.setSoTimeout(this.timeout);
            this.input = new ChunkableInputStream(new BufferedInputStream(this.socket.getInputStream()));
            this.output = new ChunkableOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
        }

        private String property(String name) {
            String value = (this.properties == null) ? null : this.properties.getProperty(name);
            return (value == null) ? System.getProperty(name) : value;
        }

        /**
         * Puts the socket at the end of its key's idle list without closing or checking it.
         */
        public void release() {
            synchronized (HttpPool.this.idle) {
                String key = key(this.factory, this.host, this.port);
                LinkedList sockets = (LinkedList) HttpPool.this.idle.get(key);
                if (sockets == null) {
                    sockets = new LinkedList();
                    HttpPool.this.idle.put(key, sockets);
                }
                sockets.addLast(this);
            }
        }

        public void close() throws IOException {
            if (this.socket != null) {
                this.socket.close();
            }
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }

        public Properties getProperties() {
            return this.properties;
        }

        /**
         * Needs an opened socket; get() calls this only for sockets taken from the idle list.
         */
        public void setTimeout(int timeout) throws IOException {
            this.timeout = timeout;
            this.socket.setSoTimeout(timeout);
        }

        public int getTimeout() {
            return this.timeout;
        }

        public int getPort() {
            return this.port;
        }

        public void setUpdateInterval(int milliseconds) {
            this.updateInterval = milliseconds;
        }

        public int getUpdateInterval() {
            return this.updateInterval;
        }

        public String toString() {
            return this.host + ":" + this.port;
        }
    }
}
