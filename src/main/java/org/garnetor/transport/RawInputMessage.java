/*
 * Serves a message body by forwarding stream calls to one replaceable InputStream, while concrete
 * subclasses answer the status code and headers that an InputMessage must also give. Reads, skips,
 * marks and closes all go to whatever stream is held at that moment.
 */
package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputMessage whose body is read from a raw stream; subclasses supply the status and headers.
 */
public abstract class RawInputMessage extends InputMessage {
    private InputStream stream;

    public RawInputMessage(InputStream stream) {
	this.stream = stream;
    }

    public InputStream getWrappedStream() {
	return stream;
    }

    /**
     * Later reads and the close go to the new stream; the stream it replaces is not closed here.
     */
    public void setWrappedStream(InputStream stream) {
	this.stream = stream;
    }

    public int read() throws IOException {
	return stream.read();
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

    /**
     * Marking works only as far as the wrapped stream supports it, which markSupported reports.
     */
    public synchronized void mark(int readlimit) {
	stream.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
	stream.reset();
    }

    public boolean markSupported() {
	return stream.markSupported();
    }
}
