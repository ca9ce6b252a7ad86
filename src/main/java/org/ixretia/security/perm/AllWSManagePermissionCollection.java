/*
 * Records only whether an AllWSManagePermission has been added, keeping no individual permissions.
 * Once one is added, the collection implies every WSManagePermission and enumerates one shared
 * AllWSManagePermission; before that, it implies nothing and enumerates nothing.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p> A PermissionCollection for storing 
 * {@link org.ixretia.security.perm.AllWSManagePermission}
 * Permissions. <p>
 *
 *
 */
final class AllWSManagePermissionCollection extends PermissionCollection {
    /**
     * Set by an accepted add and never cleared.
     */
    private boolean isAll;
    private static Vector NONE_ALL_MANAG_PERMS =
        new Vector(0);
    /**
     * Holds the single permission that elements() reports once isAll is true.
     */
    private static Vector ALL_MANAG_PERMS =
        new Vector(1);
    static {
        ALL_MANAG_PERMS.addElement(new AllWSManagePermission());
    }
    public AllWSManagePermissionCollection() {
        super();
    }
    public void add(Permission permission) {
        if (!(permission instanceof AllWSManagePermission)) {
            throw new IllegalArgumentException(
                "invalid permission: " + permission);
        }
        // The type check runs first, so a wrong type on a read-only collection still throws
        // IllegalArgumentException.
        if (isReadOnly())
            throw new SecurityException("attempt to add a Permission to a " +
                "readonly PermissionCollection");
        isAll = true;

    }
    public boolean implies(Permission permission) {
        if (permission == null) {
            return false;
        }
        // This line is the main difference between
        // Permission and AllPermission. With this
        // we avoid creating new Permission using
        // Permission.getName()
        return isAll && (permission instanceof WSManagePermission);
    }
    /**
     * For example, after two adds the enumeration still yields exactly one element.
     */
    public Enumeration elements() {
        if (isAll) {
            return ALL_MANAG_PERMS.elements();
        } else {
            return NONE_ALL_MANAG_PERMS.elements();
        }
    }
}
