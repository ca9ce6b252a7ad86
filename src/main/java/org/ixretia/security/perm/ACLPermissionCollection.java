package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The PermissionCollection for all ACLPermissions.
 */
final class ACLPermissionCollection extends PermissionCollection
{
    /**
     * Collection of permissions.
     */
    private Hashtable permissions;

    /**
     * Create an empty ACLPermissionCollection object.
     *
     */
    public ACLPermissionCollection()
    {
        permissions = new Hashtable();
    }

    /**
     * One entry is kept per name, with the masks of all permissions added under it combined.
     */
    public void add(Permission permission)
    {
        if (! (permission instanceof ACLPermission))
        {
            throw new IllegalArgumentException("invalid permission: " + permission);
        }

        if (isReadOnly())
        {
            throw new SecurityException( "attempt to add a Permission to a readonly PermissionCollection");
        }

        ACLPermission pp = (ACLPermission)permission;
        ACLPermission existing =  (ACLPermission)permissions.get(pp.getName());

        int newMask = pp.getMask();

        if (existing != null)
        {
            int oldMask = existing.getMask();
            // Masks add up: 0x1 then 0x2 gives 0x3. A permission adding no bits leaves the entry
            // untouched.
            int effective = oldMask | newMask;
            if (effective != oldMask)
            {
                permissions.put(pp.getName(), new ACLPermission(pp.getName(), effective & ACLPermission.ALL));
            }
        }
        else
        {
            // The first permission for a name is stored as it is.
            permissions.put(pp.getName(), permission);
        }
    }

    //
    // A permission is implied when the actions granted under its own target
    // name cover the requested actions, or when one of the permissions in
    // the collection implies it by itself (e.g. through a wildcard name).
    //

    public boolean implies(Permission permission)
    {
    	if (! (permission instanceof ACLPermission))
    	{
    	    return false;
    	}

        ACLPermission pp = (ACLPermission)permission;
        int desired = pp.getMask();

        ACLPermission existing = (ACLPermission)permissions.get(pp.getName());
        // Only the entry of the same name is checked by mask. Bits are never gathered from several
        // entries.
        if (existing != null && (existing.getMask() & desired) == desired)
        {
            return true;
        }

        Enumeration e = permissions.elements();
        while (e.hasMoreElements())
        {
            Permission p = (Permission)e.nextElement();
            // Each entry may still imply the request on its own, for example through a wildcard
            // name.
            if (p.implies(permission))
            {
                return true;
            }
        }
        return false;
    }

    public Enumeration elements()
    {
        return permissions.elements();
    }
}
