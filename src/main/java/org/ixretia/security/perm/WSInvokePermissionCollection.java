package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The PermissionCollection for all WSInvokePermissions. The permissions of
 * one service name are kept as one permission with the union of their
 * methods; a permission without methods grants all of them.
 * @see WSInvokePermission
 */
final class WSInvokePermissionCollection extends PermissionCollection {

    /**
     * Collection of permissions.
     */
    private Hashtable permissions;

    /**
     * Create an empty WSInvokePermissionCollection object.
     */
    public WSInvokePermissionCollection() {
        permissions = new Hashtable();
    }

    public void add(Permission permission) {
        if (! (permission instanceof WSInvokePermission))
            throw new IllegalArgumentException("invalid permission: " +
                permission);
        if (isReadOnly())
            throw new SecurityException(
                "attempt to add a Permission to a readonly PermissionCollection");

        WSInvokePermission existing = (WSInvokePermission)permissions.get(permission.getName());

        if (existing == null || permission.implies(existing)) {
            permissions.put(permission.getName(), permission);
        } else if (!existing.implies(permission)) {
            permissions.put(permission.getName(), new WSInvokePermission(
                permission.getName(), existing.getActions() + "," + permission.getActions()));
        }
    }

    public boolean implies(Permission permission) {
        if (! (permission instanceof WSInvokePermission))
            return false;

        Permission p = (Permission)permissions.get("*");
        if (p != null && p.implies(permission))
            return true;
        p = (Permission)permissions.get(permission.getName());
        return (p != null && p.implies(permission));
    }

    public Enumeration elements() {
        return permissions.elements();
    }

}
