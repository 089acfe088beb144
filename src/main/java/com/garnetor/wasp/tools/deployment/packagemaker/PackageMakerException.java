package com.garnetor.wasp.tools.deployment.packagemaker;

/**
 * Basic exception in underline package maker. This exceptions is mostly content-unrelated
 * and thrown on some basic errors.
 */
public class PackageMakerException extends Exception {
  public PackageMakerException() {
  }

  /**
   * The message is passed unchanged to Exception.
   */
  public PackageMakerException(String mess) {
    super( mess);
  }
}
