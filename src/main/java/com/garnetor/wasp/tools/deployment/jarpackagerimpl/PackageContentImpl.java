/*
 * Holds the descriptor and the four item lists that PackageCreatorImpl reads when writing a jar;
 * each list keeps items in the order added, duplicates included.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;

import java.util.List;
import java.util.Vector;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * Content of a server or client package, in the order it was added.
 */
public class PackageContentImpl implements PackageContent {

    /**
     * Stays null until set, and PackageCreatorImpl refuses to write content whose descriptor is
     * null.
     */
    private DeploymentDescriptor dd;
    private List classes = new Vector();
    private List otherFiles = new Vector();
    private List wsdls = new Vector();
    private List libs = new Vector();

    public DeploymentDescriptor getDeploymentDescriptor() {
        return dd;
    }

    public void setDeploymentDescriptor(DeploymentDescriptor dd) {
        this.dd = dd;
    }

    public void addClass(ContentItem item) {
        classes.add(item);
    }

    /**
     * Returns the live list, not a copy, so a caller's changes to it change this content; the
     * other getters do the same.
     */
    public List getClasses() {
        return classes;
    }

    public void addOtherFile(ContentItem item) {
        otherFiles.add(item);
    }

    public List getOtherFiles() {
        return otherFiles;
    }

    public void addWSDL(DefinitionContentItem item) {
        wsdls.add(item);
    }

    public List getWSDLs() {
        return wsdls;
    }

    public void addLib(ContentItem item) {
        libs.add(item);
    }

    public List getLibs() {
        return libs;
    }
}
