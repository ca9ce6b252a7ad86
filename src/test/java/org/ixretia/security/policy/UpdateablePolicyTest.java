package org.ixretia.security.policy;

import static org.junit.jupiter.api.Assertions.*;
import static org.ixretia.security.policy.UpdateablePolicy.*;

import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.security.server.Current;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpdateablePolicyTest {
  private static final String ACCEPTING = AcceptingUpdateablePolicy.class.getName();

  @BeforeAll
  static void setUp() {
    System.setProperty("current.server.provider", "org.garnetor.security.server.CurrentImpl");
    JvmPolicy.install();
  }

  @AfterAll
  static void tearDown() {
    JvmPolicy.restore();
  }

  private static Map params(String impl, String checker) {
    Map m = new HashMap();
    m.put(WASP_POLICY_IMPL, impl);
    if (checker != null) m.put(WASP_POLICY_CHECKER, checker);
    return m;
  }

  private static void reset() {
    JvmPolicy.as("admin", () -> { setUpdateablePolicy(null); return null; });
  }

  @Test
  void singletonFromParametersAndCheckers() {
    UpdateablePolicy p = initSingleton(params(ACCEPTING, null));
    assertSame(p, getUpdateablePolicy());
    assertThrows(SecurityException.class, () -> initSingleton(params(ACCEPTING, null)));
    assertThrows(AccessControlException.class, () -> setUpdateablePolicy(null));
    reset();
    assertThrows(SecurityException.class, () -> initSingleton(new HashMap()));
    assertThrows(SecurityException.class, () -> initSingleton(params("no.Such", null)));

    // "java": the code on the stack needs the permission to get the policy
    initSingleton(params(Policy2UpdateablePolicy.class.getName(), "java"));
    assertThrows(AccessControlException.class, () -> getUpdateablePolicy());
    PrivilegedAction get = () -> getUpdateablePolicy();
    assertTrue(JvmPolicy.as("admin", get) instanceof Policy2UpdateablePolicy);

    // from the system properties, then "wasp": the subject of the received credentials
    reset();
    System.setProperty(WASP_POLICY_CHECKER, "wasp");
    System.setProperty(WASP_POLICY_IMPL, ACCEPTING);
    Current cur = Current.getInstance();
    try {
      p = (UpdateablePolicy) JvmPolicy.as("admin", get);
      assertTrue(p instanceof AcceptingUpdateablePolicy);
      assertThrows(AccessControlException.class, () -> getUpdateablePolicy());
      cur.setReceivedCredentials(() -> JvmPolicy.subject("user"));
      assertThrows(AccessControlException.class, () -> getUpdateablePolicy());
      cur.setReceivedCredentials(() -> JvmPolicy.subject("admin"));
      assertSame(p, getUpdateablePolicy());
    } finally {
      cur.setReceivedCredentials(null);
      System.clearProperty(WASP_POLICY_CHECKER);
      System.clearProperty(WASP_POLICY_IMPL);
      reset();
    }
  }

  @Test
  void acceptingGrantsAllAndRefusesUpdates() {
    UpdateablePolicy p = new AcceptingUpdateablePolicy();
    assertTrue(p.getPermissions(null, null).implies(new AllPermission()));
    assertFalse(p.isUpdatable());
    assertThrows(AccessControlException.class, () -> p.addPermission(null, null, new AllPermission()));
    assertThrows(AccessControlException.class, () -> p.createRole("r"));
  }

  @Test
  void wrapsTheJaasPolicy() {
    UpdateablePolicy p = new Policy2UpdateablePolicy((Map) null);
    assertTrue(p.getPermissions(JvmPolicy.subject("admin"), null).implies(new AllPermission()));
    assertFalse(p.getPermissions(JvmPolicy.subject("user"), null).implies(new AllPermission()));
    assertFalse(p.isUpdatable() || p.isRoleManager());
    assertThrows(AccessControlException.class, () -> p.removePermission(null, null, new AllPermission()));
    assertThrows(AccessControlException.class, () -> p.getRoleNames());
  }
}
