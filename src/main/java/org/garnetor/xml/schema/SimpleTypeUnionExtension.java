package org.garnetor.xml.schema;

/**
 * The member types of a union type.
 */
public class SimpleTypeUnionExtension extends Extension {
    private Type[] memberTypes;

    public SimpleTypeUnionExtension(Type[] memberTypes) {
        this.memberTypes = memberTypes;
    }

    public Type[] getMemberTypes() {
        return memberTypes;
    }
}
