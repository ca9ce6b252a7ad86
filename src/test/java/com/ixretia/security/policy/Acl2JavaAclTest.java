/*
 * Checks Acl2JavaAcl, which turns a MemAcl's grants and roles into Java permissions, finds the
 * principal entries implying given permissions, edits grants and roles, and hands them back for
 * writing into the acl. The fixture mixes a grant with no principal, two alice grants that
 * combine, a grant to bob under another principal class, an unknown principal class, an unknown
 * permission class, and two roles. The last test runs PolicyAccessController over an AclPolicy, an
 * accepting policy and an empty settings map.
 */
package com.ixretia.security.policy;

import static org.junit.jupiter.api.Assertions.*;

import java.security.*;
import java.util.*;

import javax.security.auth.Subject;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.policy.AcceptingUpdateablePolicy;
import org.junit.jupiter.api.Test;

import com.sun.security.auth.UserPrincipal;

class Acl2JavaAclTest {
  static final String WASP = WASPPrincipal.class.getName(), INVOKE = WSInvokePermission.class.getName();
  static final Principal ALICE = new WASPPrincipal("alice"), BOB = new UserPrincipal("bob");
  static final Permission PUBLIC = new WSInvokePermission("public"), ADMIN = new WSInvokePermission("adminSvc"),
      EXIT = new RuntimePermission("exitVM"), X = new PropertyPermission("x", "read");

  static MemAcl acl() {
    MemAcl acl = new MemAcl();
    // A grant with null principal class and name; names lists its entry as -.
    acl.grant(null, null).perm(INVOKE, "public", null);
    acl.grant(WASP, "alice").perm(INVOKE, "svc", "b,a").perm(WASPRole.class.getName(), "admin", "");
    acl.grant(BOB.getClass().getName(), "bob").perm(X.getClass().getName(), "x", "read");
    // eve's principal class cannot be found, and the principal entries never list her.
    acl.grant("no.Such", "eve").perm(INVOKE, "svc", null);
    // The unknown permission class here does not stop exitVM from being granted, and action c
    // joins a and b from alice's earlier grant.
    acl.grant(WASP, "alice").perm(INVOKE, "svc", "c").perm("no.Perm", "p", null).perm(EXIT.getClass().getName(), "exitVM", null);
    acl.role("admin").perm(INVOKE, "adminSvc", null);
    acl.role("empty");
    return acl;
  }

  static Set names(Iterator entries) {
    Set s = new TreeSet();
    // Principals map to their names, null to -, and anything else, such as a role name string, is
    // added as it is.
    entries.forEachRemaining(p -> s.add(p instanceof Principal ? ((Principal) p).getName() : p == null ? "-" : p));
    return s;
  }

  static boolean has(Acl2JavaAcl j, Principal p, boolean roles, Permission perm) {
    Permissions perms = new Permissions();
    // The boolean decides whether role permissions are added on top of direct grants.
    j.fillPermissions(p, perms, roles);
    return perms.implies(perm);
  }

  static Subject alice() {
    return new Subject(false, Set.of(ALICE), Set.of(), Set.of());
  }

  @Test
  void convertsAnAclForASubject() {
    Permissions perms = new Permissions();
    // Filling for a Subject adds the no-principal grant and alice's role permissions, but not
    // bob's grant.
    new Acl2JavaAcl(acl()).fillPermissions(alice(), perms);
    assertTrue(perms.implies(PUBLIC) && perms.implies(ADMIN) && perms.implies(EXIT) && perms.implies(new WSInvokePermission("svc", "a,b,c")));
    assertFalse(perms.implies(X));
  }

  @Test
  void fillsAndFindsPrincipals() {
    Acl2JavaAcl j = new Acl2JavaAcl(acl());
    // Filling for one principal leaves out the no-principal grant, and without the flag alice's
    // admin role adds nothing.
    assertFalse(has(j, ALICE, false, ADMIN) || has(j, ALICE, true, PUBLIC));
    assertTrue(has(j, ALICE, true, ADMIN) && has(j, null, false, PUBLIC) && has(j, BOB, false, X));

    assertEquals(Set.of("-", "alice", "bob"), names(j.getPrincipalEntries()));
    assertEquals(Set.of("alice"), names(j.getPrincipalEntries(ADMIN)));
    // implied only by the union of alice's two grants of "svc"
    assertEquals(Set.of("alice"), names(j.getPrincipalEntries(new WSInvokePermission("svc", "a,c"))));
    Permissions wanted = new Permissions();
    wanted.add(ADMIN);
    wanted.add(EXIT);
    assertEquals(Set.of("alice"), names(j.getPrincipalEntries(wanted)));
    wanted.add(PUBLIC);
    // An entry must imply every permission in the collection; PUBLIC comes only from the
    // no-principal entry, which lacks ADMIN, so none qualifies.
    assertEquals(Set.of(), names(j.getPrincipalEntries(wanted)));
  }

  @Test
  void updatesAndWritesBack() {
    MemAcl acl = acl();
    Acl2JavaAcl j = new Acl2JavaAcl(acl);
    Principal carol = new WASPPrincipal("carol");
    // addPermission returns false for a role that does not exist and for a repeated grant, and
    // true for a principal not yet in the acl.
    assertFalse(j.addPermission(BOB, new WASPRole("nope")));
    assertTrue(j.addPermission(BOB, new WASPRole("admin")) && j.addPermission(carol, PUBLIC));
    assertFalse(j.addPermission(BOB, new WASPRole("admin")));
    assertTrue(j.removePermission(ALICE, new WSInvokePermission("svc")));

    Permission ops = new WSInvokePermission("ops", "run");
    // A null permission creates the role new with nothing in it.
    assertTrue(j.addPermissionToRole("admin", ops) && j.addPermissionToRole("new", null) && j.removePermissionFromRole("admin", ADMIN));
    assertFalse(j.addPermissionToRole("admin", ops) || j.addPermissionToRole("admin", new WASPRole("empty")));
    Permission tmp = new WSInvokePermission("tmp", "x");
    // Removing tmp without actions also removes the grant of tmp with action x.
    assertTrue(j.addPermissionToRole("new", tmp) && j.removePermissionFromRole("new", new WSInvokePermission("tmp")));
    assertFalse(j.removePermissionFromRole("new", tmp));
    assertFalse(j.removePermissionFromRole("nope", ops));
    assertFalse(j.removePermissionFromRole("empty", null));
    assertEquals(Set.of("admin", "new"), names(j.getRoleNames()));

    // Edits stay in the converter until grants and roles are written back and a new converter is
    // built from the acl.
    acl.setGrant(j.getGrants());
    acl.setRole(j.getRoles());
    Acl2JavaAcl back = new Acl2JavaAcl(acl);
    assertEquals(Set.of("-", "alice", "bob", "carol"), names(back.getPrincipalEntries()));
    assertTrue(has(back, BOB, true, ops) && has(back, ALICE, true, ops) && has(back, carol, false, PUBLIC) && has(back, ALICE, false, EXIT));
    assertFalse(has(back, ALICE, true, ADMIN) || has(back, ALICE, false, new WSInvokePermission("svc", "c")));

    // a removed role takes its grants out of the written acl
    back.removePermissionFromRole("admin", null);
    acl.setGrant(back.getGrants());
    assertFalse(has(new Acl2JavaAcl(acl), BOB, false, new WASPRole("admin")));
    // A null role array from the acl becomes an empty array.
    assertEquals(0, new Acl2JavaAcl(new MemAcl() { public Role[] getRole() { return null; } }).getRoles().length);
  }

  @Test
  void policyAccessControllerChecksTheGivenPolicy() {
    // The policy is passed under the settings key wasp.ac.policy.instance.
    PolicyAccessController pac = new PolicyAccessController(Map.of("wasp.ac.policy.instance", new AclPolicy(acl())));
    pac.checkPermission(alice(), new WSInvokePermission("svc", "a"));
    assertThrows(AccessControlException.class, () -> pac.checkPermission(null, new WSInvokePermission("svc", "a")));
    new PolicyAccessController(new AcceptingUpdateablePolicy()).checkPermission(null, new AllPermission());
    // With no policy in the settings, the check is denied.
    assertThrows(AccessControlException.class, () -> new PolicyAccessController(Map.of()).checkPermission(null, PUBLIC));
  }
}
