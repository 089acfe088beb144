/*
 * A module is a DeploymentPartNICImpl with no added state: a name, an implementation class and its
 * own configuration, without documentation.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Module;

public class ModuleImpl extends DeploymentPartNICImpl implements Module {

    public ModuleImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public ModuleImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }
}
