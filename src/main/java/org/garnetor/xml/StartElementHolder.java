package org.garnetor.xml;

/** 
 * Holds start element info (attributes and namespace declarations) of an element
 *  written to XMLWriterReader. Should have better encapsulation - for now it is used by
 *  and was designed for XMLWriterReader only
 */
class StartElementHolder {
    private static final int INITIAL_ATTR_ARRAY_SIZE = 8; // TODO: tune
    private static final int ATTR_ARRAY_INCREMENT = 4; // TODO: tune
    private static final int INITIAL_NSR_ARRAY_SIZE = 8; // TODO: tune
    private static final int NSR_ARRAY_INCREMENT = 8; // TODO: tune


    /**
     * Both arrays start at fixed sizes. Attributes grow by 4 slots and namespaces by 8 pairs.
     */
    public StartElementHolder(String lName, String ns) {
        this.localname = lName;
        this.namespace = ns;
        attributes = new Attribute[INITIAL_ATTR_ARRAY_SIZE];
        // Namespace declarations are stored flat as pairs: prefix at an even index, URI at the
        // next odd index.
        definedNamespaces = new String[INITIAL_NSR_ARRAY_SIZE * 2]; // 2 cells needed for prefix/namespace
    }

    public String localname;
    public String namespace;

    // Writing side
    public Attribute[] attributes;
    public int attributesCount;
    public String[] definedNamespaces;
    /**
     * Counts array cells, not declarations, so it is always twice the number of declarations.
     */
    public int namespacesCount;
    /**
     * Index 0 holds the writer's local-namespace stack height and index 1 the
     * overwritten-namespace stack height, both taken when the element is entered.
     */
    public int[] parentNSStackPos = new int[2];
    public int parentElementPos;

    // Reading side
    public int[] rParentNSStackPos = new int[2];
    public int rParentElementPos;
    
    public void addAttribute(String name, String namespace, String prefix, String value) {
        // Grows one slot before the array is full.
        if (attributesCount == attributes.length - 1) {
            Attribute[] newArr = new Attribute[attributes.length + ATTR_ARRAY_INCREMENT];
            System.arraycopy(attributes, 0, newArr, 0, attributes.length);
            attributes = newArr;
        }
        Attribute newAttr = new Attribute();
        newAttr.localName = name;
        newAttr.uri = namespace;
        newAttr.prefix = prefix;
        // A null or empty prefix gives an unprefixed qName, for example "a" rather than ":a".
        newAttr.qName = (prefix != null && !prefix.equals("")) ? prefix + ":" + name : name;
        newAttr.value = value;
        attributes[attributesCount++] = newAttr;
    }

    public void addNamespace(String prefix, String namespace) {
        // Grows while at least two free cells remain, so the prefix/URI pair below always fits.
        if (namespacesCount >= definedNamespaces.length - 1) {
            String[] newArr = new String[definedNamespaces.length + NSR_ARRAY_INCREMENT * 2];
            System.arraycopy(definedNamespaces, 0, newArr, 0, definedNamespaces.length);
            definedNamespaces = newArr;
        }
        definedNamespaces[namespacesCount++] = prefix;
        definedNamespaces[namespacesCount++] = namespace;
    }
}
