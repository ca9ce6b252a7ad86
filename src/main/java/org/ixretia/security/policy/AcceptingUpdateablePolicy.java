/*
 * Grants every permission to any subject and code source through one shared read-only collection
 * holding AllPermission. Every change or query of principal and role data is refused with
 * AccessControlException. It reports itself as neither updatable nor a role manager, so callers
 * that check those flags first can avoid the throwing methods. refresh has nothing to reload.
 */
package org.ixretia.security.policy;

import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * <p>Updateable policy that permits everything and does nothing.
 */

public class AcceptingUpdateablePolicy extends UpdateablePolicy {

  /**
   * Shared by every instance and filled once in the static block below, so every call to
   * getPermissions hands out this same object.
   */
  private static Permissions perms = new Permissions();

  static {
    perms.add(new AllPermission());
    // Sealing the collection stops callers from adding to the object getPermissions returns,
    // because add on a read-only Permissions throws SecurityException.
    perms.setReadOnly();
  }

  /**
   * Public constructor used for instantiation using reflection.
   * @param map configuration parameters.
   */
  public AcceptingUpdateablePolicy(Map map) {
    // The configuration map is passed to the superclass unchanged and is not read here.
    super(map);
  }

  public AcceptingUpdateablePolicy() {
    // The no-argument form gives the superclass a null configuration.
    super(null);
  }

  /**
   * Always false, so code that checks this flag before calling addPermission or removePermission
   * skips those methods, which would throw here.
   */
  public boolean isUpdatable() {
    return false;
  }


  /**
   * Always false, which matches the role methods below, all of which throw.
   */
  public boolean isRoleManager() {
    return false;
  }


  /**
   * Returns a read-only collection granting all permissions,
   * regardless of the subject and code source.
   *
   * @param subj
   * @param cs
   * @return Permissions
   */
  public PermissionCollection getPermissions(Subject subj, CodeSource cs) {
    // Both arguments are ignored, even when null, and the result is the sealed shared collection
    // with AllPermission, so any permission check against it succeeds.
    return perms;
  }

  public void addPermissions(CodeSource cs, Principal pr, PermissionCollection permissions)
    throws AccessControlException {
    throw new AccessControlException("Security policy is read only");
  }

  public boolean addPermission(CodeSource cs, Principal pr, Permission permission)
    throws AccessControlException {
    throw new AccessControlException("Security policy is read only");
  }

  public boolean removePermission(CodeSource cs, Principal pr, Permission permission)
    throws AccessControlException {
    throw new AccessControlException("Security policy is read only");
  }

  public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal pr)
    throws AccessControlException {
    // Reads of principal permissions throw as well, not only writes, so callers cannot tell "no
    // entries" from "unsupported" except by the exception.
    throw new AccessControlException("Security policy is read only");
  }

  public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal pr, boolean includeInheritted)
    throws AccessControlException {
    throw new AccessControlException("Security policy is read only");
  }

  public PrincipalEntries getPrincipalEntries()
    throws AccessControlException {
    throw new AccessControlException("Security policy is read only");
  }

  public PrincipalEntries getPrincipalEntries(Permission perm)
    throws AccessControlException {
    throw new AccessControlException("Security policy is read only");
  }

  /**
   * Left empty because the granted set is fixed at class load and there is nothing to reload.
   */
  public void refresh() {
  }


  public Iterator getRoleNames() throws AccessControlException {
    // The role methods use a different message from the principal methods, so the two refusals can
    // be told apart.
    throw new AccessControlException("Security policy cannot manage roles");
  }

  public boolean addPermissionToRole(String roleName, Permission permission) {
    throw new AccessControlException("Security policy cannot manage roles");
  }

  public boolean removePermissionFromRole(String roleName, Permission permission) {
    throw new AccessControlException("Security policy cannot manage roles");
  }

  public PermissionCollection getRolePermissions(String roleName) {
    throw new AccessControlException("Security policy cannot manage roles");
  }
}
