package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The PermissionCollection for all WSStatePermissions.
 * @see WSStatePermission
 */
final class WSStatePermissionCollection extends PermissionCollection {

    /**
     * Collection of permissions, one per name with the union of its actions.
     */
    private Hashtable permissions;

    /**
     * Create an empty WSStatePermissionCollection object.
     */
    public WSStatePermissionCollection() {
        permissions = new Hashtable();
    }

    public void add(Permission permission) {
        if (! (permission instanceof WSStatePermission))
            throw new IllegalArgumentException("invalid permission: " +
                permission);
        if (isReadOnly())
            throw new SecurityException(
                "attempt to add a Permission to a readonly PermissionCollection");

        WSStatePermission xp = (WSStatePermission)permission;
        WSStatePermission existing = (WSStatePermission)permissions.get(xp.getName());

        if (existing == null) {
            permissions.put(xp.getName(), xp);
        } else if ((existing.getMask() | xp.getMask()) != existing.getMask()) {
            permissions.put(xp.getName(),
                new WSStatePermission(xp.getName(), existing.getMask() | xp.getMask()));
        }
    }

    //
    // A permission is implied when the actions granted under its own name
    // and under "*" together cover the requested actions.
    //

    public boolean implies(Permission permission) {
        if (! (permission instanceof WSStatePermission))
            return false;

        WSStatePermission xp = (WSStatePermission)permission;
        int effective = 0;
        WSStatePermission x = (WSStatePermission)permissions.get("*");
        if (x != null)
            effective |= x.getMask();
        x = (WSStatePermission)permissions.get(xp.getName());
        if (x != null)
            effective |= x.getMask();

        return (effective & xp.getMask()) == xp.getMask();
    }

    public Enumeration elements() {
        return permissions.elements();
    }

}
