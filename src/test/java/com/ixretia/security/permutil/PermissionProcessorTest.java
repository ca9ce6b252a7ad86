/*
 * Checks the permission processors against an AclPolicy over a MemAcl where alice holds invoke on
 * svc with null actions, bob only action a, and dave gets the same permission through
 * PermissionAdder. RecursivePermissionRemover, started from alice, must strip that permission from
 * every principal holding it, either at once or only when its cached actions are replayed.
 */
package com.ixretia.security.permutil;

import static org.junit.jupiter.api.Assertions.*;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.Principal;
import java.util.ArrayList;

import org.garnetor.security.WASPPrincipal;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.policy.AcceptingUpdateablePolicy;
import org.ixretia.security.policy.UpdateablePolicy;
import org.junit.jupiter.api.Test;

import com.ixretia.security.policy.AclPolicy;
import com.ixretia.security.policy.MemAcl;

class PermissionProcessorTest {
  static final String WASP = WASPPrincipal.class.getName(), INVOKE = WSInvokePermission.class.getName();
  static final Principal ALICE = new WASPPrincipal("alice"), BOB = new WASPPrincipal("bob"), DAVE = new WASPPrincipal("dave");
  static final Permission SVC = new WSInvokePermission("svc"), SVC_A = new WSInvokePermission("svc", "a");

  static UpdateablePolicy policy() {
    MemAcl acl = new MemAcl();
    acl.grant(WASP, "alice").perm(INVOKE, "svc", null);
    acl.grant(WASP, "bob").perm(INVOKE, "svc", "a");
    UpdateablePolicy policy = new AclPolicy(acl);
    new PermissionAdder().process(policy, null, DAVE, SVC);
    assertTrue(has(policy, DAVE, SVC));
    return policy;
  }

  static boolean has(UpdateablePolicy policy, Principal p, Permission perm) {
    // Reads direct grants only, leaving out inherited role permissions.
    return policy.getPrincipalPermissions(null, p).implies(perm);
  }

  @Test
  void removesFromEveryHolder() {
    UpdateablePolicy policy = policy();
    new RecursivePermissionRemover().process(policy, null, ALICE, SVC);
    assertFalse(has(policy, ALICE, SVC) || has(policy, DAVE, SVC));
    // SVC_A does not imply SVC, so bob is not counted as a holder and keeps his grant.
    assertTrue(has(policy, BOB, SVC_A)); // holds only a part of it
    // PermissionAdder against an AcceptingUpdateablePolicy throws AccessControlException.
    assertThrows(AccessControlException.class, () -> new PermissionAdder().process(new AcceptingUpdateablePolicy(), null, ALICE, SVC));
  }

  @Test
  void removesThroughTheCache() {
    UpdateablePolicy policy = policy();
    RecursivePermissionRemover remover = new RecursivePermissionRemover();
    // Once a cache list is set, process only records the action, so nothing changes until
    // processCache runs.
    remover.cacheActions(new ArrayList());
    remover.process(policy, null, ALICE, SVC);
    assertTrue(has(policy, ALICE, SVC) && has(policy, DAVE, SVC));
    remover.processCache(policy, null);
    assertFalse(has(policy, ALICE, SVC) || has(policy, DAVE, SVC));
  }
}
