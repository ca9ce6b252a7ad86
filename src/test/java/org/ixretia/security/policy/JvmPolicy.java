package org.ixretia.security.policy;

import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import javax.security.auth.Subject;

import org.garnetor.security.WASPPrincipal;

/** A JVM policy granting everything to the principal "admin" and nothing else. */
class JvmPolicy extends Policy {
  private static Policy saved;

  static void install() {
    saved = Policy.getPolicy();
    Policy.setPolicy(new JvmPolicy());
  }

  static void restore() {
    Policy.setPolicy(saved);
  }

  static Subject subject(String name) {
    Subject s = new Subject();
    s.getPrincipals().add(new WASPPrincipal(name));
    return s;
  }

  /** Runs the action as the subject of that name, with no other code on the stack. */
  static Object as(String name, PrivilegedAction action) {
    return Subject.doAsPrivileged(subject(name), action, null);
  }

  public PermissionCollection getPermissions(ProtectionDomain domain) {
    Permissions perms = new Permissions();
    for (Principal p : domain.getPrincipals()) {
      if (p.getName().equals("admin")) perms.add(new AllPermission());
    }
    return perms;
  }

  public boolean implies(ProtectionDomain domain, Permission perm) {
    return getPermissions(domain).implies(perm);
  }
}
