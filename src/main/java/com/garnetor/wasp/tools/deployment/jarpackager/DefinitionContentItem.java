package com.garnetor.wasp.tools.deployment.jarpackager;

import javax.wsdl.Definition;

/**
 * A WSDL definition put into a package.
 */
public interface DefinitionContentItem extends ContentItem {

    Definition getDefinition();
}
