package org.garnetor.webservice.client;

/**
 * AsyncReceipt represents an asynchronous invocation - it may not be done yet at time user receives
 * it.
 */
public interface AsyncReceipt {
    /**
     * Waits up to the given timeout for the invocation to finish.
     */
    public boolean finish(long timeout);

    /**
     * Checks if the invocation has already finished.
     */
    public boolean isFinished();
}
