/*
 * Reads the HTTP reply for an HttpRequest from the same socket as an input stream. Every read,
 * status and header accessor first calls letsGo, which runs its work once. letsGo optionally
 * closes the request, waits on the request's monitor until canResponseGo, skips 1xx replies and
 * sets the stream's chunking or content length. It also stores the server's version in the
 * socket's pool data for the next request's chunking choice, and follows redirects by taking a new
 * pooled socket, re-initialising the request and resending it. close releases the socket to the
 * pool, or closes it when the server asked to, but only after request.isClosed reports the request
 * finished.
 */
package com.garnetor.transport.http.client;

import com.garnetor.transport.http.ChunkableInputStream;
import com.garnetor.transport.http.ChunkableOutputStream;
import com.garnetor.transport.util.Bytes;
import com.garnetor.transport.util.Headers;
import com.garnetor.transport.util.ReadLine;
import com.garnetor.transport.util.SocketEx;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

import org.garnetor.transport.RawInputMessage;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;

public class HttpResponse extends RawInputMessage {
    public static byte SPACE = (byte) ' ';

    private SocketEx socket;
    private HttpRequest request;
    /**
     * When true, letsGo closes the request first, so the whole body is sent before the reply is
     * awaited.
     */
    private boolean finishRequest;

    private int statusCode;
    private String statusMessage;
    private Headers headers;

    private boolean isInit = false;
    /**
     * Set when the Connection header, or Proxy-connection through a proxy, contains "close"; close
     * then shuts the socket instead of releasing it.
     */
    private boolean doClose = false;
    private boolean close = false;

    /** Redirects followed for one request; past it the redirect is the response. */
    private static final int MAX_REDIRECTS = 20;

    public HttpResponse(SocketEx socket, HttpRequest request, boolean finishRequest) {
        super(socket.input);
        this.socket = socket;
        this.request = request;
        this.finishRequest = finishRequest;
        this.headers = new Headers(13);
    }

    public int getStatusCode() throws IOException {
        letsGo();
        return this.statusCode;
    }

    public String getStatusMessage() throws IOException {
        letsGo();
        return this.statusMessage;
    }

    public Set getHeaderNames() throws IOException {
        letsGo();
        return this.headers.getNames();
    }

    public String getStringHeader(String name) throws IOException {
        letsGo();
        return this.headers.get(name);
    }

    public int read() throws IOException {
        letsGo();
        return (this.getWrappedStream().read());
    }

    public int read(byte[] b) throws IOException {
        letsGo();
        return (this.getWrappedStream().read(b));
    }

    public int read(byte[] b, int off, int len) throws IOException {
        letsGo();
        return (this.getWrappedStream().read(b, off, len));
    }

    public long skip(long n) throws IOException {
        letsGo();
        return (this.getWrappedStream().skip(n));
    }

    public int available() throws IOException {
        letsGo();
        return (this.getWrappedStream().available());
    }

    /**
     * Headers are parsed first so the body framing is known. While the request is still open this
     * returns without setting close, so a later call, such as the one from request.close, can
     * finish the job.
     */
    public synchronized void close() throws IOException {
        if (this.close)
            return;

        this.letsGo();

        if (!request.isClosed(this))
            return;
        this.close = true;

        this.getWrappedStream().close();

        if (this.doClose)
            this.socket.close();
        else
            this.socket.release();
    }

    /**
     * mark cannot throw IOException, so a failure here is dropped.
     */
    public void mark(int readlimit) {
        try {
            this.letsGo();
            this.getWrappedStream().mark(readlimit);
        } catch (IOException e) {
        }
    }

    public void reset() throws IOException {
        this.letsGo();
        this.getWrappedStream().reset();
    }

    public boolean markSupported() {
        try {
            this.letsGo();
            return (this.getWrappedStream().markSupported());
        } catch (IOException e) {
            return false;
        }
    }

    // reads the status line and headers, following redirects; on the first I/O failure reopens the socket and resends once
    void letsGo() throws IOException {
        // isInit is set before any work, so the getStringHeader calls made later in this method
        // return at once instead of recursing.
        if (this.isInit)
            return;
        this.isInit = true;

        if (this.finishRequest)
            this.request.close();

        // The loop guards against wakeups that arrive before canResponseGo is set; an interrupt is
        // rethrown unchecked.
        synchronized (this.request) {
            try {
                while (!this.request.canResponseGo()) {
                    this.request.wait();
                }
            } catch (InterruptedException e) {
                throw new RuntimeWrappedException(e);
            }
        }

        // Kept outside the retry loop, so a reconnect does not reset the redirect count.
        int redirects = 0;
        for (int i = 0; i < 2; i++) {
            try {
                for (; ;) { // we need to cycle because of continue response
                    // Re-wrapped on each pass because a redirect or reconnect may have replaced
                    // the socket.
                    this.setWrappedStream(this.socket.input);
                    ReadLine line = ((ChunkableInputStream) this.getWrappedStream()).line;
                    line.read(); // HTTP status line

                    int space1 = Bytes.indexOf(line.buffer, 0, line.count, SPACE);
                    // The version digits are read at indexes 5 and 7: "HTTP/1.1 200 OK" gives 1 +
                    // 1/10 = 1.1.
                    if (space1 == -1 || line.count < 8)
                        throw new IOException(new StringBuffer().append("Malformed status line from HTTP server ").append(this.socket).toString()); // some kind of error it seems
                    int vernum = line.buffer[5];
                    if (vernum < '0' || vernum > '9')
                        throw new IOException(new StringBuffer().append("Malformed status line from HTTP server ").append(this.socket).toString());
                    float version = vernum - '0';
                    vernum = line.buffer[7];
                    if (vernum < '0' || vernum > '9')
                        throw new IOException(new StringBuffer().append("Malformed status line from HTTP server ").append(this.socket).toString());
                    version += (vernum - '0') / 10.0;
                    ((HttpPool.HttpSocketData) this.socket.ext).serverVersion = version;
                    // For "HTTP/1.1 200 OK", space1 is 8 and space2 is 12, so the code is parsed
                    // from bytes 9 to 11 as 200 and the message from byte 13 is "OK". Without a
                    // second space the code runs to the line's end and the message is empty; the
                    // hibyte-0 String constructor maps each byte to one char.
                    int space2 = Bytes.indexOf(line.buffer, space1 + 1, (line.count - (space1 + 1)), SPACE);
                    if (space2 != -1)
                        this.statusCode = Bytes.parseInt(line.buffer, space1 + 1, space2 - (space1 + 1));
                    else
                        this.statusCode = Bytes.parseInt(line.buffer, space1 + 1, line.count - (space1 + 1));
                    if (space2 != -1)
                        this.statusMessage = new String(line.buffer, 0, space2 + 1, line.count - (space2 + 1));
                    else
                        this.statusMessage = "";

                    // Header lines come from the raw stream, so chunk decoding never applies to
                    // them.
                    line.setInputStream(((ChunkableInputStream) this.getWrappedStream()).getRawStream());
                    this.headers.read(line);

                    // Informational replies such as 100 Continue carry no body; the next status
                    // line is read instead.
                    if (this.statusCode >= 100 && this.statusCode < 200) {
                        continue;
                    }

                    String te = getStringHeader("Transfer-Encoding");
                    int cl = getIntHeader("Content-length");

                    // Chunked decoding is used only when the Content-length value is negative;
                    // otherwise that length frames the body even if chunked is also named.
                    if (cl < 0 && te != null && (te.toLowerCase().indexOf("chunked") != -1)) {
                        ((ChunkableInputStream) this.getWrappedStream()).setChunking(true);
                        ((ChunkableInputStream) this.getWrappedStream()).setContentLength(0);
                    } else {
                        ((ChunkableInputStream) this.getWrappedStream()).setChunking(false);
                        ((ChunkableInputStream) this.getWrappedStream()).setContentLength(cl);
                    }

                    String connection;
                    if (((HttpPool.HttpSocketData) this.socket.ext).useProxy)
                        connection = getStringHeader("Proxy-connection");
                    else
                        connection = getStringHeader("Connection");

                    if (connection != null && (connection.toLowerCase().indexOf("close") != -1))
                        this.doClose = true;
                    else
                        this.doClose = false;

                    // handle redirect
                    if (this.statusCode >= 300 && this.statusCode < 400) {
                        String location = getStringHeader("Location");
                        // redirects only counts when a Location exists; once the limit is passed,
                        // or without a Location, the redirect itself is returned.
                        if (location == null || ++redirects > MAX_REDIRECTS)
                            break; // no loc or too many redirs: the redirect is the response

                        // get host, port
                        Endpoint newEndpoint = new Endpoint(location);
                        String server = newEndpoint.getHost();
                        int port = newEndpoint.getPort();
                        // A port of zero or less falls back to 80.
                        if (port <= 0) {
                            port = 80;
                        }
                        if (server == null)
                            break; // stop no new host

                        // Timeout, properties and pool are taken before close, which may close or
                        // release this socket.
                        int timeout = this.socket.getTimeout();
                        Properties properties = this.socket.getProperties();
                        HttpPool pool = ((HttpPool.HttpSocketData) this.socket.ext).pool;

                        // close response
                        this.close();

                        // open a new connection
                        OutputStream buffer = ((ChunkableOutputStream) this.socket.output).getBufferStream();
                        // close is reset so this response can close the new socket later, and the
                        // old output buffer is carried over so resend still has the body.
                        this.socket = pool.get(null, server, port, timeout, 0, properties);
                        this.close = false;
                        ((ChunkableOutputStream) this.socket.output).setBufferStream(buffer); // copy same output buffer
                        this.setWrappedStream(this.socket.input);
                        // init recomputes path, Host and auth for the new endpoint, dropping
                        // Authorization on a host change; resend sends it and continue reads the
                        // new reply.
                        this.request.init(this.socket, newEndpoint);// put new path/headers in request (ugly)
                        this.request.resend();
                        continue;
                    }
                    break;
                }
                break;
            } catch (java.io.InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                // The first I/O failure reopens the same socket, keeps the body buffer and resends
                // with the same path and headers; a second failure is thrown.
                if (i == 0) {
                    try {
                        this.socket.close();
                    } catch (IOException e2) {
                    }
                    OutputStream buffer = ((ChunkableOutputStream) this.socket.output).getBufferStream();
                    this.socket.open();
                    ((ChunkableOutputStream) this.socket.output).setBufferStream(buffer);
                    this.setWrappedStream(this.socket.input);

                    this.request.init(this.socket);
                    this.request.resend();
                } else {
                    throw e;
                }
            }
        }
    }
}
