package com.ixretia.security.permutil;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;

import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;

/**
 * An implementation of PermissionProcessor which can recursively removes
 * permission and code sources from policy passed.
 */
public class RecursivePermissionRemover extends PermissionProcessor {

    /** Implements abstract method of PermissionProcessor */
    public void rawProcess(
        UpdateablePolicy policy, CodeSource cs, Principal princ, Permission perm) throws AccessControlException {
        policy.removePermission(cs, princ, perm);
    }

    /**
     * Removes a specified permission (along with accompanied principals) and/or principal
     * from policy passed. 
     */
    public void process(
        UpdateablePolicy policy, CodeSource cs, Principal princ, Permission perm) throws AccessControlException {
        PrincipalEntries entries = policy.getPrincipalEntries(perm);
        while (entries.hasNext()) {
            Principal otherPrinc = (Principal) entries.next();
 			if (permissionBuffer != null)
                permissionBuffer.add(new Object[] { perm, otherPrinc });
            else
            	rawProcess(policy, cs, otherPrinc, perm);
        }
        if (permissionBuffer != null) {
            permissionBuffer.add(new Object[] {perm, princ});                        
        }
        else {
        	rawProcess(policy, cs, princ, perm);        
        }
    }
}
