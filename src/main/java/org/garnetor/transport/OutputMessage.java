package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class OutputMessage extends OutputStream implements Message {

    /**
     * Set the status code of the message.
     *
     * @param  code   The status code.
     */
    public abstract void setStatusCode(int code);

    /**
     * Set the content type for this message. It is eaquivalent to
     * calling setStringHeader("Content-type", type)
     * @param  type The content type.
     */
    public void setContentType(String type)
    {
	// The header is written as "Content-type" but read as "content-type", so both sides must treat
	// header names case-insensitively.
	setStringHeader("Content-type", type);
    }

    /**
     * Set the value for the specified header
     * @param  name  A header name
     * @param  value A header value
     */
    public abstract void setStringHeader(String name, String value);

    /**
     * Set the value for the specified header. This is eaquivalent
     * to calling java.lang.String.valueOf(int) and
     * setStringHeader(String, String).
     * @param  name  A header name
     * @param  value A header integer value
     */
    public void setIntHeader(String name, int value)
    {
	// Writes the decimal form, e.g. 42 becomes "42" and -1 becomes "-1".
	setStringHeader(name, String.valueOf(value));
    }

    /**
     * Set the Date value for the specified header. The date value is
     * in milliseconds from Epoch and is written in GMT.
     * @param  name  A header name
     * @param  time  A header Date value in miliseconds from Epoch
     */
    public void setDateHeader(String name, long time)
    {
	// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
	// English locale keeps day and month names fixed.
	SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
	// Without the GMT zone, the literal 'GMT' suffix would label local time. For example, 0 gives
	// "Thu, 01 Jan 1970 00:00:00 GMT".
	gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));	
	setStringHeader(name, gmtFrmt.format(new Date(time)));
    }

    /**
     * This method is eligibile only for instances of "multipart" messages: %multi/*
     */
    public void setMultipartType(String type) throws IOException
    {
    }

    /**
     * This method is eligibile only for instances of "multipart" messages: %multi/*
     */
    public void nextPart() throws IOException
    {
    }
}
