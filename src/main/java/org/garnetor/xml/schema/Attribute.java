/*
 * Models an attribute declaration that holds one Type, which may be null; its debug dump prints
 * that type one level deeper than the attribute line.
 */
package org.garnetor.xml.schema;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * An attribute declaration.
 */
public class Attribute extends SchemaConstruct {
    private Type type;

    public Attribute() {
    }

    public Attribute(QName name) {
        super(name);
    }

    public ConstructType getConstructType() {
        return ConstructType.ATTRIBUTE;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * A type already in visited prints only its name, which stops recursive types.
     */
    protected void appendChildren(StringBuffer sb, int indent, Set visited) {
        if (type != null)
            sb.append(type.toIndentedString(indent, visited));
    }
}
