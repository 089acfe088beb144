/*
 * Holds an ordered list of configs for a documentable part; each config is a list of DOM elements
 * plus an override number. addConfig() creates a config and appends it in one call, while
 * createConfigImpl() and addConfig(ConfigImpl) split those two steps so a caller can fill a config
 * before adding it. Both lists are Vectors returned live, so callers see and change the same
 * contents.
 */
package com.ixretia.wasp.dd;

import java.util.List;
import java.util.Vector;

import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.w3c.dom.Element;

public class ConfigurationImpl extends DeploymentPartDImpl implements Configuration {

    /**
     * One config: DOM elements copied into the server's configuration.
     */
    public class ConfigImpl implements Config {
        /**
         * Defaults to 0, and its values are not interpreted here.
         */
        private int override;
        private List elements = new Vector();

        public int getOverride() {
            return override;
        }

        public void setOverride(int override) {
            this.override = override;
        }

        public List getElements() {
            return elements;
        }

        public void addElement(Element element) {
            elements.add(element);
        }
    }

    private List configs = new Vector();

    public ConfigurationImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ConfigurationImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public List getConfigs() {
        return configs;
    }

    public Config addConfig() {
        ConfigImpl config = createConfigImpl();
        addConfig(config);
        return config;
    }

    /**
     * Creates a config that is not yet added.
     */
    public ConfigImpl createConfigImpl() {
        return new ConfigImpl();
    }

    public void addConfig(ConfigImpl config) {
        configs.add(config);
    }
}
