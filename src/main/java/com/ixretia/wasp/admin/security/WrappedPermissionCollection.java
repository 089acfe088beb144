/*
 * Carries a permission collection as an array of WrappedPermission and turns it back into a fresh
 * Permissions object.
 */
package com.ixretia.wasp.admin.security;

import java.io.Serializable;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * A collection of permissions in a form that can be sent in a message.
 */
public class WrappedPermissionCollection implements Serializable {

	public WrappedPermission[] permissions;

	public WrappedPermissionCollection() {
	}

	public WrappedPermissionCollection(PermissionCollection collection) {
		ArrayList list = new ArrayList();
		for (Enumeration e = collection.elements(); e.hasMoreElements();) {
			list.add(new WrappedPermission((Permission) e.nextElement()));
		}
		// The array follows the collection's enumeration order. An empty collection gives an empty
		// array, not null.
		permissions = (WrappedPermission[]) list.toArray(new WrappedPermission[list.size()]);
	}

	public PermissionCollection toPermissionCollection() {
		Permissions collection = new Permissions();
		// A null array, as left by the no-argument constructor, gives an empty Permissions. Each
		// element is turned back through its own toPermission.
		for (int i = 0; permissions != null && i < permissions.length; i++) {
			collection.add(permissions[i].toPermission());
		}
		return collection;
	}
}
