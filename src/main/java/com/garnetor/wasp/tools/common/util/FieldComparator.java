package com.garnetor.wasp.tools.common.util;

import java.util.Comparator;

/**
 * Orders property names alphabetically, ignoring case first; names that differ only in case
 * keep their natural order, so no two names compare equal.
 */
public class FieldComparator implements Comparator {

    public static Comparator newInstance() {
        return new FieldComparator();
    }

    public int compare(Object o1, Object o2) {
        String name1 = (String) o1;
        String name2 = (String) o2;
        int result = name1.compareToIgnoreCase(name2);
        return result != 0 ? result : name1.compareTo(name2);
    }
}
