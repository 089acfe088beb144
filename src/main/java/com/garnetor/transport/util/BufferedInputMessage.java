/*
 * Wraps an InputMessage and, once fill is called, holds its whole body in memory, plus a snapshot
 * of its headers if asked. Both can then be read without going back to the source. Until headers
 * are saved, every header getter delegates to the wrapped message; afterwards they answer from the
 * snapshot through exact-case map lookups.
 */
package com.garnetor.transport.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;

public class BufferedInputMessage extends InputMessageWrapper {
    /**
     * Default starting size and the fixed step by which fill grows its buffer.
     */
    private static final int BUFFER_RESIZE = 2000;

    private int initialBufferSize;
    private HashMap headers;

    public BufferedInputMessage(InputMessage im){
        this(im, BUFFER_RESIZE);
    }

    public BufferedInputMessage(InputMessage im, int bufferSize){
        super(im);
        initialBufferSize = bufferSize;
    }
    
    /**
        @param saveHeaders set to true if headers are to be buffered
    */
    public void fill(boolean saveHeaders) throws IOException {
        
        if(saveHeaders){
            Set headerNames = getWrappedMessage().getHeaderNames();
            headers = new HashMap(headerNames.size());
            Iterator nameIterator = headerNames.iterator();
            while(nameIterator.hasNext()){
                String name = (String)nameIterator.next();
                headers.put(name, getWrappedMessage().getStringHeader(name));
            }
        }
        
        // Reads until end of stream and grows by BUFFER_RESIZE as soon as the buffer fills, so
        // every read has room. With a 2000-byte start and a 4500-byte body, the buffer grows to
        // 4000, then 6000, and 4500 bytes are kept.
        byte[] temp = new byte[initialBufferSize];
        int offset = 0;
        int ret;

        while((ret = getWrappedStream().read(temp, offset, temp.length - offset)) >= 0){
            offset += ret;
            if(offset >= temp.length){
                byte[] newTemp = new byte[temp.length + BUFFER_RESIZE];
                System.arraycopy(temp, 0, newTemp, 0, temp.length);
                temp = newTemp;
            }
        }      
        
        // Later reads of the wrapped stream come from the buffered copy, limited to the bytes
        // actually read.
        setWrappedStream(new ByteArrayInputStream(temp, 0, offset));
    }

    public Set getHeaderNames() throws IOException {
        if (headers == null) {
            return getWrappedMessage().getHeaderNames();
        } else {
            return headers.keySet();
        }        
    }

    public String getContentType() throws IOException {
        if (headers == null) {
            return getWrappedMessage().getContentType();
        } else {
            // Only the exact key "content-type" is found in the snapshot.
            return (String) headers.get("content-type");
        }
    }

    public String getStringHeader(String name) throws IOException {
        if (headers == null) {
            return getWrappedMessage().getStringHeader(name);
        } else {
            return (String) headers.get(name);
        }
    }

    public int getIntHeader(String name) throws IOException {
        if (headers == null) {
            return getWrappedMessage().getIntHeader(name);
        } else {
            String value = (String) headers.get(name);
            // A header absent from the snapshot gives -1, as it does in getDateHeader below; a
            // non-numeric value throws NumberFormatException.
            if (value == null) return -1;
            else return Integer.parseInt(value);
        }
    }

    public long getDateHeader(String name) throws IOException {
        if (headers == null) {
            return getWrappedMessage().getDateHeader(name);
        } else {
            String value = (String) headers.get(name);
            if (value == null) return -1;
            else return Date.parse(value);
        }
    }
}
