package org.garnetor.xml;

/**
 * A start or end element as read by a Tokenizer; attArr[0..attEnd) holds the attributes.
 */
public class Token {
    public byte type;
    public String localName;
    public String uri;
    public Attribute[] attArr = new Attribute[0];
    public int attEnd;

    public Token() {
    }

    /** Makes attArr[0..n) hold Attribute objects. */
    public void ensureCapacity(int n) {
        if (attArr.length < n) {
            Attribute[] a = new Attribute[n];
            System.arraycopy(attArr, 0, a, 0, attArr.length);
            attArr = a;
        }
        for (int i = 0; i < n; i++) {
            if (attArr[i] == null) {
                attArr[i] = new Attribute();
            }
        }
    }

    public void writeTo(Token t) {
        t.type = type;
        t.localName = localName;
        t.uri = uri;
        t.ensureCapacity(attEnd);
        t.attEnd = attEnd;
        for (int i = 0; i < attEnd; i++) {
            Attribute s = attArr[i];
            Attribute d = t.attArr[i];
            d.localName = s.localName;
            d.uri = s.uri;
            d.prefix = s.prefix;
            d.qName = s.qName;
            d.value = s.value;
        }
    }

    /**
     * Returns the value of the attribute, or null. A null or empty namespace matches the
     * attributes written without a prefix (namespace declarations aside).
     */
    public String getAttributeValue(String namespace, String localName) {
        for (int i = 0; i < attEnd; i++) {
            Attribute a = attArr[i];
            if (!localName.equals(a.localName)) {
                continue;
            }
            if (namespace == null || namespace.length() == 0) {
                boolean noPrefix = a.qName == null ? a.prefix == null || a.prefix.length() == 0
                    : a.qName.indexOf(':') < 0;
                if (noPrefix && !"xmlns".equals(a.qName)) {
                    return a.value;
                }
            } else if (namespace.equals(a.uri)) {
                return a.value;
            }
        }
        return null;
    }

    public String getLocalName() {
        return localName;
    }

    public void clear() {
        type = 0;
        localName = null;
        uri = null;
        attEnd = 0;
    }
}
