package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 * WSManageACLPermission controls access to WASP <code>provider.manageACL(packageName)</code>.
 * Permission is fulfilled only by the same named WSManageACLPermission object or an "*"
 * object.
 *
 */
public final class WSManageACLPermission extends WSManagePermission {

	/**
	 * Create a WSManageACLPermission for all services in WASP
	 */
	public WSManageACLPermission() {
		super("*");
	}

	/**
	 * Create a WSManageACLPermission that allows to manage service with a particular name.
	 *
	 * @param serviceName the name of deployed service
	 */
	public WSManageACLPermission(String serviceName) {
		super(serviceName != null && serviceName.length() > 0 ? serviceName : "*");
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName());
		sb.append(" service='");
		sb.append(getName());
		sb.append('\'');

		return sb.toString();
	}

	public String getActions() {
		return null;
	}

	public boolean implies(Permission permission) {
		if (permission == null)
			return false;

		if (permission instanceof WSManageACLPermission) {
			// "*" implies all
			if (getName().equals("*")) {
				return true;
			} else {
				return getName().equals(permission.getName());
			}
		}

		return false;
	}

	public int hashCode() {
		if (getName() != null) {
			return getName().hashCode();
		} else
			return 4;
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj instanceof WSManageACLPermission) {
			WSManageACLPermission that = (WSManageACLPermission) obj;
			return this.getName().equals(that.getName());
		}

		return false;
	}


	public PermissionCollection newPermissionCollection() {
		return new WSManageACLPermissionCollection();
	}

}
