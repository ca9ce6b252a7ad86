package org.ixretia.security.perm;

import java.security.Permission;

/**
 * This class represents a set of different DelegateServiceEndpointPermissions.
 * <p>
 * 
 */
    class DelegateServiceEndpointPermissionCollection extends DelegatePermissionCollection {
    /**
     * Creates empty PermissionCollection.
     */
    public DelegateServiceEndpointPermissionCollection() {
        super();
    }
    /**
     * Adds a permission to this collection.
     *
     * @param permission Permission to be added, assuming it is a
     * DelegateServiceEndpointPermission.
     *
     * @exception IllegalArgumentException if the permission is not a
     * DelegateServiceEndpointPermission
     * 
     */
    public void add(Permission permission) {
        if (!(permission instanceof DelegateServiceEndpointPermission)) {
            throw new IllegalArgumentException(
                "invalid permission: " + permission);
        }
	super.add(permission);
    }
    /**
     * @param permission the permission or DelegateServiceEndpointPermission to 
     * check
     *
     * @return <code>true</code> if permission is a subset of this collection.
     *         Otherwise, <code>false</code>
     * 
     */
    public boolean implies(Permission permission) {
        // incoming permission is not a DelegateServiceEndpointPermission return false
        if (! (permission instanceof DelegateServiceEndpointPermission)) {
	    return false;
        }
	return super.implies(permission);
    }
}
