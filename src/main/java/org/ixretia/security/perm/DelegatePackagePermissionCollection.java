package org.ixretia.security.perm;

import java.security.Permission;

/**
 * This class represents a set of different DelegatePackagePermissions.
 *
 * 
 */
    class DelegatePackagePermissionCollection extends DelegatePermissionCollection {

    /**
     * Creates empty PermissionCollection.
     */
    public DelegatePackagePermissionCollection() {
        super();
    }

    /**
     * Adds a permission to this collection.
     *
     * @param permission Permission to be added, assuming it is a
     * DelegatePackagePermission.
     *
     * @exception IllegalArgumentException if the permission is not a
     * DelegatePackagePermission
     * 
     */
    public void add(Permission permission) {
        if (!(permission instanceof DelegatePackagePermission)) {
            throw new IllegalArgumentException(
                "invalid permission: " + permission);
        }
	super.add(permission);
    }

    /**
     * @param permission the permission or DelegatePackagePermission to check
     *
     * @return <code>true</code> if permission is a subset of this collection.
     *         Otherwise, <code>false</code>
     * 
     */
    public boolean implies(Permission permission) {
        // incoming permission is not a DelegatePackagePermission return false
        if (! (permission instanceof DelegatePackagePermission)) {
	    return false;
        }
	return super.implies(permission);
    }
    
}
