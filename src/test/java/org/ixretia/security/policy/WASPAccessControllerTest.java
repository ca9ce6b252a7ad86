package org.ixretia.security.policy;

import static org.junit.jupiter.api.Assertions.*;

import java.security.AccessControlException;
import java.security.Permission;

import javax.security.auth.AuthPermission;

import org.garnetor.security.server.Current;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WASPAccessControllerTest {
  @BeforeAll
  static void setUp() {
    System.setProperty("current.server.provider", "org.garnetor.security.server.CurrentImpl");
    JvmPolicy.install();
  }

  @AfterAll
  static void tearDown() {
    JvmPolicy.restore();
  }

  @Test
  void checksTheReceivedSubjectAgainstTheJvmPolicy() {
    WASPAccessController wac = WASPAccessController.getInstance();
    assertTrue(wac instanceof JAASAccessController);
    assertThrows(SecurityException.class, () -> WASPAccessController.setSingleton(wac));
    Permission perm = new AuthPermission("getPolicy");
    Current cur = Current.getInstance();
    try {
      cur.setReceivedCredentials(() -> JvmPolicy.subject("admin"));
      WASPAccessController.checkPermission(perm);
      cur.setReceivedCredentials(() -> JvmPolicy.subject("user"));
      assertThrows(AccessControlException.class, () -> WASPAccessController.checkPermission(perm));
      cur.setReceivedCredentials(null);
      assertThrows(AccessControlException.class, () -> WASPAccessController.checkPermission(perm));
    } finally {
      cur.setReceivedCredentials(null);
    }
  }
}
