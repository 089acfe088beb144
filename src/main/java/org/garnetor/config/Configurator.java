/*
 * Declares a configuration source that is initialized from a map of environment parameters,
 * optionally in server mode, then finds entries by id, by type and name, or by proxy.
 */
package org.garnetor.config;

import java.util.Map;

public interface Configurator {

    public void init(Map envParams);

    public void init(Map envParams, boolean isServer);

    public void destroy();

    public Configurable getConfigurable(String id);

    public Configurable getConfigurable(String type, String name);

    public Configurable getConfigurable(Object proxy);

    public void flush();

    public Configurable[] getTopEntries(String type);

    public String getWaspLocation();

    public void update();
}
