package com.ixretia.security.permutil;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;

import org.ixretia.security.policy.UpdateablePolicy;

/**
 * Abstract class which performs some operations on the policy
 * and on the permissions passed. The class serves as a simply functional
 * pointer which is used to send the action and the permission to process
 * within.
 */
public abstract class PermissionProcessor {
	
	
	protected Collection permissionBuffer = null;	
	public PermissionProcessor() {
	}
	
	public void cacheActions(Collection buffer) {
		permissionBuffer = buffer;
	}
		
    /**
     * Implements particular operation to process the permission and code source
     * pair within the policy passed..
     * @param cs Code source used to form grant within the policy.
     * @param princ Principal used to form grant within the policy.
     * @param perm Permission used to form grant within the policy.
     * @exception AccessControlException Thrown if the permission processing fails
     * for some reason.
     */
    protected abstract void rawProcess(UpdateablePolicy policy, CodeSource cs, Principal princ, Permission perm) 
    throws AccessControlException; 	

    /**
     * Implements particular operation to process the permission and code source
     * pair within the policy passed..
     * @param cs Code source used to form grant within the policy.
     * @param princ Principal used to form grant within the policy.
     * @param perm Permission used to form grant within the policy.
     * @exception AccessControlException Thrown if the permission processing fails
     * for some reason.
     */
    
	public abstract void process(
	    UpdateablePolicy policy, CodeSource cs, Principal princ, Permission perm) 
	    throws AccessControlException;	
	    
	public void processCache(UpdateablePolicy policy, CodeSource cs) {
	    if (permissionBuffer == null)
	    	return;
	    if (permissionBuffer == null) 
	    	return;	    
    	Iterator it = permissionBuffer.iterator();
 	    while(it.hasNext()) {
    		Object[] o = (Object[]) it.next();
			rawProcess(policy, cs, (Principal) o[1], (Permission) o[0]);
    	}
 	}	    
	
}
