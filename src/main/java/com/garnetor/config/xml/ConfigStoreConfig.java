package com.garnetor.config.xml;

/**
 * Settings of the ConfigStore module: milliseconds between saves (none when not positive) and
 * whether to save once more at JVM exit.
 */
public interface ConfigStoreConfig {

    int getSavingPeriod();

    boolean getShutdownHook();
}
