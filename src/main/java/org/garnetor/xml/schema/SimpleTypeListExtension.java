package org.garnetor.xml.schema;

/**
 * The item type of a list type.
 */
public class SimpleTypeListExtension extends Extension {
    private Type itemType;

    public SimpleTypeListExtension(Type itemType) {
        this.itemType = itemType;
    }

    public Type getItemType() {
        return itemType;
    }
}
