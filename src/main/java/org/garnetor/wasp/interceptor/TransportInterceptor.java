package org.garnetor.wasp.interceptor;

import org.garnetor.transport.Connection;

/**
 * An interceptor of the connections of a service endpoint: called with the connection before the
 * request is read (direction in) and after the response is written into its output message
 * (direction out), with the chain it stands in and its position there.
 */
public interface TransportInterceptor extends Interceptor {

    void intercept(Connection connection, InterceptorChain chain, int position);
}
