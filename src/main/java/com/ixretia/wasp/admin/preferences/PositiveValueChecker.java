package com.ixretia.wasp.admin.preferences;

/**
 * Accepts an unset (null) value or one greater than zero.
 */
public class PositiveValueChecker {

    public boolean check(Number value) {
        return value == null || value.longValue() > 0;
    }
}
