package org.garnetor.transport.config;

/**
 * A transport entry of the configuration: &lt;transport name className classSpaceName preload&gt;.
 */
public interface TransportConfig {

    public String getName();

    public boolean getPreload();

    public String getClassSpaceName();

    public String getClassName();
}
