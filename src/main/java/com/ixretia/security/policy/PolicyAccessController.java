/*
 * Decides whether a subject holds a permission by asking a javax.security.auth.Policy, given
 * directly or found in the configuration map, for the subject's permissions and testing whether
 * they imply the requested one. Without a policy, every check is denied.
 */
package com.ixretia.security.policy;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Map;

import javax.security.auth.Policy;
import javax.security.auth.Subject;

import org.ixretia.security.policy.WASPAccessController;

/**
  * Simple access controller which uses Policy for testing permissions.
  */
public final class PolicyAccessController extends WASPAccessController {

    private Policy policy;

    public PolicyAccessController(Map configurationParameters) {
        super(configurationParameters);
        // If the entry holds something other than a Policy, this cast throws ClassCastException.
        policy = (Policy)configurationParameters.get("wasp.ac.policy.instance");
    }

    public PolicyAccessController(Policy policy){
        super(null);
        this.policy = policy;
    }

    public void checkPermission(Subject subject, Permission perm) throws AccessControlException {
        if (policy == null) throw new AccessControlException("There is no policy!");
        // The code source is null, so the lookup rests on the subject alone.
        PermissionCollection perms = policy.getPermissions(subject, null);
        if (!perms.implies(perm)) {
            throw new AccessControlException("Insufficient privileges, " + perm + " permission is required");
        }
    }

}
