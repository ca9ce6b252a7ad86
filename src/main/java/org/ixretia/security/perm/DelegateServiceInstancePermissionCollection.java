package org.ixretia.security.perm;

import java.security.Permission;

/**
 * This class represents a set of different DelegateServiceInstancePermissions.
 * <p>
 * 
 */
    class DelegateServiceInstancePermissionCollection extends DelegatePermissionCollection {
    /**
     * Creates empty PermissionCollection.
     */
    public DelegateServiceInstancePermissionCollection() {
        super();
    }
    /**
     * Adds a permission to this collection.
     *
     * @param permission Permission to be added, assuming it is a
     * DelegateServiceInstancePermission.
     *
     * @exception IllegalArgumentException if the permission is not a
     * DelegateServiceInstancePermission
     * 
     */
    public void add(Permission permission) {
        if (!(permission instanceof DelegateServiceInstancePermission)) {
            throw new IllegalArgumentException(
                "invalid permission: " + permission);
        }
	super.add(permission);
    }
    /**
     * @param permission the permission or DelegateServiceInstancePermission to 
     * check
     *
     * @return <code>true</code> if permission is a subset of this collection.
     *         Otherwise, <code>false</code>
     * 
     */
    public boolean implies(Permission permission) {
        if (! (permission instanceof DelegateServiceInstancePermission)) {
	    return false;
        }
	return super.implies(permission);
    }
}
