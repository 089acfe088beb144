package org.garnetor.xmlrpc;

import java.util.List;

/**
 * Any is suppose to represent data inserted in &lt;Body&gt; element of SOAP
 * message.
 *
 */
public interface Any {
    /**
     * Short constants for kinds of data.
     */
    public static final short KIND_UNKNOWN = 0;
    /**
     * Values for getKind, setKind, addMember and getMember. KIND_UNKNOWN takes 0, so the named
     * kinds must stay distinct and nonzero.
     */
    public static final short KIND_STRUCTURE = 1;
    public static final short KIND_ARRAY = 2;
    public static final short KIND_PRIMITIVE = 3;
    public static final short KIND_REFERENCE = 4;

    /**
     * Gets the name of this Any.
     *
     * @return data name
     */
    public String getName();

    /**
     * Gets namespace of this Any.
     *
     * @return name space URI
     */
    public String getNamespaceURI();

    /**
     * Sets name to Any.
     *
     * @param dataName Data Name
     */
    public void setName(String dataName);

    /**
     * Sets namespace URI of Any.
     *
     * @param namespaceURI namespace URI.
     */
    public void setNamespaceURI(String namespaceURI);

    /**
     * Gets name of type of this Any.
     *
     * @return name of type.
     */
    public String getTypeName();

    /**
     * Gets namespace of type of this Any.
     *
     * @return namespace URI.
     */
    public String getTypeNamespaceURI();

    /**
     * Set type of this Any.
     *
     * @param type type of data
     */
    public void setTypeName(String type);

    /**
     * Set namespace URI of the type of this Any.
     *
     * @param namespaceURI namespace of type of this Any.
     */
    public void setTypeNamespaceURI(String namespaceURI);

    /**
     * Tests whether this value is null.
     *
     * @return <code>true</code> if it is null, <code>false</code> otherwise.
     */
    public boolean isNull();

    /**
     * Gets the kind.
     *
     * @return the kind of Any.
     */
    public short getKind();

    /**
     * Sets the kind of the Any.
     *
     * @param kind kind of the Any.
     */
    public void setKind(short kind);

    /**
     * Gets list of members. Members are representing structure.
     *
     * @return List of members.
     */
    public List getMembersList ();

    /**
     * Adds the member of the specified kind to this Any.
     *
     * @param kind kind of new member.
     * @return Any the newly created Any.
     */
    public Any addMember(short kind);

    /**
     * Gets referee Any. This Any is actually not a reference. It is an Any
     * which is pointed by this Any in case KIND of this Any is reference.
     *
     * @return referee Any if KIND of this Any is reference or <code>null</code>
     * in other case.
     */
    public Any getReferee();

    /**
     * Sets referee Any. This Any is actually not a reference. It is an Any
     * which is pointed by this Any in case KIND of this Any is reference.
     *
     * @param referee referee Any if KIND of this Any is reference.
     */
    public void setReferee(Any referee);

    /**
     * Gets member of this Any with specified KIND and dimensions.
     *
     * @param kind kind of the member.
     * @param dimensions dimensions of the member.
     * @return the member of this Any.
     */
    public Any getMember(short kind, int[] dimensions);

    /**
     * Gets dimensions array of KIND_ARRAY Any
     *
     * @return the size of dimensions or null.
     */
    public int[] getDimensions();

    /**
     * Sets dimensions array for KIND_ARRAY Any
     */
    public void setDimensions(int[] dimensions);

    /**
     * The interface sets no conversion rule between these getters and what was stored through
     * setValue.
     */
    public boolean getBooleanValue();
    public int getIntValue();
    public float getFloatValue();
    public double getDoubleValue();
    public short getShortValue();
    public long getLongValue();
    public String getStringValue();
    /**
     * The raw Class parameter gives an Object result, so callers must cast it to cls.
     */
    public Object getValue(Class cls);
    /**
     * Overloads are chosen at compile time, so a boxed Integer goes to setValue(Object), not
     * setValue(int).
     */
    public void setValue(Object value);
    public void setValue(boolean value);
    public void setValue(int value);
    public void setValue(float value);
    public void setValue(double value);
    public void setValue(short value);
    public void setValue(long value);
    /**
     * String is more specific than Object, so a bare setValue(null) resolves to this overload.
     */
    public void setValue(String value);
}
