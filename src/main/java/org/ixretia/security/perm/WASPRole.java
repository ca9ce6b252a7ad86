/*
 * A Permission that names a role and carries no actions. One role permission implies another only
 * when both names match exactly, and equals and hashCode use the same name.
 * newPermissionCollection supplies the collection type that groups these permissions.
 */
package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 *WASPRole controls access to WASP <code>webServices.<i>roleName</i></code>.
 */
public final class WASPRole extends Permission {
       /**
        * Create a WASPRole permission.
        */
        public WASPRole(String roleName) {
   	        super(roleName);
        }

        public String toString() {
           StringBuffer sb = new StringBuffer();
   		  sb.append(getClass().getName());
   		  sb.append(" roleName='");
   		  sb.append(getName());
   		  sb.append('\'');

           return sb.toString();
        }

        public String getActions() {
   	        return null;
        }

        public boolean implies(Permission permission) {
   	        if (permission == null) return false;
	        if (permission instanceof WASPRole) {
   	          // The match is exact and case-sensitive, with no wildcards: "admin" implies "admin"
   	          // but not "Admin".
   	          return getName().equals(permission.getName());
	        }
	        return false;
        }

        public int hashCode() {
   		   // A null name hashes to the constant 3 instead of calling hashCode on null.
   		   if (getName() != null) {
       	        return getName().hashCode();
           } else
       	        return 3;
        }

        public boolean equals(Object obj) {
   	        if (obj == null) return false;

   	        if (obj instanceof WASPRole) {
   	           WASPRole that = (WASPRole)obj;
   	           return this.getName().equals(that.getName());
	        }

	        return false;
        }


        public PermissionCollection newPermissionCollection() {
   	        // Policy code that groups these permissions uses this collection type.
   	        return new WASPRolePermissionCollection();
        }

}
