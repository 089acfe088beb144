/*
 * Carries a java.security.Permission as three strings (class name, name and actions) plus a lazily
 * built Permission instance. toPermission rebuilds the permission reflectively from those strings
 * and caches it, and the guard, implies and collection methods delegate to the rebuilt object.
 * Equality compares the three strings, while hashCode uses only the name, so equal objects share a
 * hash.
 */
package com.ixretia.wasp.admin.security;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.utils.ComparsionHelper;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.PermissionCollection;

import org.garnetor.util.RuntimeWrappedException;

public class WrappedPermission implements Serializable {

	private static final Category cat = Category
			.getCategory(WrappedPermission.class.getName());

	/**
	 * Leaves every field null, so type must be set through setType before toPermission can
	 * succeed.
	 */
	public WrappedPermission() {
	}

	public WrappedPermission(String type, String name) {
		this(type, name, null);
	}

	public WrappedPermission(String type, String name, String actions) {
		this.type = type;
		this.name = name;
		this.actions = actions;
		// Builds the permission immediately, so an unknown class or a missing constructor fails at
		// construction with RuntimeWrappedException.
		permission = toPermission();
	}

	/**
	 * The given object becomes the cached permission, so toPermission returns it without any
	 * reflection.
	 */
	public WrappedPermission(Permission perm) {
		type = perm.getClass().getName();
		name = perm.getName();
		actions = perm.getActions();
		permission = perm;
	}

	public Permission toPermission() {
		// The setters do not clear this cache, so once a permission is built, changing type, name
		// or actions no longer changes what toPermission returns.
		if (permission != null) {
			return permission;
		}
		try {
			Class permClass = Class.forName(type);
			// The constructor is chosen by counting the non-null strings. For example, type
			// java.io.FilePermission with name /tmp and actions read uses the (String,String)
			// constructor, and with actions null it uses the one-String constructor. A null name
			// with non-null actions passes the actions as the only argument.
			int what = 0;

			if (name != null) {
				what++;
			}
			if (actions != null) {
				what++;
			}

			Object[] params = new Object[what];

			what = 0;

			if (name != null) {
				params[what++] = name;
			}
			if (actions != null) {
				params[what++] = actions;
			}

			Class[] signature = new Class[what];
			for (int i = 0; i < what; i++) {
				signature[i] = params[i].getClass();
			}
			Constructor constr = null;

			// getConstructor needs an exact public match of String parameters; any lookup failure
			// lands in the catch below.
			constr = permClass.getConstructor(signature);

			if (constr == null) {
				throw new RuntimeWrappedException(
						"Unable to construct wrapped permission: No suitable constructor "
								+ what + " parameters!");
			}
			permission = (Permission) constr.newInstance(params);
			return permission;
		} catch (Exception e) {
			cat.error("Unable to create(transform) permission", e);
			throw new RuntimeWrappedException(
					"Unable to construct permission with specified parameters: type="
							+ type + " name=" + name + " actions=" + actions, e);
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActions() {
		return actions;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}

	String type;

	String name;

	String actions;

	Permission permission;

	public void checkGuard(Object object) {
		toPermission().checkGuard(object);
	}

	public boolean implies(Permission permission) {
		return toPermission().implies(permission);
	}

	public PermissionCollection newPermissionCollection() {
		return toPermission().newPermissionCollection();
	}

	public String toString() {
		return "WPerm:" + type + "," + name + ":" + actions + ";";
	}

	/**
	 * Uses only the name, which stays consistent with equals because equal objects always have
	 * equal names.
	 */
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (object instanceof WrappedPermission) {
			// Compares the three strings with ComparsionHelper.equals; the cached Permission
			// object is not compared.
			WrappedPermission tmp = (WrappedPermission) object;
			return ComparsionHelper.equals(tmp.type, type)
					&& ComparsionHelper.equals(tmp.name, name)
					&& ComparsionHelper.equals(tmp.actions, actions);
		} else {
			return false;
		}
	}

}
