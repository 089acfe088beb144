/*
 * Models an element particle: a name, an optional Type, a nillable flag and a Java name, plus the
 * occurrence bounds it inherits. Setters store values as given without checks.
 */
package org.garnetor.xml.schema;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * An element declaration or an element particle of a type.
 */
public class Member extends RepeatableSchemaConstruct {
    private Type type;
    private boolean nillable;
    private String javaName;

    public Member() {
    }

    /**
     * Leaves the type null; setType can fill it later.
     */
    public Member(QName name) {
        super(name);
    }

    public Member(QName name, Type type) {
        super(name);
        this.type = type;
    }

    public ConstructType getConstructType() {
        return ConstructType.MEMBER;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isNillable() {
        return nillable;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public String getJavaName() {
        return javaName;
    }

    public void setJavaName(String javaName) {
        this.javaName = javaName;
    }

    /**
     * The type is dumped one indent deeper than the member; a type seen before prints only its
     * name.
     */
    protected void appendChildren(StringBuffer sb, int indent, Set visited) {
        if (type != null)
            sb.append(type.toIndentedString(indent, visited));
    }
}
