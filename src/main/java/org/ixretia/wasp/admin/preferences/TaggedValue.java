/*
 * Carries one typed preference value together with its description and its writeable and sensitive
 * flags. The int type code, one of the constants below, is stored beside the value and is never
 * checked against the value's Java class. Values are built either from a TaggedValueTempl, which
 * supplies the metadata, or from explicit arguments; getValue(templ) and TaggedStructure use the
 * code to reject a read made with a template of the wrong type.
 */
package org.ixretia.wasp.admin.preferences;

import com.ixretia.wasp.admin.utils.ComparsionHelper;

public class TaggedValue {
    // types
    public static final int STRUCTURE = 0;
    public static final int LIST = 1;
    public static final int BOOLEAN = 2;
    public static final int INT = 3;
    public static final int LONG = 4;
    public static final int DOUBLE = 5;
    public static final int STRING = 6;
    public static final int BYTE_ARRAY = 7;

    // members fo a value
    protected Object value;
    protected String desc;
    protected int type;
    protected boolean writeable;
    protected boolean sensitive;

    protected byte[] byteArray;

    public TaggedValue() {
    }


    /**
     * Copies the template's description, type and flags but not its name; TaggedStructure uses the
     * name as the map key instead.
     */
    public TaggedValue(TaggedValueTempl templ, Object value) {
        this.value = value;
        this.desc = templ.getDescription();
        this.type = templ.getType();
        this.writeable = templ.getWriteable();
        this.sensitive = templ.getSensitivity();
    }

    /**
     * The shorter constructors default writeable and sensitive to false.
     */
    public TaggedValue(int type, Object value, String desc) {
        this(type, value, desc, false, false);
    }

    public TaggedValue(int type, Object value, String desc, boolean writeable) {
        this(type, value, desc, writeable, false);
    }

    public TaggedValue(int type, Object value, String desc, boolean writeable, boolean sensitive) {
        this.type = type;
        this.value = value;
        this.desc = desc;
        this.writeable = writeable;
        this.sensitive = sensitive;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Compares only the type code; the template's name and description are not checked.
     */
    public Object getValue(TaggedValueTempl templ) {
        if (templ.getType() != type) {
            throw new RuntimeException("Type mismatch: found:"+type+" required:"+templ.getType());
        }
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDescription() {
        return desc;
    }

    public void setDescription(String desc) {
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getWriteable() {
        return writeable;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }

    public boolean getSensitivity() {
        return sensitive;
    }

    public void setSensitivity(boolean sensitivity) {
        this.sensitive = sensitivity;
    }


    public String toString() {
        return "Val{ " + getTypeAsString(type) + ", " + value + ", " + desc + ", " + writeable + ", " + sensitive + " }";
    }

    /**
     * Sums type and the hash codes of value and desc and leaves out the flags, which stays
     * consistent with equals because equal objects share all three parts.
     */
    public int hashCode() {
        return type + ((value == null) ? 0 : value.hashCode()) +
                ((desc == null) ? 0 : desc.hashCode());
    }

    /**
     * Compares type, both flags, value and desc; value and desc may be null, so they go through
     * ComparsionHelper.equals.
     */
    public boolean equals(Object o) {
        if (o instanceof TaggedValue) {
            TaggedValue tmp = (TaggedValue) o;

            return (type == tmp.getType()) &&
                    (writeable == tmp.getWriteable()) &&
                    (sensitive == tmp.getSensitivity()) &&
                    (ComparsionHelper.equals(value, tmp.getValue())) &&
                    (ComparsionHelper.equals(desc, tmp.getDescription()));
        } else {
            return false;
        }
    }

    /**
     * BOOLEAN and BYTE_ARRAY have no case of their own, so, like any unknown code, they return the
     * default marker.
     */
    public static String getTypeAsString(int type) {
        switch (type) {
            case STRUCTURE:
                return "STRUC";
            case LIST:
                return "LIST";
            case INT:
                return "INT";
            case LONG:
                return "LONG";
            case DOUBLE:
                return "DOUBLE";
            case STRING:
                return "STR";
            default :
                return "!+UNKNOWN+!";
        }
    }

}
