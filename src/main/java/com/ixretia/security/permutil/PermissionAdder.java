package com.ixretia.security.permutil;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;

import org.ixretia.security.policy.UpdateablePolicy;

/**
 * An implementation of PermissionProcessor which adds successively permissions
 * passed to it.
 */
public class PermissionAdder extends PermissionProcessor {

    /** Implements abstract method from PermissionProcessor */
    public void rawProcess(
        UpdateablePolicy policy, CodeSource cs, Principal princ, Permission perm) throws AccessControlException {
        policy.addPermission(cs, princ, perm);
    }
    /** Implements abstract method from PermissionProcessor */
    public void process(
        UpdateablePolicy policy, CodeSource cs, Principal princ, Permission perm) throws AccessControlException {
        rawProcess(policy, cs, princ, perm);
    }

}
