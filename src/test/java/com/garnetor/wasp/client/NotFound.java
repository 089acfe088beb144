package com.garnetor.wasp.client;

/** The declared exception of the stub test's service. */
public class NotFound extends Exception {
    public NotFound(String message) {
        super(message);
    }
}
