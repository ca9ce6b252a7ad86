package com.ixretia.security.permutil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

/**
 * Contains common methods used for permission creation.
 */
public class PermissionFactory {

    /** 
     * A constant containing only one object - class String.
     */
    private static final Class[] STR_ARR1 = new Class[] { String.class };
	/** 
	 * A constant containing two objects - both are class String.
	 */
	private static final Class[] STR_ARR2 = new Class[] { String.class, String.class };

	/**
	 * Creates new permission of given props.
	 * @param className Name of class implementing the permission.
	 * @param permName Permission name. has to be passed, if actions are present.
	 * @param actions Permission actions. Can be null if permission has no actions.
	 * @return Newly created Permission.
	 * @exception ClassNotFoundException Thrown if the class implementing permission
	 * is not found.
	 * @exception NoSuchMethodException If the class has no matching public constructor.
	 * @exception InstantiationException If the class is abstract.
	 * @exception IllegalAccessException If the class has non-public constructor.
	 * @exception InvocationTargetException If the constructor throws exception.
	 */
	public static Permission createPermission(String className, String permName, String actions) 
		throws 
		ClassNotFoundException, 
		NoSuchMethodException, 
		InstantiationException, 
		IllegalAccessException, 
		InvocationTargetException {
        Class permClass = Class.forName(className);
        Permission perm;
        if (permName == null) {
            perm = (Permission) permClass.newInstance();
        } else if (actions == null) {
            Constructor permConstr = permClass.getConstructor(STR_ARR1);
            perm = (Permission) permConstr.newInstance(new Object[] { permName});
        } else {
            Constructor permConstr = permClass.getConstructor(STR_ARR2);
            perm = (Permission) permConstr.newInstance(new Object[] { permName, actions });
        }
        return perm;
	}
}
