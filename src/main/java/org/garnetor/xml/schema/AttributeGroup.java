/*
 * Models a named attribute group holding a list of attributes and a list of nested groups.
 * Attributes get this group as parent, so their parseQName can fall back to the group's prefixes;
 * nested groups get no parent link. Both lists stay null until the first add.
 */
package org.garnetor.xml.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A named group of attributes.
 */
public class AttributeGroup extends SchemaConstruct {
    private List attributes;
    private List attributeGroups;

    public AttributeGroup(QName name) {
        super(name);
    }

    public ConstructType getConstructType() {
        return ConstructType.ATTRIBUTE_GROUP;
    }

    public void addAttribute(Attribute attribute) {
        if (attributes == null)
            attributes = new ArrayList();
        attributes.add(attribute);
        attribute.setParent(this);
    }

    /**
     * Returns null, not an empty array, when nothing was added; otherwise a new array on each
     * call.
     */
    public Attribute[] getAttributes() {
        return attributes == null ? null : (Attribute[]) attributes.toArray(new Attribute[attributes.size()]);
    }

    public void addAttributeGroup(AttributeGroup attributeGroup) {
        if (attributeGroups == null)
            attributeGroups = new ArrayList();
        attributeGroups.add(attributeGroup);
    }

    public AttributeGroup[] getAttributeGroups() {
        return attributeGroups == null ? null : (AttributeGroup[]) attributeGroups.toArray(new AttributeGroup[attributeGroups.size()]);
    }

    /**
     * The lists are copied so adds on the clone stay local, but the attributes and groups inside
     * them are shared.
     */
    public Object clone() {
        AttributeGroup g = (AttributeGroup) super.clone();
        if (attributes != null)
            g.attributes = new ArrayList(attributes);
        if (attributeGroups != null)
            g.attributeGroups = new ArrayList(attributeGroups);
        return g;
    }
}
