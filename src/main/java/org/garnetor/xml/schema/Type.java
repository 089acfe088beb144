/*
 * Models one schema type, group or compositor as a mutable node: a kind code, an optional base
 * type with a flag telling extension from restriction, attributes, attribute groups, particles, a
 * flattened members array, keyed extensions and Java mapping data. Lists are created on first add,
 * and getters return a fresh array or null. clone copies the lists and the extension map but
 * shares the objects in them.
 */
package org.garnetor.xml.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A type definition, a model group or a compositor. Its kind is one of the codes below; the simple
 * family has bit 0x10 set, the complex family bit 0x20.
 */
public class Type extends RepeatableSchemaConstruct {
    public static final short UNSET = 0;
    /**
     * Codes 16 to 20 all have bit 0x10 set, so kind & 0x10 picks this family,
     * COMPLEX_SIMPLE_CONTENT included.
     */
    public static final short SIMPLE = 16;
    public static final short SIMPLE_LIST = 17;
    public static final short SIMPLE_UNION = 18;
    public static final short COMPLEX_SIMPLE_CONTENT = 19;
    public static final short ENUMERATION = 20;
    /**
     * Codes 33 to 39 have bit 0x20 set and not 0x10; for example CHOICE, 38, is 0x26.
     */
    public static final short STRUCTURE = 33;
    public static final short ARRAY = 34;
    public static final short SEQUENCE = 35;
    public static final short GROUP = 36;
    public static final short ALL = 37;
    public static final short CHOICE = 38;
    public static final short ANY = 39;

    /**
     * Starts as UNSET; setKind accepts any short without checking it against the codes.
     */
    private short kind;
    private Type baseType;
    /**
     * With a base type, false means restriction; without one, the flag is ignored.
     */
    private boolean inheritedByExtension;
    private boolean mixed;
    private List attributes;
    private List attributeGroups;
    private List subconstructs;
    /**
     * Kept apart from subconstructs: setMembers stores the caller's array itself and getMembers
     * hands it back, so changes made through either show in both.
     */
    private Member[] members;
    private Map extensions;
    private String javaTypeName;
    private int dimensions;

    /**
     * An anonymous type.
     */
    public Type() {
    }

    public Type(QName name) {
        super(name);
    }

    public ConstructType getConstructType() {
        return ConstructType.TYPE;
    }

    public short getKind() {
        return kind;
    }

    public void setKind(short kind) {
        this.kind = kind;
    }

    public Type getBaseType() {
        return baseType;
    }

    public void setBaseType(Type baseType) {
        this.baseType = baseType;
    }

    public boolean isInheritedByExtension() {
        return inheritedByExtension;
    }

    public void setInheritedByExtension(boolean inheritedByExtension) {
        this.inheritedByExtension = inheritedByExtension;
    }

    /**
     * A type with a base type that it doesn't extend restricts it.
     */
    public boolean isInheritedByRestriction() {
        // Example: baseType set and flag false gives true; no base type gives false whatever the
        // flag.
        return baseType != null && !inheritedByExtension;
    }

    public boolean isMixed() {
        return mixed;
    }

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    public void addAttribute(Attribute attribute) {
        if (attributes == null)
            attributes = new ArrayList();
        attributes.add(attribute);
        // The parent link lets the attribute's parseQName fall back to this type's prefixes.
        attribute.setParent(this);
    }

    /**
     * @return the attributes, or null if there are none
     */
    public Attribute[] getAttributes() {
        return attributes == null ? null : (Attribute[]) attributes.toArray(new Attribute[attributes.size()]);
    }

    public void addAttributeGroup(AttributeGroup attributeGroup) {
        if (attributeGroups == null)
            attributeGroups = new ArrayList();
        // Unlike attributes, groups get no parent link.
        attributeGroups.add(attributeGroup);
    }

    public AttributeGroup[] getAttributeGroups() {
        return attributeGroups == null ? null : (AttributeGroup[]) attributeGroups.toArray(new AttributeGroup[attributeGroups.size()]);
    }

    /**
     * Adds a particle: a Member or a nested Type.
     */
    public void addSubconstruct(SchemaConstruct subconstruct) {
        if (subconstructs == null)
            subconstructs = new ArrayList();
        subconstructs.add(subconstruct);
    }

    /**
     * @return the particles in document order, or null if there are none
     */
    public SchemaConstruct[] getSubconstructs() {
        return subconstructs == null ? null : (SchemaConstruct[]) subconstructs.toArray(new SchemaConstruct[subconstructs.size()]);
    }

    public void setSubconstructs(SchemaConstruct[] subconstructs) {
        // Wrapped in a new ArrayList because the fixed-size list from Arrays.asList would make a
        // later addSubconstruct throw; null clears the particles.
        this.subconstructs = subconstructs == null ? null : new ArrayList(java.util.Arrays.asList(subconstructs));
    }

    /**
     * The element members of the type, with nested compositors flattened.
     */
    public Member[] getMembers() {
        // Null until setMembers is called; nothing here derives it from the subconstructs.
        return members;
    }

    public void setMembers(Member[] members) {
        this.members = members;
    }

    public Extension getExtension(String key) {
        return extensions == null ? null : (Extension) extensions.get(key);
    }

    public void setExtension(String key, Extension extension) {
        if (extensions == null)
            extensions = new HashMap(5);
        extensions.put(key, extension);
    }

    /**
     * @return the keys of the extensions set on this type
     */
    public Iterator getExtensionTypes() {
        // The keys are copied so removing through the iterator can't drop extensions; with no map
        // it is an empty iterator, never null.
        return extensions == null ? new ArrayList().iterator() : new ArrayList(extensions.keySet()).iterator();
    }

    public String getJavaTypeName() {
        return javaTypeName;
    }

    public void setJavaTypeName(String javaTypeName) {
        this.javaTypeName = javaTypeName;
    }

    public int getDimensions() {
        return dimensions;
    }

    public void setDimensions(int dimensions) {
        this.dimensions = dimensions;
    }

    /**
     * Dump order is base type, attributes, then particles; attribute groups and members are left
     * out.
     */
    protected void appendChildren(StringBuffer sb, int indent, Set visited) {
        if (baseType != null)
            sb.append(baseType.toIndentedString(indent, visited));
        if (attributes != null)
            for (Iterator i = attributes.iterator(); i.hasNext(); )
                sb.append(((SchemaConstruct) i.next()).toIndentedString(indent, visited));
        if (subconstructs != null)
            for (Iterator i = subconstructs.iterator(); i.hasNext(); )
                sb.append(((SchemaConstruct) i.next()).toIndentedString(indent, visited));
    }

    /**
     * The lists and extension map are copied so adds on the clone stay local; the members array,
     * base type and the objects inside the lists stay shared.
     */
    public Object clone() {
        Type t = (Type) super.clone();
        if (attributes != null)
            t.attributes = new ArrayList(attributes);
        if (attributeGroups != null)
            t.attributeGroups = new ArrayList(attributeGroups);
        if (subconstructs != null)
            t.subconstructs = new ArrayList(subconstructs);
        if (extensions != null)
            t.extensions = new HashMap(extensions);
        return t;
    }
}
