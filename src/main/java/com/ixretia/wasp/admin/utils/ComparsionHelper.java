package com.ixretia.wasp.admin.utils;

/**
 * Equality of two values that may be null or arrays.
 */
public class ComparsionHelper {

    public static boolean equals(Object a, Object b) {
        return java.util.Objects.deepEquals(a, b);
    }
}
