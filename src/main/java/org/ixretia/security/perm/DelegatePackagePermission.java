package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

public final class DelegatePackagePermission extends DelegatePermission {
    public static final String ALL_NAMES = "*";
    private boolean isAll;

    /**
     * Creates a DelegatePackagePermission object.
     *
     * @throws NullPointerException if name is null.
     *
     */
    public DelegatePackagePermission(String name) {
	super(name);
    }

    /**
     * Two DelegatePermissions implies class if one name has elements of
     * another one.
     * 
     * @param p the permission to check.
     */
    public boolean implies(java.security.Permission p) {
	if (! (p instanceof DelegatePackagePermission)) {
	    return false;
	}
	return super.implies(p);
    }

    /**
     * Overriding equals method.
     * 
     * @param p object to test for equality.
     */
    public boolean equals(Object obj) {
	if (obj == this) {
	    return true;
	}
	if (! (obj instanceof DelegatePackagePermission)) {
	    return false;
	}
	return super.equals(obj);
    }

    /**
     * Returns the new Collection for this Permission.
     */
    public PermissionCollection newPermissionCollection() {
	return new DelegatePackagePermissionCollection();
    }
}
