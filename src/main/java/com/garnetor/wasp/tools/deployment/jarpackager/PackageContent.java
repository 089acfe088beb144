package com.garnetor.wasp.tools.deployment.jarpackager;

import java.util.List;

/**
 * What a server package holds: beside the client content, WSDLs and libraries.
 */
public interface PackageContent extends ClientPackageContent {

    void addWSDL(DefinitionContentItem item);

    /**
     * Gets the list of DefinitionContentItems.
     */
    List getWSDLs();

    void addLib(ContentItem item);

    /**
     * Gets the list of library ContentItems.
     */
    List getLibs();
}
