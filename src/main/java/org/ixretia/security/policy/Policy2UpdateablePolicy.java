/*
 * Adapts a javax.security.auth.Policy to the UpdateablePolicy contract. getPermissions and refresh
 * always go to the wrapped policy. Update, principal-query and role calls are forwarded only when
 * the wrapped policy is itself an UpdateablePolicy that reported isUpdatable true at construction;
 * otherwise they throw AccessControlException. The flag is read once in the constructor, so later
 * changes in the nested policy's own answer are not seen.
 */
package org.ixretia.security.policy;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Policy;
import javax.security.auth.Subject;

/**
 * <p>Wrapper for standard JAAS policy providers.
 */
public class Policy2UpdateablePolicy extends UpdateablePolicy {

  /**
   * The wrapped policy, used for permission lookups and refresh whether or not it is updatable.
   */
  private Policy policy;
  /**
   * Either the same object as policy, narrowed to UpdateablePolicy, or null; it is dereferenced
   * only after isUpdatable has been checked.
   */
  private UpdateablePolicy nestedPolicy;
  private boolean isUpdatable;

  /**
   * Public constructor used for instantiation using reflection.
   * @param map configuration parameters.
   */
  public Policy2UpdateablePolicy(Map map) {
    // The map is ignored; the wrapper takes whatever JAAS policy Policy.getPolicy() returns at
    // construction time.
    this(Policy.getPolicy());
  }

  public Policy2UpdateablePolicy(Policy policy) {
    super(null);
    this.policy = policy;
    // First the type test, then the nested policy's own answer narrows it. For example, wrapping
    // an AcceptingUpdateablePolicy passes the type test, but that policy's isUpdatable gives
    // false, so every forwarded mutator here throws.
    isUpdatable = policy instanceof UpdateablePolicy;
    if (isUpdatable) {
      this.nestedPolicy = (UpdateablePolicy) policy;
      isUpdatable = nestedPolicy.isUpdatable();
    } else {
      // Keeps the field null for plain JAAS policies, which is safe because every use is behind
      // the isUpdatable check.
      nestedPolicy = null;
    }
  }

  public boolean isUpdatable() {
    return isUpdatable;
  }

  public boolean isRoleManager() {
    // Role management requires the nested policy to be updatable as well, so a nested policy that
    // manages roles but reports not updatable is seen here as not a role manager.
    if (isUpdatable)
      return nestedPolicy.isRoleManager();
    else
      return false;
  }

  public void refresh() {
    // Refresh is forwarded even for read-only wrapped policies, since it reloads the wrapped
    // policy's own data rather than changing it through this API.
    policy.refresh();
  }

  /**
   * Returns the permissions granted by the wrapped policy
   * for the given subject and code source.
   *
   * @param subj
   * @param cs
   * @return Permissions
   */
  public PermissionCollection getPermissions(Subject subj, CodeSource cs) {
    // No updatable check is made, so lookups work for any wrapped JAAS policy.
    return policy.getPermissions(subj, cs);
  }

  public void addPermissions(CodeSource cs, Principal pr, PermissionCollection permissions)
    throws AccessControlException {
    // Each forwarding method follows this pattern: call the nested policy when updatable,
    // otherwise throw with the read-only message.
    if (isUpdatable)
      nestedPolicy.addPermissions(cs, pr, permissions);
    else
      throw new AccessControlException("Security policy is read only");
  }

  public boolean addPermission(CodeSource cs, Principal pr, Permission permission)
    throws AccessControlException {
    if (isUpdatable)
      return nestedPolicy.addPermission(cs, pr, permission);
    else
      throw new AccessControlException("Security policy is read only");
  }

  public boolean removePermission(CodeSource cs, Principal pr, Permission permission)
    throws AccessControlException {
    if (isUpdatable)
      return nestedPolicy.removePermission(cs, pr, permission);
    else
      throw new AccessControlException("Security policy is read only");
  }

  public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal pr)
    throws AccessControlException {
    // Principal reads are gated on updatability too, not only writes.
    if (isUpdatable)
      return nestedPolicy.getPrincipalPermissions(cs, pr);
    else
      throw new AccessControlException("Security policy is read only");
  }

  public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal pr, boolean includeInheritted)
    throws AccessControlException {
    if (isUpdatable)
      return nestedPolicy.getPrincipalPermissions(cs, pr, includeInheritted);
    else
      throw new AccessControlException("Security policy is read only");
  }

  public PrincipalEntries getPrincipalEntries()
    throws AccessControlException {
    if (isUpdatable)
      return nestedPolicy.getPrincipalEntries();
    else
      throw new AccessControlException("Security policy is read only");
  }

  public PrincipalEntries getPrincipalEntries(Permission perm)
    throws AccessControlException {
    if (isUpdatable)
      return nestedPolicy.getPrincipalEntries(perm);
    else
      throw new AccessControlException("Security policy is read only");
  }

  public Iterator getRoleNames() {
    // Role calls are gated on isUpdatable, not isRoleManager, so an updatable nested policy that
    // does not manage roles still receives them and its own behaviour decides the outcome.
    if (isUpdatable)
      return nestedPolicy.getRoleNames();
    else
      throw new AccessControlException("Security policy cannot manage roles");
  }


  /**
   * Adds a permission to the given role of the wrapped policy.
   * @param roleName Role name.
   * @param permission Permission to add to role.
   */
  public boolean addPermissionToRole(String roleName, Permission permission) {
    if (isUpdatable)
      return nestedPolicy.addPermissionToRole(roleName, permission);
    else
      throw new AccessControlException("Security policy cannot manage roles");
  }

  public boolean removePermissionFromRole(String roleName, Permission permission) {
    if (isUpdatable)
      return nestedPolicy.removePermissionFromRole(roleName, permission);
    else
      throw new AccessControlException("Security policy cannot manage roles");
  }

  public PermissionCollection getRolePermissions(String roleName) {
    if (isUpdatable)
      return nestedPolicy.getRolePermissions(roleName);
    else
      throw new AccessControlException("Security policy cannot manage roles");
  }
}
