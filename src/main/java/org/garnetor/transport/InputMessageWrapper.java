package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * An InputMessage over another one: the headers and the status code come from the wrapped
 * message, the body from the wrapped stream, which is the wrapped message itself until it is
 * replaced.
 */
public class InputMessageWrapper extends InputMessage {
    private InputMessage message;
    private InputStream stream;

    public InputMessageWrapper(InputMessage message) {
	this.message = message;
	this.stream = message;
    }

    public InputMessage getWrappedMessage() {
	return message;
    }

    public void setWrappedMessage(InputMessage message) {
	this.message = message;
    }

    public InputStream getWrappedStream() {
	return stream;
    }

    public void setWrappedStream(InputStream stream) {
	this.stream = stream;
    }

    public int getStatusCode() throws IOException {
	return message.getStatusCode();
    }

    public Set getHeaderNames() throws IOException {
	return message.getHeaderNames();
    }

    public String getStringHeader(String name) throws IOException {
	return message.getStringHeader(name);
    }

    public int read() throws IOException {
	return stream.read();
    }

    public int read(byte[] b) throws IOException {
	return stream.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
	return stream.read(b, off, len);
    }

    public long skip(long n) throws IOException {
	return stream.skip(n);
    }

    public int available() throws IOException {
	return stream.available();
    }

    public void close() throws IOException {
	stream.close();
    }
}
