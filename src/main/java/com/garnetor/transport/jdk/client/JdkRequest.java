package com.garnetor.transport.jdk.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.garnetor.transport.OutputMessage;

/**
 * The message sent over a java.net URL connection. Headers become request properties; the body
 * is kept until the request is closed, or until its response is first read, and is then written
 * to the connection. A request without a response (PUT, DELETE) completes the exchange on close
 * and fails when an HTTP server answers 300 or above.
 */
public class JdkRequest extends OutputMessage {
    protected URLConnection         urlcon;
    protected JdkResponse           response;
    protected ByteArrayOutputStream body = new ByteArrayOutputStream();
    protected boolean               closed = false;

    public JdkRequest(URLConnection urlcon, JdkResponse response){
        this.urlcon = urlcon;
        this.response = response;
        if(response != null)
            response.request = this;
    }

    public void setStatusCode(int code){
        setIntHeader("x-wasp-sc", code);
    }

    public void setStringHeader(String name, String value){
        urlcon.setRequestProperty(name, value);
    }

    public void write(int b) throws IOException {
        body.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        body.write(b, off, len);
    }

    public synchronized void close() throws IOException {
        if(closed)
            return;
        closed = true;
        if(urlcon.getDoOutput()){
            OutputStream output = urlcon.getOutputStream();
            body.writeTo(output);
            output.close();
        }
        if(response == null && urlcon instanceof HttpURLConnection){
            HttpURLConnection httpcon = (HttpURLConnection)urlcon;
            int code = httpcon.getResponseCode();
            if(code >= 300)
                throw new IOException("HTTP server " + urlcon.getURL() + " returned an error: " + code + " - " + httpcon.getResponseMessage());
        }
    }
}
