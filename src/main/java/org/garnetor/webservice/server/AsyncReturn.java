/*
 * Callback an asynchronous service uses to report completion, failure or finished state.
 */
package org.garnetor.webservice.server;

/**
 * Callback interface for AsyncService.
 */
public interface AsyncReturn {
    public void finish();
    public void throwException(Throwable err);
    public boolean isFinished();
}
