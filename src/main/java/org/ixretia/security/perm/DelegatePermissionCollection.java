package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The PermissionCollection for the DelegatePermissions of one class. A
 * permission is implied when each of its names is implied by one of the
 * permissions in the collection.
 * @see DelegatePermission
 */
abstract class DelegatePermissionCollection extends PermissionCollection {

    /**
     * Collection of permissions.
     */
    private Vector permissions;

    /**
     * Creates empty PermissionCollection.
     */
    public DelegatePermissionCollection() {
        permissions = new Vector();
    }

    public void add(Permission permission) {
        if (isReadOnly())
            throw new SecurityException(
                "attempt to add a Permission to a readonly PermissionCollection");
        permissions.addElement(permission);
    }

    public boolean implies(Permission permission) {
        String[] names = ((DelegatePermission) permission).getNames();
        for (int i = 0; i < names.length; i++) {
            boolean found = false;
            Enumeration e = permissions.elements();
            while (!found && e.hasMoreElements()) {
                found = ((DelegatePermission) e.nextElement()).impliesName(names[i]);
            }
            if (!found)
                return false;
        }
        return true;
    }

    public Enumeration elements() {
        return permissions.elements();
    }
}
