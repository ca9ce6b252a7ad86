/*
 * Collects WASPRole permissions keyed by their names, so a role is implied only when a role of the
 * same name was added.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The PermissionCollection for all WASPRoles.
 * @see WASPRole
 */
final class WASPRolePermissionCollection extends PermissionCollection {

    /**
     * Collection of permissions.
     */
    private Hashtable permissions;

    /**
     * Create an empty WASPRolePermissionCollection object.
     */
    public WASPRolePermissionCollection() {
	    permissions = new Hashtable();
    }


    public void add(Permission permission) {
	    // The type is checked before the read-only flag, so a wrong type throws
	    // IllegalArgumentException even on a read-only collection, while implies just answers
	    // false for it.
	    if (! (permission instanceof WASPRole))
	        throw new IllegalArgumentException("invalid permission: "+
					    permission);
	    if (isReadOnly())
	        throw new SecurityException(
		        "attempt to add a Permission to a readonly PermissionCollection");

        // A second role with the same name replaces the first.
        permissions.put(permission.getName(),permission);
    }

    public boolean implies(Permission permission) {
	    if (! (permission instanceof WASPRole))
	        return false;

        // Only an exact name match counts; no wildcard is considered.
        return (permissions.get(permission.getName()) != null);
    }

    public Enumeration elements() {
	    return permissions.elements();
    }

}
