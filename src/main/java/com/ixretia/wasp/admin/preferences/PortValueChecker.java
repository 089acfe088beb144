package com.ixretia.wasp.admin.preferences;

/**
 * Accepts an unset (null) value or a port number from 0 to 65535.
 */
public class PortValueChecker {

    public boolean check(Number value) {
        return value == null || (value.longValue() >= 0 && value.longValue() <= 65535);
    }
}
