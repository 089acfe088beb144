/*
 * Describes a reference to another deployment package: the referred QName, a required version, an
 * optional Endpoint location and a descriptor object for the referred package. Each field starts
 * null and is set on its own, with no link checked between them.
 */
package com.ixretia.wasp.dd;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.Version;

public class DependencyImpl extends DeploymentPartDImpl implements Dependency {
    private QName referredName;
    private Version requiredVersion;
    private Endpoint location;
    private DeploymentDescriptor referredDeploymentDescriptor;

    public DependencyImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public QName getReferredName() {
        return referredName;
    }

    public void setReferredName(QName referredName) {
        this.referredName = referredName;
    }

    public Version getRequiredVersion() {
        return requiredVersion;
    }

    /**
     * Takes the version as text and wraps it in a VersionImpl, so the getter returns that object
     * rather than the string. How the text is parsed, and what happens on bad or null input, is up
     * to VersionImpl.
     */
    public void setRequiredVersion(String requiredVersion) {
        this.requiredVersion = new VersionImpl(requiredVersion);
    }

    public Endpoint getLocation() {
        return location;
    }

    public void setLocation(Endpoint location) {
        this.location = location;
    }

    public DeploymentDescriptor getReferredDeploymentDescriptor() {
        return referredDeploymentDescriptor;
    }

    public void setReferredDeploymentDescriptor(DeploymentDescriptor referredDeploymentDescriptor) {
        this.referredDeploymentDescriptor = referredDeploymentDescriptor;
    }
}
