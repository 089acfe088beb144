/*
 * Supplies DeployTool instances through the DeployToolFactory interface; newDeployTool returns
 * whatever DeployToolImpl.create() produces.
 */
package com.garnetor.wasp.tools.deployment.deploytool;

import org.garnetor.wasp.tools.deployment.deploytool.DeployTool;
import org.garnetor.wasp.tools.deployment.deploytool.DeployToolFactory;

public class DeployToolFactoryImpl implements DeployToolFactory {

    public DeployTool newDeployTool() {
        return DeployToolImpl.create();
    }

    public DeployToolFactoryImpl() {
    }
}
