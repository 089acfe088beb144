package com.garnetor.config.accessor;

/**
 * Hears of configuration files found, changed and removed by a ConfigAccessor.
 */
public interface ConfigAccessorListener {

  void configAdded(ConfigAccessorEvent event) throws Exception;

  void configChanged(ConfigAccessorEvent event) throws Exception;

  void configRemoved(ConfigAccessorEvent event) throws Exception;
}
