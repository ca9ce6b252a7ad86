/*
 * Forwards each UpdateablePolicy operation to an Acl2JavaAcl built over the given Acl, ignoring
 * every CodeSource. Permission queries fill a new Permissions object on each call from the
 * converter's current state, and additions, removals and role changes go straight to the
 * converter. Role and principal-entry lookups are returned as the converter yields them.
 */
package com.ixretia.security.policy;

import java.security.*;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;

/** The caller's updateable policy, kept in an Acl through Acl2JavaAcl. */
public class AclPolicy extends UpdateablePolicy {
  private Acl2JavaAcl acl;

  public AclPolicy(Acl acl) {
    super(null);
    this.acl = new Acl2JavaAcl(acl);
  }

  public boolean isUpdatable() { return true; }
  public boolean isRoleManager() { return true; }
  /**
   * Nothing to reload, because permissions are read from the converter on every call.
   */
  public void refresh() { }
  public PermissionCollection getPermissions(Subject subj, CodeSource cs) {
    Permissions perms = new Permissions();
    acl.fillPermissions(subj, perms);
    return perms;
  }
  public void addPermissions(CodeSource cs, Principal pr, PermissionCollection pc) { acl.addPermissions(pr, pc); }
  public boolean addPermission(CodeSource cs, Principal pr, Permission p) { return acl.addPermission(pr, p); }
  public boolean removePermission(CodeSource cs, Principal pr, Permission p) { return acl.removePermission(pr, p); }
  /**
   * Without the flag only direct grants are returned, with role permissions left out.
   */
  public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal pr) { return getPrincipalPermissions(cs, pr, false); }
  public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal pr, boolean inheritted) {
    Permissions perms = new Permissions();
    acl.fillPermissions(pr, perms, inheritted);
    return perms;
  }
  public PrincipalEntries getPrincipalEntries() { return acl.getPrincipalEntries(); }
  public PrincipalEntries getPrincipalEntries(Permission perm) { return acl.getPrincipalEntries(perm); }
  public Iterator getRoleNames() { return acl.getRoleNames(); }
  public boolean addPermissionToRole(String role, Permission p) { return acl.addPermissionToRole(role, p); }
  public boolean removePermissionFromRole(String role, Permission p) { return acl.removePermissionFromRole(role, p); }
  public PermissionCollection getRolePermissions(String role) {
    Permissions perms = new Permissions();
    acl.fillRolePermissions(role, perms);
    return perms;
  }
}
