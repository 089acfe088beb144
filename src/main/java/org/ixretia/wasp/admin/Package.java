package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * Names an installed package by its context, target namespace and name; two Packages with the
 * same three fields are equal.
 */
public class Package implements Serializable {
    public String context;
    public String targetNamespace;
    public String name;

    public Package() {}

    public Package(String context, String targetNamespace, String name) {
        this.context = context;
        this.targetNamespace = targetNamespace;
        this.name = name;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Package)) return false;
        Package p = (Package) o;
        return java.util.Objects.equals(context, p.context) && java.util.Objects.equals(targetNamespace, p.targetNamespace)
            && java.util.Objects.equals(name, p.name);
    }

    public int hashCode() {
        return java.util.Objects.hash(context, targetNamespace, name);
    }

    public String toString() {
        return "[" + context + "][" + targetNamespace + "][" + name + "]";
    }
}
