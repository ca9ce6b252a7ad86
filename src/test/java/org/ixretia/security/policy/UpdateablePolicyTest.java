/*
 * Tests the UpdateablePolicy singleton, its access checkers, the WASP access controller and the
 * policy wrappers against a JVM policy installed for the class. The singleton is built from a
 * parameter map or lazily from system properties. The "java" checker tests the calling stack,
 * while "wasp" tests the subject of the received credentials held by Current, so each test clears
 * the singleton and the credentials it set.
 */
package org.ixretia.security.policy;

import static org.junit.jupiter.api.Assertions.*;
import static org.ixretia.security.policy.UpdateablePolicy.*;

import java.security.*;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.AuthPermission;
import javax.security.auth.Subject;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.server.Current;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixretia.security.policy.AclPolicy;
import com.ixretia.security.policy.MemAcl;

/** Updateable policies and access control; the JVM policy grants all to the principal "admin". */
class UpdateablePolicyTest {
  static final String ACCEPTING = AcceptingUpdateablePolicy.class.getName();
  /**
   * GET and RESET are run as admin with asAdmin when a check must pass.
   */
  static final PrivilegedAction GET = () -> getUpdateablePolicy(), RESET = () -> { setUpdateablePolicy(null); return null; };
  static java.security.Policy saved;

  @BeforeAll
  static void setUp() {
    // Lets Current.getInstance create CurrentImpl, which keeps the received credentials per
    // thread.
    System.setProperty("current.server.provider", "org.garnetor.security.server.CurrentImpl");
    saved = java.security.Policy.getPolicy();
    // Grants AllPermission only to a domain whose principals include "admin"; every other domain,
    // including the test code itself, gets nothing, so any guarded call fails unless it runs as
    // admin.
    java.security.Policy.setPolicy(new java.security.Policy() {
      public PermissionCollection getPermissions(ProtectionDomain domain) {
        Permissions perms = new Permissions();
        for (Principal p : domain.getPrincipals()) if (p.getName().equals("admin")) perms.add(new AllPermission());
        return perms;
      }

      public boolean implies(ProtectionDomain domain, Permission perm) {
        return getPermissions(domain).implies(perm);
      }
    });
  }

  @AfterAll
  static void tearDown() {
    java.security.Policy.setPolicy(saved);
  }

  static Subject subject(String name) {
    return new Subject(false, Set.of(new WASPPrincipal(name)), Set.of(), Set.of());
  }

  static Object asAdmin(PrivilegedAction action) {
    // The null context leaves only the subject's domain to check, so the test classes on the stack
    // cannot deny the permission.
    return Subject.doAsPrivileged(subject("admin"), action, null); // nothing else on the stack
  }

  static Map params(String impl, String checker) {
    Map m = new HashMap();
    m.put(WASP_POLICY_IMPL, impl);
    m.put(WASP_POLICY_CHECKER, checker);
    return m;
  }

  @Test
  void singletonFromParametersAndCheckers() {
    // With a null checker, getUpdateablePolicy is not checked, a second initSingleton is refused,
    // and clearing the singleton needs the admin permission.
    UpdateablePolicy p = initSingleton(params(ACCEPTING, null));
    assertSame(p, getUpdateablePolicy());
    assertThrows(SecurityException.class, () -> initSingleton(params(ACCEPTING, null)));
    assertThrows(AccessControlException.class, () -> setUpdateablePolicy(null));
    asAdmin(RESET);
    assertThrows(SecurityException.class, () -> initSingleton(params(null, null)));

    // "java": the code on the stack needs the permission
    initSingleton(params(Policy2UpdateablePolicy.class.getName(), "java"));
    // The "java" checker tests the calling code, which has no principal here, so only the asAdmin
    // call succeeds.
    assertThrows(AccessControlException.class, () -> getUpdateablePolicy());
    assertTrue(asAdmin(GET) instanceof Policy2UpdateablePolicy);

    // from the system properties, then "wasp": the subject of the received credentials
    asAdmin(RESET);
    // With no singleton, the next getUpdateablePolicy builds one from these properties.
    System.setProperty(WASP_POLICY_CHECKER, "wasp");
    System.setProperty(WASP_POLICY_IMPL, ACCEPTING);
    Current cur = Current.getInstance();
    try {
      // The "wasp" checker ignores the stack and tests the received subject, which is absent at
      // first, so even asAdmin fails.
      assertThrows(AccessControlException.class, () -> asAdmin(GET)); // the first call is checked too
      assertThrows(AccessControlException.class, () -> getUpdateablePolicy());
      cur.setReceivedCredentials(() -> subject("user"));
      assertThrows(AccessControlException.class, () -> getUpdateablePolicy());
      cur.setReceivedCredentials(() -> subject("admin"));
      p = getUpdateablePolicy();
      assertTrue(p instanceof AcceptingUpdateablePolicy);
      // Later calls return the same instance instead of building another.
      assertSame(p, getUpdateablePolicy());
    } finally {
      // The credentials, properties and singleton are reset so that other tests start from an
      // empty state.
      cur.setReceivedCredentials(null);
      System.clearProperty(WASP_POLICY_CHECKER);
      System.clearProperty(WASP_POLICY_IMPL);
      asAdmin(RESET);
    }
  }

  @Test
  void accessControllerChecksTheReceivedSubject() {
    WASPAccessController wac = WASPAccessController.getInstance();
    assertTrue(wac instanceof JAASAccessController);
    // Once an instance exists, setSingleton refuses to replace it.
    assertThrows(SecurityException.class, () -> WASPAccessController.setSingleton(wac));
    Permission perm = new AuthPermission("getPolicy");
    Current cur = Current.getInstance();
    // The check succeeds only when the received credentials name admin; with none or with "user"
    // it fails.
    assertThrows(AccessControlException.class, () -> WASPAccessController.checkPermission(perm));
    cur.setReceivedCredentials(() -> subject("user"));
    assertThrows(AccessControlException.class, () -> WASPAccessController.checkPermission(perm));
    cur.setReceivedCredentials(() -> subject("admin"));
    WASPAccessController.checkPermission(perm);
    cur.setReceivedCredentials(null);
  }

  @Test
  void acceptingAndWrappedPolicies() {
    Permission all = new AllPermission(), exit = new RuntimePermission("exitVM");
    UpdateablePolicy a = new AcceptingUpdateablePolicy();
    assertTrue(a.getPermissions(null, null).implies(all));
    // This policy implies every permission for any subject, yet refuses every addition.
    assertThrows(AccessControlException.class, () -> a.addPermission(null, null, all));

    UpdateablePolicy p = new Policy2UpdateablePolicy((Map) null); // the JAAS policy
    // The JAAS policy answers from the JVM policy above through the subject's principals, so admin
    // gets everything and user gets nothing.
    assertTrue(p.getPermissions(subject("admin"), null).implies(all));
    assertFalse(p.getPermissions(subject("user"), null).implies(all));
    // A wrapped JAAS policy cannot be updated, even when it wraps the accepting policy.
    assertFalse(p.isUpdatable() || new Policy2UpdateablePolicy(a).isUpdatable());
    assertThrows(AccessControlException.class, () -> p.createRole("r"));

    // Wrapping an AclPolicy over an empty MemAcl makes the policy updatable: a permission added
    // for alice, or through a created role, is then implied for a subject holding alice.
    UpdateablePolicy q = new Policy2UpdateablePolicy(new AclPolicy(new MemAcl()));
    Principal alice = new WASPPrincipal("alice");
    assertTrue(q.isUpdatable() && q.addPermission(null, alice, exit));
    assertTrue(q.createRole("r") && q.addPermissionToRole("r", exit) && q.getRolePermissions("r").implies(exit));
    assertTrue(q.getPermissions(subject("alice"), null).implies(exit));
  }
}
