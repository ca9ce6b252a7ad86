/*
 * Checks PrincipalAuthenticatorImpl against the store returned by PStore.getInstance(""). A user
 * authenticates when the given bytes match the "password" property; resultCode 0 is success and 1
 * is failure. On success, the Subject carries a WASPPrincipal and, if the key store has an entry
 * under the user's name, that entry's private key and certificate chain. The finally block removes
 * both users and the key entry, because the store is reached through a static getInstance and
 * would otherwise keep them for later tests.
 */
package com.garnetor.security.client;

import static org.junit.jupiter.api.Assertions.*;

import com.garnetor.security.CredentialsImpl;
import com.garnetor.security.pstore.TestKeys;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Set;
import javax.security.auth.Subject;
import org.garnetor.security.AuthResult;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.*;
import org.junit.jupiter.api.Test;

class PrincipalAuthenticatorImplTest {

  @Test
  void authenticatesUsersOfThePStore() throws Exception {
    PStore ps = PStore.getInstance("");
    ps.getUserStore().setUserProperty("alice", "password", "pw");
    ps.getUserStore().setUserProperty("bob", "password", "b");
    // The key entry is protected by "pw", the same password alice logs in with.
    ps.getKeyStore().setKeyEntry("alice", "pw", TestKeys.key(), TestKeys.chain());
    try {
      PrincipalAuthenticatorImpl auth = new PrincipalAuthenticatorImpl();
      AuthResult r = auth.authenticate("alice", "pw".getBytes("UTF-8"));
      assertEquals(0, r.resultCode);
      Subject s = ((CredentialsImpl) r.creds).getSubject();
      assertEquals(Set.of(new WASPPrincipal("alice")), s.getPrincipals());
      // Keys are compared by their encoded bytes because the Subject holds a different object than
      // TestKeys returns.
      assertArrayEquals(TestKeys.key().getEncoded(),
          s.getPrivateCredentials(PrivateKey.class).iterator().next().getEncoded());
      // The chain is kept as a single X509Certificate[] public credential, not as separate
      // certificates.
      assertArrayEquals(TestKeys.chain(), s.getPublicCredentials(X509Certificate[].class).iterator().next());
      // a user without a key entry gets the principal only
      s = ((CredentialsImpl) auth.authenticate("bob", "b".getBytes()).creds).getSubject();
      assertEquals(1, s.getPrincipals().size());
      assertTrue(s.getPrivateCredentials().isEmpty() && s.getPublicCredentials().isEmpty());

      // A wrong password, an unknown user and a null password all give 1; a null password also
      // gives an error reason.
      assertEquals(1, auth.authenticate("alice", "b".getBytes()).resultCode);
      assertEquals(1, auth.authenticate("carol", "pw".getBytes()).resultCode);
      AuthResult none = auth.authenticate("alice", null);
      assertEquals(1, none.resultCode);
      assertNotNull(none.errorReason);
      // Authentication completes in one step, so continueAuthentication reports failure with a
      // reason.
      AuthResult cont = auth.continueAuthentication(new byte[0], r.creds);
      assertEquals(1, cont.resultCode);
      assertNotNull(cont.errorReason);
    } finally {
      ps.getUserStore().deleteUser("alice");
      ps.getUserStore().deleteUser("bob");
      ps.getKeyStore().deleteEntry("alice");
    }
  }
}
