package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 * WASPGetPermission controls access to WASP <code>provider.get(packageName)</code>.
 * Permission is fulfilled only  by the same named WASPGetPermission object or
 * an "*" object.
 *
 */
public final class WASPGetPermission extends WSManagePermission {

    /**
     * Create a WASPGetPermission for all services in WASP
     */
    public WASPGetPermission() {
	    super("*");
    }

    /**
     * Create a WASPGetPermission that allows to get services in a particular
     * package.
     * @param packageName the name of a deployed package
     */
    public WASPGetPermission(String packageName) {
        super((packageName != null && packageName.length()>0) ? packageName : "*");
    }


    public String toString() {
       StringBuffer sb = new StringBuffer();
   	  sb.append(getClass().getName());
   	  sb.append(" package='");
   	  sb.append(getName());
   	  sb.append('\'');

       return sb.toString();
    }


    public String getActions() {
	    return null;
    }

    public boolean implies(Permission permission) {
	    if (permission == null)
	       return false;

	    if (permission instanceof WASPGetPermission) {
	       // "*" implies all
	       if (getName().equals("*")) {
	          return true;
	       } else {
   		     return getName().equals(permission.getName());
	       }
	    }

	    return false;
    }

    public int hashCode() {
	   if (getName() != null) {
   	        return getName().hashCode();
       } else
   	        return 3;
    }

    public boolean equals(Object obj) {
	    if (obj == null) return false;

	    if (obj instanceof WASPGetPermission) {
   	        WASPGetPermission that = (WASPGetPermission)obj;
   	        return this.getName().equals(that.getName());
	    }

	    return false;
    }



    public PermissionCollection newPermissionCollection() {
	    return new WASPGetPermissionCollection();
    }

}
