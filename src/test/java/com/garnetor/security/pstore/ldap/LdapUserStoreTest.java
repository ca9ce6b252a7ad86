/*
 * Runs LdapUserStore against an in-memory UnboundID directory that listens on loopback. The store
 * reads its configuration from Config, set just before construction. That configuration holds the
 * JNDI connection settings, the search base, the mapping from property names to LDAP attributes,
 * the reuseExistingOnly flag and an optional DESede key. Users become entries named cn=<id> under
 * BASE. The tests cover reading and writing properties, filters and the two ways of deleting a
 * user, plus matching passwords stored as plain, hashed, crypt or encrypted values.
 */
package com.garnetor.security.pstore.ldap;

import static com.garnetor.security.pstore.TestKeys.ids;
import static org.junit.jupiter.api.Assertions.*;

import com.garnetor.security.pstore.TestKeys;
import com.unboundid.ldap.listener.*;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.*;
import org.apache.commons.codec.digest.UnixCrypt;
import org.garnetor.security.Config;
import org.garnetor.security.pstore.UserStoreException;
import org.junit.jupiter.api.*;

class LdapUserStoreTest {
  static final String BASE = "ou=users,dc=example,dc=com";
  /**
   * One server serves all tests; entries one test leaves behind are visible to the others.
   */
  static InMemoryDirectoryServer server;

  @BeforeAll
  static void start() throws Exception {
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    cfg.addAdditionalBindCredentials("cn=admin", "admin");
    // Port 0 lets the system choose a free port, which store reads back through getListenPort.
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    server = new InMemoryDirectoryServer(cfg);
    // The base and the users unit must exist before the store can create user entries below them.
    server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    server.add("dn: " + BASE, "objectClass: organizationalUnit", "ou: users");
    server.startListening();
  }

  @AfterAll
  static void stop() {
    server.shutDown(true);
    // Config is reset so tests run later in the same JVM do not pick up this LDAP setup.
    Config.init(null, null);
  }

  /** The store as PStore makes it: through its (String) constructor, configured by Config. */
  static LdapUserStore store(boolean reuseExistingOnly, String desKey) throws Exception {
    Properties p = new Properties();
    p.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
    p.put("java.naming.provider.url", "ldap://127.0.0.1:" + server.getListenPort());
    p.put("java.naming.security.principal", "cn=admin");
    p.put("java.naming.security.credentials", "admin");
    p.put("wasp.ldap.searchbase", BASE);
    // Property names map to attributes: password to userPassword, X509Certificate to
    // userCertificate and X509CertificateChain to userSMIMECertificate.
    p.put("password", "userPassword");
    p.put("X509Certificate", "userCertificate");
    p.put("X509CertificateChain", "userSMIMECertificate");
    p.put("wasp.ldap.reuseExistingOnly", "" + reuseExistingOnly);
    if (desKey != null) p.put("wasp.ldap.DESede.key", desKey);
    Config.init(p, null);
    // The store takes its settings from Config when it is built, so each call to store gives a
    // store with the settings passed in.
    return new LdapUserStore("ignored");
  }

  @Test
  void keepsUsersInTheDirectory() throws Exception {
    X509Certificate cert = TestKeys.chain()[0];
    LdapUserStore store = store(false, null);
    store.setUserProperty("alice", "password", "pw");
    store.setUserProperties("bob", Map.of("password", "b", "X509Certificate", cert));
    store.setUserProperty("alice", "X509Certificate", cert);
    assertEquals("pw", store.getUserProperty("alice", "password"));
    // Stored attributes decode back to the original values, including the certificate.
    assertEquals(Map.of("password", "b", "X509Certificate", cert), store.getUserProperties("bob"));
    assertTrue(store.hasUser("alice", Map.of("password", "pw")));
    assertFalse(store.hasUser("alice", Map.of("password", "bad")));
    // An unknown user is simply not matched, even with a null property map.
    assertFalse(store.hasUser("nobody", null));
    assertThrows(UserStoreException.class, () -> store.getUserProperties("nobody"));

    // properties left out of the map are removed
    store.setUserProperties("alice", Map.of("password", "pw2"));
    assertEquals(Map.of("password", "pw2"), store.getUserProperties("alice"));
    store.removeUserProperty("alice", "password");
    assertNull(store.getUserProperty("alice", "password"));

    assertEquals(List.of("alice", "bob"), ids(store.getUsers()));
    // "b*" matches ids starting with b; the certificate filter below finds bob only, as alice's
    // certificate was removed.
    assertEquals(List.of("bob"), ids(store.getUsers(Map.of("FILTER_STRING", "b*"))));
    assertEquals(List.of("bob"), ids(store.getUsers(Map.of("FILTER_STRING", "*", "X509Certificate", cert))));
    assertEquals(2, store.getUserIds().length);

    // this store deletes the entry, one that only reuses existing entries takes its uid and properties away
    store.deleteUser("bob");
    // This store removes the whole entry when a user is deleted.
    assertNull(server.getEntry("cn=bob," + BASE));
    store.setUserProperty("doe, jane", "password", "pw");
    assertEquals("pw", store.getUserProperty("doe, jane", "password"));
    // The comma in the id is escaped in the entry's name, and the value is still read back by id.
    assertNotNull(server.getEntry("cn=doe\\, jane," + BASE));
    store.deleteUser("doe, jane");
    store.setUserProperty("alice", "X509CertificateChain", TestKeys.chain());
    LdapUserStore reuse = store(true, null);
    // With reuseExistingOnly set, a user without an entry cannot be created.
    assertThrows(UserStoreException.class, () -> reuse.setUserProperty("carol", "password", "c"));
    reuse.deleteUser("alice");
    // Deleting keeps the entry but removes its uid and its mapped attributes.
    assertFalse(server.getEntry("cn=alice," + BASE).hasAttribute("uid"));
    assertFalse(server.getEntry("cn=alice," + BASE).hasAttribute("userSMIMECertificate"));
    // With alice's uid gone and the other users removed, no entry counts as a user, and deleting
    // alice again fails.
    assertEquals(0, reuse.getUserIds().length);
    assertThrows(UserStoreException.class, () -> reuse.deleteUser("alice"));
  }

  /**
   * Digests "pw" followed by the salt, appends the salt and Base64-encodes the result; ISO-8859-1
   * keeps each byte as one char, so the concatenation is byte for byte.
   */
  static String hash(String alg, String salt) throws Exception {
    byte[] d = MessageDigest.getInstance(alg).digest(("pw" + salt).getBytes());
    return Base64.getEncoder().encodeToString((new String(d, "ISO-8859-1") + salt).getBytes("ISO-8859-1"));
  }

  @Test
  void matchesHashedAndEncryptedPasswords() throws Exception {
    LdapUserStore store = store(false, null);
    // The password is stored as plain text, {SHA}, {SSHA}, {md5} in lower case, {SMD5} and {CRYPT}
    // with salt "ab"; each must match "pw".
    String[] forms = {"pw", "{SHA}" + hash("SHA-1", ""), "{SSHA}" + hash("SHA-1", "salt"),
        "{md5}" + hash("MD5", ""), "{SMD5}" + hash("MD5", "salt"), "{CRYPT}" + UnixCrypt.crypt("pw", "ab")};
    for (int i = 0; i < forms.length; i++) {
      store.setUserProperty("dave", "password", forms[i]);
      assertTrue(store.hasUser("dave", Map.of("password", "pw")), forms[i]);
      // A change of case in the given password must fail in every form.
      assertFalse(store.hasUser("dave", Map.of("password", "pW")), forms[i]);
    }

    // a first byte of 0x80 or more must still give 24 bytes
    LdapUserStore des = store(false, "f2f45ea4fb5e49fd154c6207f8312c3d97b058c7511c439b");
    des.setUserProperty("erin", "password", "pw");
    // With the key set, the userPassword attribute does not hold the plain bytes, yet hasUser
    // still matches "pw".
    assertFalse(Arrays.equals("pw".getBytes(), server.getEntry("cn=erin," + BASE).getAttributeValueBytes("userPassword")));
    assertTrue(des.hasUser("erin", Map.of("password", "pw")));
    // the store made before keeps its own, plain serializer
    store.setUserProperty("dave", "password", "pw");
    // store was built before the key was configured, so it still writes the password in plain
    // text.
    assertArrayEquals("pw".getBytes(), server.getEntry("cn=dave," + BASE).getAttributeValueBytes("userPassword"));
    des.deleteUser("erin");
    des.deleteUser("dave");
  }
}
