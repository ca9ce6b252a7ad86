/*
 * Keeps WASPGetPermission objects in a hashtable keyed by package name and decides implies by
 * exact-name lookup, or true for any request once a "*" permission has been added. add checks the
 * type and read-only state before storing and sets the isAll flag that implies reads first.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The PermissionCollection for all WASPGetPermissions.
 * @see WASPGetPermission
 */
final class WASPGetPermissionCollection extends PermissionCollection {

    /**
     * Collection of permissions.
     */
    private Hashtable permissions;

    /**
     * Boolean saying if "*" is in the collection or not.
     */
    private boolean isAll;

    /**
     * Create an empty WASPGetPermissionCollection object.
     */
    public WASPGetPermissionCollection() {
	    permissions = new Hashtable();
    }


    public void add(Permission permission) {
	    if (! (permission instanceof WASPGetPermission))
	        throw new IllegalArgumentException("invalid permission: "+
					    permission);
	    if (isReadOnly())
	        throw new SecurityException(
		        "attempt to add a Permission to a readonly PermissionCollection");

        // A second permission with the same name replaces the first.
        permissions.put(permission.getName(),permission);
	    if (!isAll && permission.getName().equals("*")) {
	        isAll = true;
	    }
    }

    public boolean implies(Permission permission) {
	    if (! (permission instanceof WASPGetPermission))
	        return false;

	    if (isAll) {
	        return true;
	    }
        else {
            // Only an exact name match counts, so a stored "pkgA" implies "pkgA" but not "pkgB".
            return (permissions.get(permission.getName()) != null);
        }
    }

    public Enumeration elements() {
	    return permissions.elements();
    }

}
