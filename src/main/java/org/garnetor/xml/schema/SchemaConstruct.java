package org.garnetor.xml.schema;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Common part of the schema model: a named construct with its facets, the prefixes in scope where
 * it was declared, the construct it references (ref=) and the construct that owns it.
 */
public abstract class SchemaConstruct implements Serializable, Cloneable {
    /**
     * The kinds of constructs; compared with ==.
     */
    public static final class ConstructType implements Serializable {
        public static final ConstructType TYPE = new ConstructType("type");
        public static final ConstructType MEMBER = new ConstructType("member");
        public static final ConstructType ATTRIBUTE = new ConstructType("attribute");
        public static final ConstructType ATTRIBUTE_GROUP = new ConstructType("attributeGroup");

        private final String name;

        private ConstructType(String name) {
            this.name = name;
        }

        private Object readResolve() {
            if (TYPE.name.equals(name)) return TYPE;
            if (MEMBER.name.equals(name)) return MEMBER;
            if (ATTRIBUTE.name.equals(name)) return ATTRIBUTE;
            return ATTRIBUTE_GROUP;
        }

        public String toString() {
            return name;
        }
    }

    private QName name;
    private Map facets;
    private Map prefixNamespaceMapping;
    private SchemaConstruct referencedConstruct;
    private SchemaConstruct parent;

    protected SchemaConstruct() {
    }

    protected SchemaConstruct(QName name) {
        this.name = name;
    }

    public abstract ConstructType getConstructType();

    public QName getName() {
        return name;
    }

    public void setName(QName name) {
        this.name = name;
    }

    /**
     * QName of the facet (attribute) to its String value; null if none.
     */
    public Map getFacets() {
        return facets;
    }

    public void setFacets(Map facets) {
        this.facets = facets;
    }

    /**
     * Prefix to namespace URI; may be null.
     */
    public Map getPrefixNamespaceMapping() {
        return prefixNamespaceMapping;
    }

    public void setPrefixNamespaceMapping(Map prefixNamespaceMapping) {
        this.prefixNamespaceMapping = prefixNamespaceMapping;
    }

    public SchemaConstruct getReferencedConstruct() {
        return referencedConstruct;
    }

    public void setReferencedConstruct(SchemaConstruct referencedConstruct) {
        this.referencedConstruct = referencedConstruct;
    }

    public SchemaConstruct getParent() {
        return parent;
    }

    public void setParent(SchemaConstruct parent) {
        this.parent = parent;
    }

    /**
     * Expands a prefixed name with the prefixes in scope of this construct and of its parents.
     */
    public QName parseQName(String prefixed) {
        if (prefixed == null)
            return null;
        int colon = prefixed.indexOf(':');
        String prefix = colon < 0 ? "" : prefixed.substring(0, colon);
        String local = prefixed.substring(colon + 1);
        for (SchemaConstruct c = this; c != null; c = c.getParent()) {
            Map mapping = c.getPrefixNamespaceMapping();
            if (mapping != null && mapping.containsKey(prefix))
                return new QName((String) mapping.get(prefix), local);
        }
        return new QName("", local);
    }

    public String toIndentedString() {
        return toIndentedString(0, new java.util.HashSet());
    }

    /**
     * Debug dump; a construct already in visited is named only.
     */
    public String toIndentedString(int indent, Set visited) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < indent; i++)
            sb.append("  ");
        sb.append(getConstructType()).append(' ').append(name);
        if (!visited.add(this))
            return sb.append(" ...\n").toString();
        if (facets != null)
            sb.append(' ').append(facets);
        sb.append('\n');
        if (referencedConstruct != null)
            sb.append(referencedConstruct.toIndentedString(indent + 1, visited));
        appendChildren(sb, indent + 1, visited);
        return sb.toString();
    }

    /**
     * Adds the dump of the constructs this one holds.
     */
    protected void appendChildren(StringBuffer sb, int indent, Set visited) {
    }

    public String toString() {
        return getConstructType() + " " + name;
    }

    public Object clone() {
        try {
            SchemaConstruct c = (SchemaConstruct) super.clone();
            if (facets != null)
                c.facets = new HashMap(facets);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
