package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputMessage whose body is written to a raw stream; subclasses keep the status and headers.
 */
public abstract class RawOutputMessage extends OutputMessage {
    private OutputStream stream;

    public RawOutputMessage(OutputStream stream) {
	this.stream = stream;
    }

    public OutputStream getWrappedStream() {
	return stream;
    }

    public void setWrappedStream(OutputStream stream) {
	this.stream = stream;
    }

    public void write(int b) throws IOException {
	stream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
	stream.write(b, off, len);
    }

    public void flush() throws IOException {
	stream.flush();
    }

    public void close() throws IOException {
	stream.close();
    }
}
