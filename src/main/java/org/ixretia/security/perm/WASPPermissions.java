package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;

/**
 * Root Collection of permissions that manages sub-collections for all
 * standard WASP permissions.
 *
 */
public final class WASPPermissions extends PermissionCollection {

    private Permissions permissions;
    /**
     * Average case of WASPPermission is implies assign AllWSManagePermission to
     * user therefore this optimalisation.
     */
    private boolean isAllWaspPerm = false;


    /**
     * Create an empty WASPPermissions object.
     *
     */
    public WASPPermissions() {
	    permissions = new Permissions();
    }


    /**
     * Adds the specified permission to the WASPPermissions object.  All
     * permissions of a particular class will be stored in the same object.
     */
    public void add(Permission permission) {
        if (isReadOnly())
            throw new SecurityException("attempt to add a Permission to a " +
                "readonly PermissionCollection");
        // Remembering an AllWSManagePermission lets implies answer any WSManagePermission check
        // without searching the sub-collections.
        if (permission instanceof AllWSManagePermission) {
            isAllWaspPerm = true;
        }
        // Permissions groups entries by class, using each class's own PermissionCollection where
        // it supplies one.
        permissions.add(permission);
    }


    /**
     * Check and see if this set of permissions implies the permissions
     * expressed in "permission".
     *
     */
    public boolean implies(Permission permission) {
        // The shortcut covers only WSManagePermission and its subclasses. Every other request goes
        // through the normal lookup.
        if (isAllWaspPerm && permission instanceof WSManagePermission) {
            return true;
        }
	    return permissions.implies(permission);
    }

    public Enumeration elements() {
	    return permissions.elements();
    }



}
