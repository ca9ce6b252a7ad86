package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 * <p> DelegateServiceInstancePermission protects the access to the WebService.
 * <p> The name parameter is a list of webservice bindings. In is possible to use
 * "*" in names.
 * <p> The name that control bindings is always of the form
 *      {namespaceURI}localname.
 * 
 */
public final class DelegateServiceInstancePermission extends DelegatePermission {
    public static final String ALL_NAMES = "*";
    private boolean isAll;
    /**
     * Creates a DelegateServiceInstancePermission object.
     * The name is the function of the permission.
     *
     * @param name is a string of Service Instanes delimited by ','.
     *
     * @throws NullPointerException if name is null.
     *
     */
    public DelegateServiceInstancePermission(String name) {
	super(name);
    }
    /**
     * One parent class check.
     *
     * @param p the permission to check.
     * @return true if one already present URI has p has in its implied uri
     */
    public boolean implies(java.security.Permission p) {
	if (! (p instanceof DelegateServiceInstancePermission)) {
	    return false;
	}
	return super.implies(p);
    }
    /**
     * Overriding equals method.
     * @param p object to test for equality.
     */
    public boolean equals(Object obj) {
	if (obj == this) {
	    return true;
	}
	if (! (obj instanceof DelegateServiceInstancePermission)) {
	    return false;
	}

	return super.equals(obj);
    }
    /**
     * Returns the new Collection for this Permission.
     */
    public PermissionCollection newPermissionCollection() {
	return new DelegateServiceInstancePermissionCollection();
    }
}
