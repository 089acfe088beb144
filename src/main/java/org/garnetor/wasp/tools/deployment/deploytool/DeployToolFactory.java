/*
 * Factory contract that produces DeployTool instances, plus a constant equal to this interface's
 * fully qualified name.
 */
package org.garnetor.wasp.tools.deployment.deploytool;

public interface DeployToolFactory {
    public static final String CONTEXT_DEPLOYTOOL_FACTORY =
        "org.garnetor.wasp.tools.deployment.deploytool.DeployToolFactory";

    /**
     * Creates new DeployTool.
     */
    public DeployTool newDeployTool();
}
