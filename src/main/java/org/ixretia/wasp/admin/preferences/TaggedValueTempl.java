/*
 * Describes one named preference slot: its name, a type code from TaggedValue, a description, and
 * writeable and sensitive flags. TaggedStructure looks values up by the template name and compares
 * the stored type with the template type, and TaggedValue copies the rest of the metadata from the
 * template when it is built from one.
 */
package org.ixretia.wasp.admin.preferences;

import com.ixretia.wasp.admin.utils.ComparsionHelper;

public class TaggedValueTempl {

    // members for a valueTempl
    protected String name;
    protected String desc;
    protected int type;
    protected boolean writeable;
    protected boolean sensitive;


    /**
     * writeable and sensitive default to false unless one of the longer constructors is used.
     */
    public TaggedValueTempl(String name, int type, String desc) {
        this(name, type, desc, false, false);
    }

    public TaggedValueTempl(String name, int type, String desc, boolean writeable) {
        this(name, type, desc, writeable, false);
    }

    public TaggedValueTempl(String name, int type, String desc, boolean writeable, boolean sensitive) {
        this.name = name;
        this.type = type;
        this.desc = desc;
        this.writeable = writeable;
        this.sensitive = sensitive;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * Reuses TaggedValue's type names and the same Val prefix, with the name where TaggedValue
     * prints its value.
     */
    public String toString() {
        return "Val{ " + TaggedValue.getTypeAsString(type) + ", " + name + ", " + desc + ", " + writeable + ", " + sensitive + " }";
    }

    /**
     * Adds type to the hash codes of name and desc; leaving out the flags keeps it consistent with
     * equals.
     */
    public int hashCode() {
        return type + ((name == null) ? 0 : name.hashCode()) +
                ((desc == null) ? 0 : desc.hashCode());
    }

    /**
     * Equal only when type, both flags, name and description all match; names and descriptions
     * that may be null are compared through ComparsionHelper.equals.
     */
    public boolean equals(Object o) {
        if (o instanceof TaggedValueTempl) {
            TaggedValueTempl tmp = (TaggedValueTempl) o;

            return (type == tmp.getType()) &&
                    (writeable == tmp.getWriteable()) &&
                    (sensitive == tmp.getSensitivity()) &&
                    (ComparsionHelper.equals(tmp.getName(), name)) &&
                    (ComparsionHelper.equals(tmp.getDescription(), desc));
        } else {
            return false;
        }
    }
}
