/*
 * Sends an HTTP/1.1 request over a pooled socket as an output stream, holding back the request
 * line and headers until a chunked body is first written, or until flush or close. The constructor
 * and init(SocketEx, URI) pick the path, the chunking mode and the Host, Connection and auth
 * headers from the socket's pool data and properties. letsGo writes the headers once, retries once
 * on a reopened socket, and sets canResponseGo with notify so that an HttpResponse waiting on this
 * object's monitor can start reading. close sends the rest and, with checkResponse, reads the
 * reply and fails on a status of 300 or more. resend calls restore on the stream and sends the
 * request again after a redirect or reconnect.
 */
package com.garnetor.transport.http.client;

import com.garnetor.transport.http.ChunkableOutputStream;
import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.SocketEx;
import com.garnetor.transport.util.TransportMethodHelper;
import com.garnetor.transport.util.WriteLine;
import com.garnetor.util.Base64;
import com.garnetor.wasp.Constants;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.garnetor.transport.RawOutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.Version;

public class HttpRequest extends RawOutputMessage {
    private static final byte SPACE = (byte) ' ';
    private static final byte[] HTTP;
    private static final byte[] CRLF;

    static {
        // US-ASCII is a charset every Java platform must support, so the catch only satisfies the
        // checked exception.
        try {
            HTTP = "HTTP/1.1".getBytes("US-ASCII");
            CRLF = "\r\n".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    private SocketEx socket;
    private boolean chunking;
    private TransportMethod method;
    private String path;
    private Headers headers;
    /**
     * True once the request line and headers are on the wire; setStringHeader refuses changes
     * after that, and init and resend clear it.
     */
    private boolean committedHeaders = false;
    private boolean checkResponse;
    private HttpResponse response;

    /**
     * Set under this object's monitor when the headers go out, or when the second send attempt
     * fails; HttpResponse.letsGo waits on it before reading.
     */
    private boolean canResponseGo = false;
    /**
     * Set by close and reported through isClosed, which HttpResponse.close uses to decide whether
     * it may give the socket up.
     */
    private boolean close = false;
    /**
     * host[:port] of the constructor's endpoint; Authorization is only sent while init targets
     * this same host, so a redirect to another host drops the basic credentials.
     */
    private String authHost;

    public HttpRequest(SocketEx socket, URI endpoint, TransportMethod method, boolean chunking, boolean checkResponse) throws IOException {
        super(socket.output);
        this.chunking = chunking;
        this.method = method;
        this.checkResponse = checkResponse;
        this.headers = new Headers(13);
        // Computed before init so that the first init always finds the same host and keeps
        // Authorization.
        this.authHost = hostHeader(endpoint);
        this.init(socket, endpoint);
    }

    /**
     * Host header value: a host of example.org with port 8080 gives "example.org:8080", while a
     * negative port gives the host alone.
     */
    private static String hostHeader(URI endpoint) {
        if (endpoint.getPort() >= 0) {
            return new StringBuffer().append(endpoint.getHost()).append(':').append(endpoint.getPort()).toString();
        }
        return endpoint.getHost();
    }

    /**
     * Per-endpoint setup, run by the constructor and again by HttpResponse when following a
     * redirect.
     */
    public void init(SocketEx socket, URI endpoint) {
        this.init(socket);

        this.headers.set("User-Agent", Version.getVersion());

        // Through a proxy the request line carries the absolute URI, while a direct connection
        // sends only the location.
        if (((HttpPool.HttpSocketData) socket.ext).useProxy) {
            this.path = endpoint.toExternalForm();
        } else {
            this.path = endpoint.getLocation();
        }
        if (this.path == null || this.path.length() == 0) {
            this.path = "/";
        }

        float serverVersion = ((HttpPool.HttpSocketData) socket.ext).serverVersion;
        // serverVersion is stored by HttpResponse from the last reply on this socket, so a 1.0
        // server gets an unchunked body even when chunking was asked for; unchunked bodies get a
        // Content-length when the request closes.
        if (serverVersion >= 1.1 && this.chunking && (this.method == TransportMethod.POST || this.method == TransportMethod.PUT)) {
            ((ChunkableOutputStream) this.getWrappedStream()).setChunking(true);
        } else {
            ((ChunkableOutputStream) this.getWrappedStream()).setChunking(false);
        }

        String host = hostHeader(endpoint);
        this.headers.set("Host", host);

        // The header follows the stream's real mode, and removing it clears a value left by an
        // earlier init of this object.
        if (((ChunkableOutputStream) this.getWrappedStream()).isChunking()) {
            this.headers.set("Transfer-Encoding", "chunked");
        } else {
            this.headers.remove("Transfer-Encoding");
        }

        this.headers.set("Connection", "keep-alive");
        if (((HttpPool.HttpSocketData) socket.ext).useProxy) {
            this.headers.set("Proxy-Connection", "keep-alive");
        }

        // init(socket) above has cleared committedHeaders, so these setStringHeader calls cannot
        // throw here.
        String proxyAuth = getProxyAuthString(socket);
        if (proxyAuth != null)
            this.setStringHeader("Proxy-Authorization", proxyAuth);
        String basicAuth = getBasicAuthString(socket);
        boolean sameHost = (host == null) ? this.authHost == null : host.equalsIgnoreCase(this.authHost);
        if (basicAuth != null && sameHost)
            this.setStringHeader("Authorization", basicAuth);
        else
            this.headers.remove("Authorization");
    }

    /**
     * Resets the per-send state and points the wrapped stream at the socket's output; HttpResponse
     * calls it alone after reconnecting to the same endpoint, keeping the path and headers.
     */
    public void init(SocketEx socket) {
        this.socket = socket;

        this.close = false;
        this.committedHeaders = false;
        this.response = null;
        this.canResponseGo = false;

        // re-init stream
        this.setWrappedStream(this.socket.output);
    }

    /**
     * Socket properties are read first, and system properties only when they give no user name, in
     * which case the password is taken from system properties as well. A missing password becomes
     * empty, and the result is "Basic " plus the Base64 of "name:password" in UTF-8; null means no
     * user name anywhere.
     */
    static public String getProxyAuthString(SocketEx socket) {
        String proxyAuthName;
        String proxyAuthPass = null;

        Properties props = socket.getProperties();
        if (props != null) {
            proxyAuthName = props.getProperty("http.proxyUserName");
            proxyAuthPass = props.getProperty("http.proxyPassword");
        } else {
            proxyAuthName = null;
        }

        if (proxyAuthName == null) {
            proxyAuthName = System.getProperty("http.proxyUserName");
            proxyAuthPass = System.getProperty("http.proxyPassword");
        }

        if (proxyAuthName != null) {
            String basicAuth;
            if (proxyAuthPass == null)
                proxyAuthPass = "";

            try {
                byte[] user_pass = new StringBuffer().append(proxyAuthName).append(":").append(proxyAuthPass).toString().getBytes(Constants.UTF_8);
                user_pass = Base64.encode(user_pass, false);
                basicAuth = new StringBuffer().append("Basic ").append(new String(user_pass, Constants.UTF_8)).toString();
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeWrappedException(e);
            }
            return basicAuth;
        }

        return null;
    }

    /**
     * Same encoding as getProxyAuthString, but only socket properties are consulted; null
     * properties or no user name yield null.
     */
    static public String getBasicAuthString(SocketEx socket) {
        String basicAuthName;
        String basicAuthPass = null;

        Properties props = socket.getProperties();

        if (props == null) return null;

        basicAuthName = props.getProperty("http.basicUserName");
        basicAuthPass = props.getProperty("http.basicPassword");

        if (basicAuthName == null) return null;

        if (basicAuthPass == null)
            basicAuthPass = "";

        try {
            byte[] user_pass = new StringBuffer().append(basicAuthName).append(":").append(basicAuthPass).toString().getBytes(Constants.UTF_8);
            user_pass = Base64.encode(user_pass, false);
            String basicAuth = new StringBuffer().append("Basic ").append(new String(user_pass, Constants.UTF_8)).toString();
            return basicAuth;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void setStatusCode(int sc) {
        this.setIntHeader("x-wasp-sc", sc);
    }

    /**
     * Headers can only change before they are committed; afterwards this throws.
     */
    public void setStringHeader(String name, String value) {
        if (this.committedHeaders)
            throw new java.lang.RuntimeException("Headers already committed");
        this.headers.set(name, value);
    }

    /**
     * In chunked mode the first body byte commits the headers so that chunks follow them;
     * otherwise the headers wait until close, when Content-length is taken from the stream.
     */
    public void write(int b) throws IOException {
        if (!this.committedHeaders) {
            if (((ChunkableOutputStream) this.getWrappedStream()).isChunking()) {
                letsGo(false);
            }
        }
        super.write(b);
    }

    public void write(byte[] b) throws IOException {
        if (!this.committedHeaders) {
            if (((ChunkableOutputStream) this.getWrappedStream()).isChunking()) {
                letsGo(false);
            }
        }
        super.write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (!this.committedHeaders) {
            if (((ChunkableOutputStream) this.getWrappedStream()).isChunking()) {
                letsGo(false);
            }
        }
        super.write(b, off, len);
    }

    /**
     * Commits headers only in chunked mode, because letsGo(false) skips the header write otherwise
     * and just flushes the wrapped stream.
     */
    public void flush() throws IOException {
        letsGo(false);
    }

    // called by response when closing
    public synchronized boolean isClosed(HttpResponse response) {
        // Records the response so that closing this request also closes it; the returned flag
        // tells the response whether the request has finished.
        this.response = response;
        return (this.close);
    }

    public synchronized void close() throws IOException {
        // A second close does nothing.
        if (this.close)
            return;

        this.letsGo(true);
        this.close = true;

        // A response recorded by isClosed is closed before any new one is read from the socket.
        if (this.response != null)
            this.response.close();

        // With checkResponse the reply is read here on the same socket: for example a 404 closes
        // the response and throws "returned an error: 404 - " plus the message. close has already
        // been set, so the response's own close sees isClosed true and gives up the socket.
        if (this.checkResponse) {
            this.response = new HttpResponse(this.socket, this, false);
            if (this.response.getStatusCode() >= 300) {
                this.response.close();
                throw new IOException(new StringBuffer().append("HTTP server ").append(this.socket).append(" returned an error: ").append(this.response.getStatusCode()).append(" - ").append(this.response.getStatusMessage()).toString());
            }
            this.response.close();
        }
        this.response = null;
    }

    public boolean canResponseGo() {
        return (this.canResponseGo);
    }

    /**
     * Clearing committedHeaders and close lets the following close write the request line and
     * headers again and resend the body.
     */
    public void resend() throws IOException {
        this.committedHeaders = false;
        this.close = false;
        ((ChunkableOutputStream) this.getWrappedStream()).restore();
        this.close();
    }

    // writes the request line and headers; on the first I/O failure reopens the socket and retries once
    void letsGo(boolean close) throws IOException {
        // At most two attempts: the first I/O failure reopens the socket and loops, and the second
        // is thrown.
        for (int i = 0; i < 2; i++) {
            try {
                boolean committed = false;
                // Headers go out once, either at close or before the first chunked write.
                if (!this.committedHeaders && (close || ((ChunkableOutputStream) this.getWrappedStream()).isChunking())) {
                    OutputStream rawOutput = ((ChunkableOutputStream) this.getWrappedStream()).getRawStream();
                    WriteLine line = ((ChunkableOutputStream) this.getWrappedStream()).line;
                    rawOutput.write(TransportMethodHelper.toBytes(this.method));
                    rawOutput.write(SPACE);
                    line.write(this.path, false);
                    rawOutput.write(SPACE);
                    rawOutput.write(HTTP);
                    rawOutput.write(CRLF);

                    // Unchunked POST and PUT bodies get their length only now, once it is known:
                    // 512 buffered bytes give Content-length 512. committedHeaders is still false
                    // here.
                    if (close && !((ChunkableOutputStream) this.getWrappedStream()).isChunking() && (this.method == TransportMethod.POST || this.method == TransportMethod.PUT)) {
                        this.setIntHeader("Content-length", ((ChunkableOutputStream) this.getWrappedStream()).getContentLength());
                    }

                    this.headers.write(line);
                    this.committedHeaders = true;
                    committed = true;
                }

                this.getWrappedStream().flush();
                if (close) {
                    this.getWrappedStream().close();
                }

                // Wakes an HttpResponse blocked on this object only once, after the headers have
                // actually been written.
                if (committed && !this.canResponseGo) {
                    synchronized (this) {
                        this.canResponseGo = true;
                        this.notify();
                    }
                }
                break;
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                // The buffer stream is moved to the reopened socket's output so the body written
                // so far survives. Clearing committedHeaders makes the second pass write the
                // headers again.
                if (i == 0) {
                    try {
                        this.socket.close();
                    } catch (IOException e2) {
                    }
                    OutputStream buffer = ((ChunkableOutputStream) this.socket.output).getBufferStream();
                    this.socket.open();
                    ((ChunkableOutputStream) this.socket.output).setBufferStream(buffer);
                    this.setWrappedStream(this.socket.output);

                    this.committedHeaders = false;
                } else {
                    // Waking the response before rethrowing keeps it from waiting forever on a
                    // request that will never commit.
                    if (!this.canResponseGo) {
                        synchronized (this) {
                            this.canResponseGo = true;
                            this.notify();
                        }
                    }
                    throw e;
                }
            }
        }
    }
}
