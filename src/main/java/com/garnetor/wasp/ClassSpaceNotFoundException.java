package com.garnetor.wasp;

/**
 * No class space is known under the name asked for.
 */
public class ClassSpaceNotFoundException extends RuntimeException
{
  public ClassSpaceNotFoundException( String name ) {
    super(name);
  }
}
