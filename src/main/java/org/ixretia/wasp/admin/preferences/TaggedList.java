/*
 * Wraps a LinkedList of TaggedValue entries, each built from a template and a value; equality and
 * hash code delegate to the list, so two instances are equal when they hold equal entries in the
 * same order.
 */
package org.ixretia.wasp.admin.preferences;

import java.util.LinkedList;

public class TaggedList {
    protected LinkedList list = new LinkedList();

    public LinkedList getList() {
        return list;
    }

    /**
     * Replaces the backing list by reference, so later changes to the passed list show through.
     */
    public void setList(LinkedList list) {
        this.list = list;
    }

    public void add(TaggedValueTempl templ, Object value) {
        TaggedValue tVal = new TaggedValue(templ, value);
        list.add(tVal);
    }

    public String toString() {
        return "List[- " + list + " -]";
    }

    public int hashCode() {
        return list.hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof TaggedList) {
            TaggedList tmp = (TaggedList) o;
            return list.equals(tmp.getList());
        } else {
            return false;
        }
    }
}
