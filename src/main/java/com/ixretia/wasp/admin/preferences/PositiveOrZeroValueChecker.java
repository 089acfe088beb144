package com.ixretia.wasp.admin.preferences;

/**
 * Accepts an unset (null) value or one greater than or equal to zero.
 */
public class PositiveOrZeroValueChecker {

    public boolean check(Number value) {
        return value == null || value.longValue() >= 0;
    }
}
