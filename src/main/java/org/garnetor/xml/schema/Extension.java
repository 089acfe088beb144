package org.garnetor.xml.schema;

import java.io.Serializable;

/**
 * Information attached to a Type under a key; see Type.setExtension.
 */
public class Extension implements Serializable {
    public Extension() {
    }
}
