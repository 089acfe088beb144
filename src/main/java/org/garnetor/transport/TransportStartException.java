/*
 * Checked failure while starting a transport, carrying only its cause.
 */
package org.garnetor.transport;

public class TransportStartException extends Exception {

    public TransportStartException(Throwable cause) {
        super(cause);
    }
}
