package com.garnetor.config.accessor;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

/**
 * Finds the configuration files of the applications under a directory and tells its listeners
 * when one is added, changed or removed.
 */
public interface ConfigAccessor {

  /**
   * @param wApp the applications' directory
   * @param configFilePatterns paths of the configuration files, relative to an application
   */
  void init(URL wApp, String[] configFilePatterns) throws IOException;

  /**
   * With a null config the listener hears of every file, else only of that one.
   */
  void addConfigAccessorListener(ConfigAccessorListener l, URL config);

  void removeConfigAccessorListener(ConfigAccessorListener l, URL config);

  Iterator getConfigFiles();

  /**
   * Looks for files added, changed or removed since the last look.
   */
  void update() throws IOException;
}
