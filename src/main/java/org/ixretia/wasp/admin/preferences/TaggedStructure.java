/*
 * Keeps named TaggedValue entries in a HashMap keyed by name. Templates tie a name to an expected
 * type code: writeValue stores a value under the template's name together with the template's
 * metadata, readValue fetches it and checks the type, and contains runs the same test without
 * throwing.
 */
package org.ixretia.wasp.admin.preferences;

import java.util.HashMap;

public class TaggedStructure {

    protected HashMap map = new HashMap();

    public TaggedValue getValue(String name) {
        return (TaggedValue) map.get(name);
    }

    public void setValue(String name, TaggedValue value) {
        map.put(name, value);
    }

    public Object removeValue(String name) {
        return map.remove(name);
    }

    public HashMap getMap() {
        return map;
    }

    public void setMap(HashMap map) {
        this.map = map;
    }

    /**
     * Throws RuntimeException when the name is absent or when the stored type differs from the
     * template's, for example when a STRING value is read with an INT template of the same name.
     */
    public Object readValue(TaggedValueTempl templ) {
        TaggedValue value = (TaggedValue) map.get(templ.getName());
        if (value == null) {
            throw new RuntimeException("No such value \"" + templ.getName() + "\" in " + map);
        }
        if (value.getType() != templ.getType()) {
            throw new RuntimeException("Templ mismatch found: \"" + value.getType() + "\" required: \"" + templ.getType() + "\"");
        }
        return value.getValue();
    }

    /**
     * Overwrites any entry with the same name, whatever its previous type.
     */
    public void writeValue(TaggedValueTempl templ, Object value) {
        TaggedValue prefValue = new TaggedValue(templ, value);
        map.put(templ.getName(), prefValue);
    }

    public String toString() {
        return "Struc[|" + map + "|]";
    }

    public int hashCode() {
        return map.hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof TaggedStructure) {
            TaggedStructure tmp = (TaggedStructure) o;
            return map.equals(tmp.getMap());
        } else {
            return false;
        }
    }

    /**
     * Uses the same lookup and type check as readValue, but returns false instead of throwing on a
     * missing name or a type mismatch.
     */
    public boolean contains(TaggedValueTempl templ) {
        TaggedValue val = (TaggedValue) map.get(templ.getName());
        if (val != null && val.getType() == templ.getType()) {
            return true;
        } else {
            return false;
        }
    }
}
