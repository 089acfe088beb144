/*
 * Pairs a string name with a string value, each settable.
 */
package org.garnetor.wasp.config;

/**
 * A named setting.
 */
public interface Property {

    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);
}
