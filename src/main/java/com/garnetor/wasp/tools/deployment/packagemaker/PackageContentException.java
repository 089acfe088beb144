package com.garnetor.wasp.tools.deployment.packagemaker;

/**
 * Thrown when the content of a package cannot be prepared.
 */
public class PackageContentException extends Exception {
  /**
   * The message is passed unchanged to Exception.
   */
  public PackageContentException(String mess) {
    super( mess);
  }
}
