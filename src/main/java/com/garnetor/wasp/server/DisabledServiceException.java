package com.garnetor.wasp.server;

/**
 * The service instance is disabled and serves no call.
 */
public class DisabledServiceException extends Exception
{
    public DisabledServiceException(String message)
    {
        super(message);
    }
}
