/*
 * Holds an ordered list of name/value header pairs with case-insensitive lookup, parses them from
 * ReadLine lines and writes them through WriteLine. Entries live in a growable array up to size,
 * and remove leaves null holes that every scan skips. getNames serves a cached unmodifiable name
 * set that appends, remove and clear mark stale. read clears the list, then merges repeated and
 * continued header lines into single entries.
 */
package com.garnetor.transport.util;

import com.garnetor.wasp.Constants;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Headers {

    class Header {
        public String name;
        public String value;
        
        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
    
    /**
     * Only indexes below size count; slots beyond it, including those left by clear, are ignored.
     */
    private Header[] headers;
    private int size;
    private Set names;
    private boolean dirtyNames = true;
    
    /** Builds headers from a map of header names to values */
    public Headers(Map fromMap) {
        headers = new Header[fromMap.size()];
        size = 0;
        Iterator i = fromMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            headers[size] = new Header((String)entry.getKey(), (String)entry.getValue());
            size++;
        }
    }

    public Headers(int initialSize) {
        headers = new Header[initialSize];
        size = 0;
    }
    
    public Set getNames() {
        if (!dirtyNames) return names;
        names = new HashSet(size);
        for (int i = 0; i < size; i++) {
            if (headers[i] != null) {
                names.add(headers[i].name);
            }
        }
        names = Collections.unmodifiableSet(names);
        dirtyNames = false;
        return names;
    }
    
    /** Note: lookup is case insensitive */
    public String get(String name) {
        for (int i = 0; i < size; i++) {
            if (
                headers[i] != null &&
                headers[i].name.equalsIgnoreCase(name)
            ) {
                return headers[i].value;
            }
        }
        return null;
    }
    
    /**
     * Replaces the value of the first case-insensitive match and keeps its original spelling;
     * otherwise it appends. Only the append path changes the names, so only it marks the cache
     * stale.
     */
    public void set(String name, String value) {
        for (int i = 0; i < size; i++) {
            if (
                headers[i] != null && 
                headers[i].name.equalsIgnoreCase(name)
            ) {
                headers[i].value = value;
                return;
            }
        }
        checkBufferSize();
        headers[size++] = new Header(name, value);
        dirtyNames = true;
    }

    public void remove(String name) {
        for (int i = 0; i < size; i++) {
            if (
                headers[i] != null && 
                headers[i].name.equalsIgnoreCase(name)
            ) {
                headers[i] = null;
                dirtyNames = true;
                break;
            }
        }
        // Trims trailing holes. With A, B and C, removing B leaves A, a hole, then C, with size 3.
        // Removing C then nulls the last slot, and the trim drops size to 1.
        for (int i = size - 1; i >= 0; i--) {
            if (headers[i] == null) size--;
            else return;
        }
    }
    
    public void clear() {
        size = 0;
        dirtyNames = true;
    }
    
    /**
     * Appends value to the last matching entry, joined by CRLF when newLine is true and joined
     * directly for continuation lines; with no match it adds a new entry.
     */
    private void add(String name, String value, boolean newLine) {
        for (int i = size - 1; i >= 0; i--) {
            if (
                headers[i] != null && 
                headers[i].name.equalsIgnoreCase(name)
            ) {
                StringBuffer buffer = new StringBuffer(headers[i].value.length() + 2 + value.length());
                buffer.append(headers[i].value);
                if (newLine) {
                    buffer.append('\r');
                    buffer.append('\n');
                }
                buffer.append(value);
                value = buffer.toString();
                headers[i].value = value;
                return;
            }
        }
        checkBufferSize();
        headers[size++] = new Header(name, value);
        dirtyNames = true;
    }
    
    private void checkBufferSize() {
        if (size >= headers.length) {
            // Doubles capacity, with a minimum of one so that a zero-length array can still grow.
            Header[] newHeaders = new Header[Math.max(headers.length * 2, 1)];
            for (int i = 0; i < headers.length; i++) {
                newHeaders[i] = headers[i];
            }
            headers = newHeaders;
        }
    }
    
    public void read(ReadLine input) throws IOException {
        String headerName = null;
        String headerValue = null;
        
        clear();
        
        while (true) {
            
            input.read();

            // An empty line ends the header block; ReadLine drops CR and LF, so a bare CRLF gives
            // a count of zero.
            if (input.count == 0) return; // done with headers
            
            // LWS support
            if ((input.buffer[0] == SPACE) || (input.buffer[0] == HT)) {
                // A line starting with space or tab continues the previous header and is appended
                // whole, leading whitespace included; before any header it is malformed.
                if (headerName == null) {
                    throw new IOException("Malformed header line: '" + new String(input.buffer, Constants.UTF_8) + "'");
                }
                headerValue = new String(input.buffer, 0, 0, input.count);
                add(headerName, headerValue, false);                
                continue;
            }
            
            int colon = 0;
            while (colon < input.count) {
                if (input.buffer[colon] == COLON) {
                    break;
                }
                colon ++;
            }

            if (colon >= input.count) {
                throw new IOException("Malformed header line: '" + new String(input.buffer, Constants.UTF_8) + "'");
            }
            
            // Each byte becomes one char with a zero high byte, so header bytes map straight to
            // Latin-1 characters.
            headerName = new String(input.buffer, 0, 0, colon);
            
            // Skips spaces and tabs after the colon, so "Accept:  a" yields the value "a". A later
            // "accept: b" line merges into "a", CRLF, "b" under the first spelling.
            int value = colon + 1;
            while (
                value < input.count && (
                (input.buffer[value] == SPACE) ||
                (input.buffer[value] == HT))
            ) {
                value ++;
            }

            headerValue = new String(input.buffer, 0, value, input.count - value);

            add(headerName, headerValue, true);
        }
    }
    
    public void write(WriteLine output) throws IOException {
        for (int i = 0; i < size; i++) {
            if (headers[i] != null && headers[i].name != null && headers[i].value != null) {
                output.writeHeader(headers[i].name, headers[i].value);
            }
        }
        // A null array with true follows the last header; entries with a null name or value are
        // skipped above.
        output.write((byte[]) null, true);
    }
    
    public static byte HT        = (byte) 9;
    public static byte SPACE     = (byte) 32;
    public static byte COLON     = (byte) 58;

}
