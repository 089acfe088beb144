package com.garnetor.transport.http;

import com.garnetor.transport.util.ReadLine;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of an HTTP message read from a raw socket stream: Content-length bytes, the chunks of
 * a chunked body, or, with an unknown length (-1), all up to the end of the stream. close()
 * skips the rest of a body of known length, so the socket can carry the next message.
 */
public class ChunkableInputStream extends InputStream {
    public ReadLine line;

    private InputStream raw;
    private boolean chunking;
    private int remaining;
    private boolean eof;

    public ChunkableInputStream(InputStream raw) {
        this.raw = raw;
        this.line = new ReadLine(raw);
    }

    public InputStream getRawStream() {
        return this.raw;
    }

    public void setChunking(boolean chunking) {
        this.chunking = chunking;
        this.eof = false;
    }

    /** -1: unknown length; with chunking 0, the start of the first chunk. */
    public void setContentLength(int length) {
        this.remaining = length;
        this.eof = (length == 0 && !this.chunking);
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (this.eof) return -1;
        if (this.remaining < 0) {
            int read = this.raw.read(b, off, len);
            if (read == -1) this.eof = true;
            return read;
        }
        if (this.remaining == 0 && this.chunking && !nextChunk()) return -1;
        int read = this.raw.read(b, off, Math.min(len, this.remaining));
        if (read == -1) throw new IOException("Connection closed before the end of the message body");
        this.remaining -= read;
        if (this.remaining == 0 && !this.chunking) this.eof = true;
        if (this.remaining == 0 && this.chunking) this.line.read(); // CRLF after the chunk data
        return read;
    }

    /** Reads the next chunk's size line; false after the last chunk and its trailer. */
    private boolean nextChunk() throws IOException {
        this.line.setInputStream(this.raw);
        this.line.read();
        int end = 0;
        while (end < this.line.count && this.line.buffer[end] != ';' && this.line.buffer[end] != ' ') end++;
        this.remaining = Integer.parseInt(new String(this.line.buffer, 0, 0, end), 16);
        if (this.remaining > 0) return true;
        do {
            this.line.read(); // trailer, up to the empty line
        } while (this.line.count > 0);
        this.eof = true;
        return false;
    }

    public int available() throws IOException {
        if (this.eof) return 0;
        int available = this.raw.available();
        return (this.remaining < 0) ? available : Math.min(available, this.remaining);
    }

    public void close() throws IOException {
        if (this.remaining < 0 && !this.chunking) return;
        byte[] skip = new byte[1024];
        while (read(skip, 0, skip.length) != -1);
    }
}
