package com.garnetor.wasp;

/**
 * The class spaces of the configuration can't be set up.
 */
public class ClassSpaceException extends Exception
{
  public ClassSpaceException( String message ) {
    super(message);
  }
}
