/*
 * Declares, without implementing, a socket-like connection: open, close and release calls, a port,
 * properties, a timeout and an update interval, all left to subclasses. Data moves through the
 * public input and output fields, which callers use directly, and ext is an untyped public slot.
 */
package com.garnetor.transport.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Properties;

/** Socket-like connection with extensions such as properties,
timeouts and an update interval. */
public abstract class SocketEx {

    public InputStream    input;
    public OutputStream   output;
    public Object 	  ext;

    abstract public void release();
    abstract public void open() throws UnknownHostException, IOException;
    abstract public void close() throws IOException;
    abstract public void setProperties(Properties props);
    abstract public Properties getProperties();
    abstract public void setTimeout(int timeout) throws IOException;
    abstract public int getTimeout();
    abstract public int getPort();
    abstract public void setUpdateInterval(int milliseconds);
    abstract public int getUpdateInterval();

}
