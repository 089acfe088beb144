package com.garnetor.transport.jdk.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import org.garnetor.transport.InputMessage;

/**
 * The answer read from a java.net URL connection. The connection is made on the first access,
 * after the request has sent its body. An HTTP answer gives its own status code and, for 400
 * and above, its error body; any other URL that opens gives SC_OK.
 */
public class JdkResponse extends InputMessage {
    protected URLConnection urlcon;
    protected JdkRequest    request;
    protected InputStream   input;
    protected int           statusCode;

    public JdkResponse(URLConnection urlcon){
        this.urlcon = urlcon;
    }

    protected void letsGo() throws IOException {
        if(input != null)
            return;
        if(request != null)
            request.close();
        if(urlcon instanceof HttpURLConnection){
            HttpURLConnection httpcon = (HttpURLConnection)urlcon;
            statusCode = httpcon.getResponseCode();
            input = statusCode >= 400 ? httpcon.getErrorStream() : httpcon.getInputStream();
            if(input == null)
                input = new ByteArrayInputStream(new byte[0]);
        }else{
            input = urlcon.getInputStream();
            statusCode = SC_OK;
        }
    }

    public int getStatusCode() throws IOException {
        letsGo();
        return statusCode;
    }

    public Set getHeaderNames() throws IOException {
        letsGo();
        Set names = new HashSet(urlcon.getHeaderFields().keySet());
        // the HTTP status line is kept under the null key
        names.remove(null);
        return names;
    }

    public String getStringHeader(String name) throws IOException {
        letsGo();
        return urlcon.getHeaderField(name);
    }

    public int read() throws IOException {
        letsGo();
        return input.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        letsGo();
        return input.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        letsGo();
        return input.skip(n);
    }

    public int available() throws IOException {
        letsGo();
        return input.available();
    }

    public void close() throws IOException {
        if(input != null)
            input.close();
    }
}
