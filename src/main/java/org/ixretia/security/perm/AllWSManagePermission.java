/*
 * Permission to manage every web service: it implies any WSManagePermission, and all instances
 * count as equal.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 * <p> Permission, that represetn right to manage ALL web services. <p>
 * 
 *
 */
public final class AllWSManagePermission extends WSManagePermission {

    public AllWSManagePermission() {
        super();
    }

    public String toString() {
        return this.getClass().getName();
    }
    public String getActions() {
        return null;
    }
    /**
     * A null argument gives false; any WSManagePermission instance, including another
     * AllWSManagePermission, gives true.
     */
    public boolean implies(Permission permission) {
        if (permission == null) {
            return false;
        }
        return (permission instanceof WSManagePermission);
    }
    /**
     * A constant hash stays consistent with equals, under which every instance equals every other.
     */
    public int hashCode() {
        return 1;
    }
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        return (obj instanceof AllWSManagePermission);
    }
    public PermissionCollection newPermissionCollection() {
        return new AllWSManagePermissionCollection();
    }   
}
