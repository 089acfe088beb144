package org.ixretia.security.perm;

import java.security.Permission;

/**
 * A permission on a named server object (a package, a service instance, an endpoint path) with a
 * set of actions held as bits. It implies a permission of the same class and name whose actions
 * are among its own. The actions read as their names joined by commas, in bit order; a permission
 * without action names has null actions.
 */
public abstract class WASPPermission extends Permission {

    private final int mask;

    private final String[] actionNames;

    protected WASPPermission(String name, int mask, String[] actionNames) {
        super(name);
        this.mask = mask;
        this.actionNames = actionNames;
    }

    /**
     * The actions as getActions() writes them; an unknown action name is refused.
     */
    protected WASPPermission(String name, String actions, String[] actionNames) {
        this(name, parse(actions, actionNames), actionNames);
    }

    private static int parse(String actions, String[] actionNames) {
        int mask = 0;
        String[] names = actions.split(",");
        for (int i = 0; i < names.length; i++) {
            String action = names[i].trim();
            int bit = java.util.Arrays.asList(actionNames).indexOf(action);
            if (bit < 0 && action.length() > 0) {
                throw new IllegalArgumentException("Unknown action " + action);
            }
            mask |= bit < 0 ? 0 : 1 << bit;
        }
        return mask;
    }

    public int getMask() {
        return mask;
    }

    public boolean implies(Permission permission) {
        if (permission == null || permission.getClass() != getClass()) {
            return false;
        }
        WASPPermission other = (WASPPermission) permission;
        return getName().equals(other.getName()) && (mask & other.mask) == other.mask;
    }

    public String getActions() {
        if (actionNames.length == 0) {
            return null;
        }
        StringBuffer actions = new StringBuffer();
        for (int i = 0; i < actionNames.length; i++) {
            if ((mask & (1 << i)) != 0) {
                actions.append(actions.length() > 0 ? "," : "").append(actionNames[i]);
            }
        }
        return actions.toString();
    }

    public boolean equals(Object object) {
        return object != null && object.getClass() == getClass()
                && getName().equals(((WASPPermission) object).getName()) && mask == ((WASPPermission) object).mask;
    }

    public int hashCode() {
        return getName().hashCode() ^ mask;
    }
}
