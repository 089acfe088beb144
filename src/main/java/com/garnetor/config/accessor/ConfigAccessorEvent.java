package com.garnetor.config.accessor;

import java.net.URL;

/**
 * A configuration file added (action 1), changed (2) or removed (3) - the listener method
 * called tells which - with the path of its application
 * relative to the applications' directory.
 */
public class ConfigAccessorEvent {
  private URL configURL;
  private String appRelativePath;

  public ConfigAccessorEvent(int action, URL configURL, String appRelativePath) {
    this.configURL = configURL;
    this.appRelativePath = appRelativePath;
  }

  public URL getConfigURL() {
    return configURL;
  }

  public String getAppRelativePath() {
    return appRelativePath;
  }
}
