/*
 * Describes one header instance by its name, class name and class space name.
 */
package org.garnetor.xmlrpc.config;

public interface HeaderInstanceConfig {

    public String getName();

    public String getClassName();

    public String getClassSpaceName();
}
