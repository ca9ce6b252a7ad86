package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 * <p> DelegateServiceEndpointPermission protects the access to the WebService.
 *
 * <p> The name parameter is a list of webservice bindings. In is possible to use
 * "*" in names. Eg. "
 * org.ixretia.* ,
 * org.apache.axis.* ,
 * http://host.example/* "
 * <p> The name that control bindings is always of the form
 *      {namespaceURI}localname.
 *
 * 
 */
public final class DelegateServiceEndpointPermission extends DelegatePermission {
    public static final String ALL_NAMES = "*";
    /**
     * Creates a DelegateServiceEndpointPermission object.
     * The name is the function of the permission.
     *
     * @param name is a string of ServiceEndpoints delimited by ','.
     *
     * @throws NullPointerException if name is null.
     *
     */
    public DelegateServiceEndpointPermission(String name) {
	super(name);
    }
    /**
     * One parent class check.
     *
     * @param p the permission to check.
     * @return true if one already present URI has p has in its implied uri
     */
    public boolean implies(java.security.Permission p) {
	if (! (p instanceof DelegateServiceEndpointPermission)) {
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
	if (! (obj instanceof DelegateServiceEndpointPermission)) {
	    return false;
	}
	return super.equals(obj);
    }
    /**
     * Returns the new Collection for this Permission.
     */
    public PermissionCollection newPermissionCollection() {
	return new DelegateServiceEndpointPermissionCollection();
    }
}
