/*
 * Checks UserStoreImpl, which keeps each user as a map of named properties. Changes are passed to
 * a UserStoreSource with the number of properties the user has after the change, and listeners
 * hear about deleted users. hasUser matches each given property against the stored one, comparing
 * certificate chains by content and order. getUsers filters ids with a FILTER_STRING pattern and
 * optionally by property values. Further tests check that new users get separate maps and that
 * only one serializer can be registered per property name.
 */
package com.garnetor.security.pstore;

import static com.garnetor.security.pstore.TestKeys.ids;
import static org.junit.jupiter.api.Assertions.*;

import com.garnetor.security.pstore.ext.ImagePropertySerializer;
import java.security.cert.X509Certificate;
import java.util.*;
import org.garnetor.security.pstore.*;
import org.junit.jupiter.api.Test;

class UserStoreImplTest {

  @Test
  void keepsUsersAndHandsChangesOn() throws Exception {
    X509Certificate[] chain = TestKeys.chain();
    UserStoreImpl store = new UserStoreImpl();
    List log = new ArrayList();
    store.setUserStoreSource(new UserStoreSource() {
      public void addUser(String id, PropertyEntry[] p) { log.add("add " + id + " " + p.length); }
      public void editUser(String id, PropertyEntry[] p) { log.add("edit " + id + " " + p.length); }
      public void deleteUser(String id) { log.add("delete " + id); }
    });
    // The listener fires after the source's delete, as the last two log entries show.
    store.addUserStoreListener(id -> log.add("deleted " + id));
    store.setUserProperty("alice", "password", "pw");
    // setUserProperties adds to the existing properties: alice now has two, logged as "edit alice
    // 2".
    store.setUserProperties("alice", Map.of("X509CertificateChain", chain));
    store.setUserProperty("malice", "password", "pw");
    store.setUserProperty("bob", "X509Certificate", chain[1]);
    assertEquals("pw", store.getUserProperty("alice", "password"));
    // A cloned chain still matches, so chains are compared by content, not identity.
    assertTrue(store.hasUser("alice", Map.of("password", "pw", "X509CertificateChain", chain.clone())));
    assertFalse(store.hasUser("alice", Map.of("password", "other")));
    // The same certificates in reverse order do not match.
    assertFalse(store.hasUser("alice", Map.of("X509CertificateChain", new X509Certificate[] {chain[1], chain[0]})));
    // bob has no password property, so asking for one fails.
    assertFalse(store.hasUser("bob", Map.of("password", "pw")));

    // A pattern without "*" matches from the start, so "ali" finds alice but not malice; a leading
    // "*" matches the end and "*li*" anywhere.
    assertEquals(List.of("alice"), ids(store.getUsers(Map.of("FILTER_STRING", "ali"))));
    assertEquals(List.of("alice", "malice"), ids(store.getUsers(Map.of("FILTER_STRING", "*lice"))));
    assertEquals(List.of("alice", "malice"), ids(store.getUsers(Map.of("FILTER_STRING", "*li*"))));
    // "*" admits every id; the certificate then narrows the result to bob.
    assertEquals(List.of("bob"), ids(store.getUsers(Map.of("FILTER_STRING", "*", "X509Certificate", chain[1]))));
    assertEquals(3, store.getUserIds().length);

    // The helper accepts a certificate found anywhere in alice's chain, as well as bob's single
    // certificate; bob does not have chain[0].
    assertTrue(UserStoreHelper.hasUser(store, "alice", chain[1]));
    assertTrue(UserStoreHelper.hasUser(store, "bob", chain[1]));
    assertFalse(UserStoreHelper.hasUser(store, "bob", chain[0]));

    store.removeUserProperty("alice", "password");
    assertNull(store.getUserProperty("alice", "password"));
    store.deleteUser("malice");
    // Removing alice's password is an edit leaving one property; the source's delete comes before
    // the listener's.
    assertEquals(List.of("add alice 1", "edit alice 2", "add malice 1", "add bob 1", "edit alice 1",
        "delete malice", "deleted malice"), log);
    // A deleted user no longer exists, so reading its properties throws.
    assertThrows(UserStoreException.class, () -> store.getUserProperties("malice"));
  }

  @Test
  void givesEachNewUserItsOwnMap() throws Exception {
    UserStoreImpl store = new UserStoreImpl();
    // A null map creates the user with no properties; carol's change below must not appear for
    // dave.
    store.setUserProperties("carol", null);
    store.setUserProperties("dave", null);
    store.setUserProperty("carol", "password", "c");
    assertNull(store.getUserProperty("dave", "password"));
    store.setUserProperties("erin", Map.of("password", "e"));
    // Map.of is immutable, so a successful remove shows the store keeps its own map for erin.
    store.removeUserProperty("erin", "password");
    assertNull(store.getUserProperty("erin", "password"));
  }

  @Test
  void refusesSecondSerializerOfAKey() {
    UserStoreImpl store = new UserStoreImpl();
    // "password" already has a serializer, so another is refused; "image" has none until it is
    // set, and a second one is refused.
    assertThrows(UserStoreException.class, () -> store.setPropertySerializer("password", new PasswordPropertySerializer()));
    assertThrows(UserStoreException.class, () -> store.getPropertySerializer("image"));
    store.setPropertySerializer("image", new ImagePropertySerializer());
    assertThrows(UserStoreException.class, () -> store.setPropertySerializer("image", new ImagePropertySerializer()));
  }
}
