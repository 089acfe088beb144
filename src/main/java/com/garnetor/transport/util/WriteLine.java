package com.garnetor.transport.util;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the lines of a header block, each ended by CRLF; the counterpart of ReadLine. */
public class WriteLine {

    protected OutputStream output;

    public WriteLine(OutputStream output) {
        this.output = output;
    }

    /** Writes the string as ISO-8859-1 bytes, the way Headers reads them back. */
    public void write(String line, boolean crlf) throws IOException {
        write(line == null ? null : line.getBytes("ISO-8859-1"), crlf);
    }

    public void write(byte[] line, boolean crlf) throws IOException {
        if (line != null) {
            output.write(line);
        }
        if (crlf) {
            output.write(ReadLine.CRLF);
        }
    }

    public void writeHeader(String name, String value) throws IOException {
        write(name + ": " + value, true);
    }

}
