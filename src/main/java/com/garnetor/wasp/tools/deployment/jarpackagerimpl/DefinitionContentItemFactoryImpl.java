package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItem;

import javax.wsdl.Definition;

/**
 * Creates DefinitionContentItems.
 */
public class DefinitionContentItemFactoryImpl {

    private static DefinitionContentItemFactoryImpl instance = new DefinitionContentItemFactoryImpl();

    public static DefinitionContentItemFactoryImpl instance() {
        return instance;
    }

    /**
     * @param pathPrefix directory inside the package's wsdl directory; null or "" for none
     */
    public DefinitionContentItem create(String pathPrefix, Definition definition, String fileName) {
        return new DefinitionContentItemImpl(pathPrefix, definition, fileName);
    }
}
