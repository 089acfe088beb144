package com.garnetor.transport.util;

import java.io.IOException;
import java.io.InputStream;

public class ReadLine {

    protected InputStream input;
    public byte[] buffer;
    public int count = 0;
    public static int MAX_LINE_LENGTH = 65536;
    
    public ReadLine(InputStream input) {
        this.input = input;
        buffer = new byte[256];
    }

    public void setInputStream(InputStream input) {
        this.input = input;
    }

    public InputStream getInputStream() {
        return input;
    }
    
    /** This method reads from the input stream until it finds
        <LF>, skipping any <CR>.  It doubles the receiver buffer as necessary, 
        up to MAX_LINE_LENGTH, at which point it throws an IOException.
        The number of bytes read into the receiver buffer is available
        in the public field .count.  The line content is available in
        the public byte array .buffer[0..count-1]. **/
    public int read() throws IOException {
        // CR and LF are never stored, so count excludes the terminator. continue jumps to the
        // while test: LF ends the line, and CR is just skipped.
        count = 0;
        int read;
        do {
            // The check runs before each byte, so a line may hold up to MAX_LINE_LENGTH bytes. The
            // buffer doubles from 256 toward that limit.
            if (count >= MAX_LINE_LENGTH) {
                throw new IOException("Line is too long - maximum size is " + MAX_LINE_LENGTH + " bytes");
            }
            read = input.read();
            // End of stream before LF throws, even when no byte of the line was read.
            if (read < 0) { // this is unexpected
                throw new IOException("Incomplete read line: '" + new String(buffer, 0, count) + "'");
            }
            if ((read == CR) || (read == LF)) {
                continue;
            }
            if (count == buffer.length) {
                byte[] newbuffer = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, newbuffer, 0, count);
                buffer = newbuffer;
            }
            buffer[count++] = (byte) read;
        } while (read != LF);
        return count;
    }
    
    public static byte CR  = (byte) 13;
    public static byte LF  = (byte) 10;
    public static byte[] CRLF = new byte[] {CR, LF};

}
