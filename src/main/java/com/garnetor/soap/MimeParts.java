/*
 * Writes one part per call and parses a whole multipart body in memory. parse buffers the entire
 * stream, finds each --boundary delimiter and splits each part into lower-cased headers and raw
 * data reaching to the next delimiter. Part data keeps its bytes exactly, apart from the line end
 * just before the next delimiter.
 */
package com.garnetor.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the parts of a MIME multipart body.
 */
class MimeParts {

    /**
     * One part: its headers (names in lower case) and its data.
     */
    static class Part {
        Map headers = new HashMap();

        byte[] data;

        String getHeader(String name) {
            return (String) headers.get(name);
        }
    }

    /**
     * Writes no closing delimiter; each part ends with CRLF so the next delimiter starts on a line
     * of its own.
     */
    static void writePart(OutputStream out, String boundary, String contentType, String contentId, byte[] data)
            throws IOException {
        out.write(("--" + boundary + "\r\nContent-Type: " + contentType + "\r\nContent-Transfer-Encoding: binary\r\n"
                + "Content-ID: " + contentId + "\r\n\r\n").getBytes("US-ASCII"));
        out.write(data);
        out.write("\r\n".getBytes("US-ASCII"));
    }

    /**
     * The parts between the boundaries of the stream.
     */
    static List parse(InputStream in, String boundary) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // transferTo reads to end of stream, so the whole body is held in memory before splitting.
        in.transferTo(all);
        byte[] bytes = all.toByteArray();
        byte[] delimiter = ("--" + boundary).getBytes("US-ASCII");
        List parts = new ArrayList();
        int pos = indexOf(bytes, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // Two dashes right after a delimiter mark the closing one and end parsing; bytes
            // before the first delimiter never become a part.
            if (start + 1 < bytes.length && bytes[start] == '-' && bytes[start + 1] == '-') {
                break;
            }
            int next = indexOf(bytes, delimiter, start);
            // A delimiter with nothing after it but an unclosed part is rejected.
            if (next < 0) {
                throw new IOException("Multipart message without a closing boundary");
            }
            // Skips spaces, tabs and the line end after the delimiter so headers start on the next
            // line.
            start = skipLineEnd(bytes, start);
            int end = next;
            // The CRLF or LF before the next delimiter belongs to it, not to the data; e.g. abc CR
            // LF --b leaves data abc.
            if (end >= 2 && bytes[end - 2] == '\r' && bytes[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && bytes[end - 1] == '\n') {
                end -= 1;
            }
            Part part = new Part();
            int headerEnd = start;
            // Reads header lines up to the first empty one; a line without a colon after its first
            // character is skipped, and a repeated header keeps its last value.
            while (headerEnd < end) {
                int lineEnd = headerEnd;
                while (lineEnd < end && bytes[lineEnd] != '\n') {
                    lineEnd++;
                }
                String line = new String(bytes, headerEnd, lineEnd - headerEnd, "ISO-8859-1").trim();
                // Math.min keeps headerEnd at end when the last header line has no newline, so the
                // data length below can't go negative.
                headerEnd = Math.min(lineEnd + 1, end);
                if (line.length() == 0) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon > 0) {
                    part.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            part.data = new byte[end - headerEnd];
            System.arraycopy(bytes, headerEnd, part.data, 0, part.data.length);
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int skipLineEnd(byte[] bytes, int pos) {
        while (pos < bytes.length && (bytes[pos] == ' ' || bytes[pos] == '\t')) {
            pos++;
        }
        if (pos < bytes.length && bytes[pos] == '\r') {
            pos++;
        }
        if (pos < bytes.length && bytes[pos] == '\n') {
            pos++;
        }
        return pos;
    }

    private static int indexOf(byte[] bytes, byte[] pattern, int from) {
        // Plain byte-by-byte search; gives -1 at once when the pattern is longer than what
        // remains.
        outer: for (int i = from; i <= bytes.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (bytes[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
