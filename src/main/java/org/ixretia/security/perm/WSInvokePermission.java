package org.ixretia.security.perm;

import java.security.Permission;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Invoking operations of an endpoint: the name is the endpoint's binding id, the actions are the
 * method ids (PermissionHelper.getMethodId) joined by commas. It implies an invoke permission of
 * the same binding whose methods are among its own.
 */
public class WSInvokePermission extends Permission {

    private final Set methods;

    public WSInvokePermission(String bindingId, String methodIds) {
        this(bindingId, methodIds.split(","));
    }

    public WSInvokePermission(String bindingId, String[] methodIds) {
        super(bindingId);
        methods = new TreeSet(Arrays.asList(methodIds));
    }

    public boolean implies(Permission permission) {
        return permission instanceof WSInvokePermission && getName().equals(permission.getName())
                && methods.containsAll(((WSInvokePermission) permission).methods);
    }

    public String getActions() {
        return String.join(",", methods);
    }

    public boolean equals(Object object) {
        return object instanceof WSInvokePermission && getName().equals(((WSInvokePermission) object).getName())
                && methods.equals(((WSInvokePermission) object).methods);
    }

    public int hashCode() {
        return getName().hashCode();
    }
}
