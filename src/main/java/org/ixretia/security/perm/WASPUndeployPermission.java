package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 * WASPUndeployPermission controls access to WASP <code>undeploy(service)</code>.
 * Permission is fulfilled only  by the same named WASPUndeployPermission object 
 * or an "*" object.
 *
 */
public final class WASPUndeployPermission extends WSManagePermission {

    /**
     * Create a WASPUndeployPermission for all services in WASP
     */
    public WASPUndeployPermission() {
	    super("*");
    }

    /**
     * Create a WASPUndeployPermission that allows to remove a particular
     * package.
     *
     * @param packageName the name of deployed  package
     */
    public WASPUndeployPermission(String packageName) {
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

	    if (permission instanceof WASPUndeployPermission) {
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
   	        return 2;
    }

    public boolean equals(Object obj) {
	    if (obj == null) return false;

	    if (obj instanceof WASPUndeployPermission) {
   	        WASPUndeployPermission that = (WASPUndeployPermission)obj;
   	        return this.getName().equals(that.getName());
	    }

	    return false;
    }


    public PermissionCollection newPermissionCollection() {
	    return new WASPUndeployPermissionCollection();
    }

}
