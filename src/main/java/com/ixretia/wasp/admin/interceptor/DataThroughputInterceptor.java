package com.ixretia.wasp.admin.interceptor;

import com.garnetor.wasp.interceptor.DebugInterceptor;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;

/**
 * Counts the requests of the endpoints that have a record and the bytes they receive and send.
 * One instance serves all endpoints; the records are kept per binding URI path.
 */
public class DataThroughputInterceptor implements TransportInterceptor {

    private static Hashtable records = new Hashtable();

    /**
     * Connections already seen on their way in; the next call for one is its way out.
     */
    private final Map seen = Collections.synchronizedMap(new WeakHashMap());

    public void load(Configurable config) {
    }

    public void destroy() {
    }

    /**
     * On the way in, counts the request and wraps its input and output messages so that every
     * byte read or written is counted.
     */
    public void intercept(Connection connection, InterceptorChain chain, int position) {
        if (seen.remove(connection) != null)
            return;
        ServiceEndpointThroughputLog record = getRecord(connection.getURI().getPath());
        if (record == null)
            return;
        seen.put(connection, Boolean.TRUE);
        synchronized (record) {
            record.requests++;
        }
        if (connection.getInputMessage() != null)
            connection.setInputMessage(new DebugInterceptor.CopyingInputMessage(connection.getInputMessage(), new Counter(record, true)));
        if (connection.getOutputMessage() != null)
            connection.setOutputMessage(new DebugInterceptor.CopyingOutputMessage(connection.getOutputMessage(), new Counter(record, false)));
    }

    /**
     * The record of the path, or null when none was started.
     */
    public static ServiceEndpointThroughputLog getRecord(String path) {
        return (ServiceEndpointThroughputLog) records.get(path);
    }

    /**
     * Starts a record for the path; an existing one is kept.
     */
    public static void addRecord(String path) {
        synchronized (records) {
            if (!records.containsKey(path))
                records.put(path, new ServiceEndpointThroughputLog(path));
        }
    }

    public static void removeRecord(String path) {
        records.remove(path);
    }

    /**
     * Sets the counts of the path's record back to zero.
     */
    public static void resetRecord(String path) {
        ServiceEndpointThroughputLog record = getRecord(path);
        if (record != null) {
            synchronized (record) {
                record.since = System.currentTimeMillis();
                record.requests = 0;
                record.bytesIn = 0;
                record.bytesOut = 0;
            }
        }
    }

    /**
     * Adds the bytes written to it to the incoming or outgoing count of a record.
     */
    static class Counter extends OutputStream {
        private final ServiceEndpointThroughputLog record;
        private final boolean in;

        Counter(ServiceEndpointThroughputLog record, boolean in) {
            this.record = record;
            this.in = in;
        }

        public void write(int b) {
            write(null, 0, 1);
        }

        public void write(byte[] b, int off, int len) {
            synchronized (record) {
                if (in)
                    record.bytesIn += len;
                else
                    record.bytesOut += len;
            }
        }
    }
}
