/*
 * A connection on the client side whose timeout the caller can set.
 */
package org.garnetor.transport.client;

import org.garnetor.transport.Connection;

public interface ClientConnection extends Connection {

    public void setTimeout(int time);
}
