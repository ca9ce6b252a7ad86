package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The PermissionCollection for all WSBManagePermissions.
 * @see WSBManagePermission
 */
final class WSBManagePermissionCollection extends PermissionCollection {

    /**
     * Collection of permissions, one per name with the union of its actions.
     */
    private Hashtable permissions;

    /**
     * Create an empty WSBManagePermissionCollection object.
     */
    public WSBManagePermissionCollection() {
        permissions = new Hashtable();
    }

    public void add(Permission permission) {
        if (! (permission instanceof WSBManagePermission))
            throw new IllegalArgumentException("invalid permission: " +
                permission);
        if (isReadOnly())
            throw new SecurityException(
                "attempt to add a Permission to a readonly PermissionCollection");

        WSBManagePermission xp = (WSBManagePermission)permission;
        WSBManagePermission existing = (WSBManagePermission)permissions.get(xp.getName());

        if (existing == null) {
            permissions.put(xp.getName(), xp);
        } else if ((existing.getMask() | xp.getMask()) != existing.getMask()) {
            permissions.put(xp.getName(),
                new WSBManagePermission(xp.getName(), existing.getMask() | xp.getMask()));
        }
    }

    //
    // A permission is implied when the actions granted under its own name
    // and under "*" together cover the requested actions.
    //

    public boolean implies(Permission permission) {
        if (! (permission instanceof WSBManagePermission))
            return false;

        WSBManagePermission xp = (WSBManagePermission)permission;
        int effective = 0;
        WSBManagePermission x = (WSBManagePermission)permissions.get("*");
        if (x != null)
            effective |= x.getMask();
        x = (WSBManagePermission)permissions.get(xp.getName());
        if (x != null)
            effective |= x.getMask();

        return (effective & xp.getMask()) == xp.getMask();
    }

    public Enumeration elements() {
        return permissions.elements();
    }

}
