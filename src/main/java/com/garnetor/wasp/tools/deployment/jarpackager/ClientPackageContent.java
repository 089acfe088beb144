package com.garnetor.wasp.tools.deployment.jarpackager;

import java.util.List;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * What a client package holds: its descriptor, classes and other files.
 */
public interface ClientPackageContent {

    DeploymentDescriptor getDeploymentDescriptor();

    void setDeploymentDescriptor(DeploymentDescriptor dd);

    void addClass(ContentItem item);

    /**
     * Gets the list of class ContentItems.
     */
    List getClasses();

    void addOtherFile(ContentItem item);

    /**
     * Gets the list of other ContentItems.
     */
    List getOtherFiles();
}
