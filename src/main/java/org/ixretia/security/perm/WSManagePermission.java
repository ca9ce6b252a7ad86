package org.ixretia.security.perm;

import java.security.Permission;

/**
 * Base class of the permissions to manage web services. An
 * {@link AllWSManagePermission} implies every WSManagePermission.
 *
 * @see WASPPermissions
 */
public abstract class WSManagePermission extends Permission {

    /**
     * Create a WSManagePermission for all services.
     */
    public WSManagePermission() {
        super("*");
    }

    /**
     * Create a WSManagePermission with the specified name.
     *
     * @param name the name of the permission
     */
    public WSManagePermission(String name) {
        super(name);
    }
}
