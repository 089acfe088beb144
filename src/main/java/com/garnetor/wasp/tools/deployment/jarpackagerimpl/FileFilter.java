package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

/**
 * Decides whether a file name matches a pattern.
 */
public interface FileFilter {

    boolean accepts(String fileName, String pattern);
}
