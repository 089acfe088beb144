package com.garnetor.transport.http;

import com.garnetor.transport.util.WriteLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of an HTTP message over a raw socket stream. Every body byte is kept in the buffer
 * stream, so that the message can be sent again on a new socket. Without chunking the body is
 * written at close, after the headers that give its length; with chunking each write goes out
 * as a chunk and close ends the chunks. close() ends the message, not the socket.
 */
public class ChunkableOutputStream extends OutputStream {
    public WriteLine line;

    private OutputStream raw;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean chunking;
    private int sent;

    public ChunkableOutputStream(OutputStream raw) {
        this.raw = raw;
        this.line = new WriteLine(raw);
    }

    public OutputStream getRawStream() {
        return this.raw;
    }

    public void setChunking(boolean chunking) {
        this.chunking = chunking;
    }

    public boolean isChunking() {
        return this.chunking;
    }

    public int getContentLength() {
        return this.buffer.size();
    }

    public OutputStream getBufferStream() {
        return this.buffer;
    }

    public void setBufferStream(OutputStream buffer) {
        this.buffer = (ByteArrayOutputStream) buffer;
    }

    /** Makes the whole buffered body go out again at the next close. */
    public void restore() {
        this.sent = 0;
    }

    /** Starts an empty body for the next message on the same socket. */
    public void reset() {
        this.buffer = new ByteArrayOutputStream();
        this.sent = 0;
        this.chunking = false;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        this.buffer.write(b, off, len);
        if (this.chunking) {
            sendChunk();
        }
    }

    public void flush() throws IOException {
        this.raw.flush();
    }

    public void close() throws IOException {
        if (this.chunking) {
            sendChunk();
            this.line.write("0", true);
            this.line.write((byte[]) null, true);
        } else {
            byte[] body = this.buffer.toByteArray();
            this.raw.write(body, this.sent, body.length - this.sent);
            this.sent = body.length;
        }
        this.raw.flush();
    }

    private void sendChunk() throws IOException {
        byte[] body = this.buffer.toByteArray();
        int len = body.length - this.sent;
        if (len > 0) {
            this.line.write(Integer.toHexString(len), true);
            this.raw.write(body, this.sent, len);
            this.line.write((byte[]) null, true);
            this.sent = body.length;
        }
    }
}
