/*
 * Pairs a schema's namespace URI with its location; both are plain strings that are set
 * independently and stay null until set. DescriptorHelper treats a nested processing with at least
 * one schema as a schema processing.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.Schema;

public class SchemaImpl extends DeploymentPartImpl implements Schema {
    private String namespaceURI;
    private String schemaLocation;

    public SchemaImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public void setNamespaceURI(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    public String getSchemaLocation() {
        return schemaLocation;
    }

    public void setSchemaLocation(String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }
}
