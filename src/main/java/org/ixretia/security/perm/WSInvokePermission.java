package org.ixretia.security.perm;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Arrays;

/**
 * WSInvokePermission controls access to methods of WebServices object.
 * <p>
 * The name of WSInvokePermission is the name of the service, or "*" for all services.
 * For instance a name of some WebService can be <code>NamedQueries</code>.
 * </p>
 * <p>
 * The actions  of WSInvokePermission is a comma separated list of WebService object's methods
 * to which the permission is granted. A permission without actions grants all methods.
 * For instance we have some permission:
 * <br> name of permission = <code>NamedQueries</code>
 * <br> actions of permission = <code>queryType1,queryType2</code>
 * </p>
 * <h4>WSInvokePermission implication</h4>
 * <p>
 * A permission implies another permission if and only if <em>all</em>
 * these conditions are true:
 * <ul>
 * <li>The name of the implying permission is "*" or the same as the name of the implied permission.</li>
 * <li>The implying permission has no actions, or the actions of the implied permission
 * are a subset of the actions of the implying permission.</li>
 * </ul>
 * </p>
 *
 * @see Permission#implies(Permission)
 */

public final class WSInvokePermission extends Permission {
    /**
     * WebService object's methods to which the permission is granted.
     */
    private String[] methods;

    /**
     * Actions of WSInvokePermission are actions in string format
     */
    private String actions;

    public String toString() {
    StringBuffer sb = new StringBuffer();
	sb.append(getClass().getName());
	sb.append(" name='");
	sb.append(getName());
	sb.append("' action='");
	if (methods == null ) {
	    sb.append("<all>");
	} else {
	    for (int i=0; i < methods.length-1;i++) {
		sb.append(methods[i]); sb.append(',');
	    }
	    sb.append(methods[methods.length-1]);
	}
    sb.append('\'');
    return sb.toString();
    }



    /**
     * Gets the value of the methods
     *
     */

	public String[] getMethods() {
        return methods;
    }

    /**
     * Sets the value of the methods, sorted
     *
     *
     */
    private void setMethods(String[] methods) {
        if (methods == null || methods.length == 0 || methods[0] == null)
            return;

        this.methods = methods;
        if (methods.length > 1)
            Arrays.sort(methods);
    }

    private void setMethods(String actions) {
        if(actions == null || actions.length() == 0)
 	        return;

        int i;
        int endToken, cnt=0;
        String[] ar = new String[2];
        String newStr;

        for(i = 0; i < actions.length(); i++) {
 	        if (actions.charAt(i) == ',')
 	            continue;
	        endToken = actions.indexOf(',',i);
	        if(endToken < 0)
 	            endToken = actions.length();

	        newStr = actions.substring(i, endToken);
	        i = endToken;

	        if (ar.length == cnt) {
 	            String[] newAr = new String[cnt*2];
 	            System.arraycopy(ar, 0, newAr, 0, cnt);
 	            ar = newAr;
            }
	        ar[cnt++] = newStr.trim();
	    }
        if (cnt != ar.length) {
   	        String[] newAr = new String[cnt];
   	        System.arraycopy(ar, 0, newAr, 0, cnt);
   	        ar = newAr;
        }
        setMethods(ar);
    }

    /**
     * Create a WSInvokePermission for all services.
     */
    public WSInvokePermission() {
	    super("*");
    }

    /**
     * Create a WSInvokePermission with the specified service name.
     */
    public WSInvokePermission(String serviceName)
    {
        super((serviceName != null && serviceName.length() > 0) ? serviceName : "*");
    }

    /**
     * Create a WSInvokePermission with the specified service name and methods.
     */
    public WSInvokePermission(String serviceName, String[] methods) {
        super((serviceName != null && serviceName.length() > 0) ? serviceName : "*");
        setMethods(methods);
    }

    /**
     * Create a WSInvokePermission that grants access to the list of
     * WebService methods
     *
     * @param serviceName a name of the WebService bean
     * @param actions a comma separated list of the names of the service methods
     */
    public WSInvokePermission(String serviceName, String actions) {
        super(serviceName);
        this.setMethods(actions);
    }

    /**
     * Checks if permission <c>p</c> is implied by this WSInvokePermission. That is true when:
     * <p> 1. the name of this permission is "*" or the names of both permissions are the same;
     * <p> 2. this.methods is null, or the list of methods of <c>p</c> is subset of this.methods.
     *
     * @param p the permission to check against.
     *
     * @return true if <c>p</c> is implied by this permission, false if not.
     */
    public boolean implies(Permission p) {
        // Return false if p is not instance of WSInvokePermission
        if (!(p instanceof WSInvokePermission)) return false;
        WSInvokePermission that = (WSInvokePermission) p;

        // Check for the same service name
        if (getName().equals("*") || getName().equals(that.getName())) {

            if(this.methods == null)
                return true;

            String[] thatMethods = that.getMethods();
            if (thatMethods == null)
                return false;

            // Both method lists are expected to be sorted
            int toMatch = thatMethods.length;
            for(int thisIndex = 0, thatIndex = 0;
                    thisIndex < this.methods.length && thatIndex < thatMethods.length;) {
                int compRes = this.methods[thisIndex].compareTo(thatMethods[thatIndex]);
                if (compRes == 0) {
                    thatIndex++;
                    thisIndex++;
                    toMatch--;
                } else if (compRes >= 0 )
                    return false;
                else
                    thisIndex++;
            }
            // All methods have to match
            return toMatch == 0;
        } else {
            return false;
        }
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof WSInvokePermission)) return false;

        WSInvokePermission that = (WSInvokePermission)obj;
        if (!this.getName().equals(that.getName()))
            return false;

        if(this.getMethods() == null) {
            if(that.getMethods() != null){
                return false;
            }
        } else if (that.getMethods() == null)
            return false;
        else {
            String[] thatMethods = that.getMethods();
            if (this.methods.length != thatMethods.length)
                return false;
            for (int i=0; i < this.methods.length; i++ )
                if (!this.methods[i].equals(thatMethods[i]))
                    return false;
        }
        return true;
    }

    public int hashCode() {
        return this.getName().hashCode();
    }

    public String getActions() {
        if (actions == null){
            actions = getMethodsAsString();
        }
        return actions;
    }

    private String getMethodsAsString() {
        if (methods == null)
            return null;

        StringBuffer sb = new StringBuffer();
        for (int i=0; i < methods.length-1;i++) {
            sb.append(methods[i]); sb.append(',');
        }
        sb.append(methods[methods.length-1]);
        return sb.toString();
    }

    /**
     * Returns a new PermissionCollection object for storing WSInvokePermission objects.
     * @see PermissionCollection
     */
    public PermissionCollection newPermissionCollection() {
              return new WSInvokePermissionCollection();
         }

}
