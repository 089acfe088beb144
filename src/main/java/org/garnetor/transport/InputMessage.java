package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Set;

public abstract class InputMessage extends InputStream implements Message {
    /**
     * Return the status code of the message.
     *
     * @return int  The status code.
     */
    public abstract int getStatusCode() throws IOException;

    /**
     * Get the set of header names that might have values in this message.
     * @return Set    A set of header names that might have values in this message.
     */
    public abstract Set getHeaderNames() throws IOException;

    /**
     * Get the content type of this message.
     * @return String The content type or null if the header is not defined.
     */
    public String getContentType() throws IOException
    {
	// The lower-case name only matches "Content-type" from OutputMessage if getStringHeader
	// compares names ignoring case.
	return getStringHeader("content-type");
    }

    /**
     * Get the string value of the specified header
     * @param  name   A header name
     * @return String Return value as a string or null if the header is not defined.
     */
    public abstract String getStringHeader(String name) throws IOException;

    /**
     * Get the integer value of the specified header. 
     * @param  name   A header name
     * @return int    Return value as a integer or -1 if the header is not defined.
     */
    public int getIntHeader(String name) throws IOException
    {
	String h = getStringHeader(name);
	// A header holding "-1" also returns -1, so callers cannot tell it from an absent header.
	if (h == null) return -1;
	// A present but non-numeric value, e.g. "abc", throws NumberFormatException rather than
	// returning -1.
	return Integer.parseInt( h );
    }

    /**
     * Get the date value of the specified header. It is the time in milliseconds
     * from Epoch or -1 if the header is not defined.
     * @param  name   A header name
     * @return long   Return value in milliseconds from Epoch or -1 if the header
     *		  is not defined.
     */
    public long getDateHeader(String name) throws IOException
    {
	String h = getStringHeader(name);
	if (h == null) return -1;
	// An unparsable value throws IllegalArgumentException. "Thu, 01 Jan 1970 00:00:00 GMT" gives
	// 0.
	return Date.parse(h);
    }

    /**
     * This method is eligibile only for instances of "multipart" messages: %multi/*
     */
    public String getMultipartType() throws IOException
    {
	// Returns null unless a subclass overrides it.
	return null;	
    }

    /**
     * This method is eligibile only for instances of "multipart" messages: %multi/*
     */
    public boolean nextPart() throws IOException
    {
	// By default there is no further part, so a loop over nextPart ends at once.
	return false;
    }
}
