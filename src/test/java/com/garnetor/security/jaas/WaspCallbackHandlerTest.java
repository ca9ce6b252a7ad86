/*
 * Checks WaspCallbackHandler. Each constructor takes one set of values, and handle fills each
 * callback from the matching value: name, password, config id, key store, user store, HTTP digest
 * authorization, certificates or call context. A callback for a value the handler was not given,
 * or of a type it does not handle, raises UnsupportedCallbackException. The second test runs a
 * login through CredentialsImpl. It succeeds only when name, password and a user store holding
 * that pair are all supplied.
 */
package com.garnetor.security.jaas;

import static org.junit.jupiter.api.Assertions.*;

import com.garnetor.security.CredentialsImpl;
import com.garnetor.security.pstore.*;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.security.auth.callback.*;
import org.garnetor.security.httpdigest.AuthorizationStructure;
import org.garnetor.security.jaas.*;
import org.junit.jupiter.api.Test;

class WaspCallbackHandlerTest {

  @Test
  void fillsTheCallbacksFromWhatItWasBuiltWith() throws Exception {
    KeyStoreImpl ks = new KeyStoreImpl();
    UserStoreImpl us = new UserStoreImpl();
    NameCallback n = new NameCallback("name");
    PasswordCallback p = new PasswordCallback("password", false);
    ConfigIdCallback c = new ConfigIdCallback();
    KeyStoreCallback k = new KeyStoreCallback();
    UserStoreCallback u = new UserStoreCallback();
    // This constructor supplies name, password, config id, key store and user store, so one handle
    // call fills all five callbacks.
    new WaspCallbackHandler("alice", "pw", "cfg", ks, us).handle(new Callback[] {n, p, c, k, u});
    assertEquals("alice", n.getName());
    assertEquals("pw", new String(p.getPassword()));
    assertEquals("cfg", c.getConfigId());
    assertSame(ks, k.getKeyStore());
    assertSame(us, u.getUserStore());
    AuthorizationStructure a = new AuthorizationStructure();
    HttpDigestAuthorizationCallback d = new HttpDigestAuthorizationCallback();
    // The digest callback gets the same AuthorizationStructure object, not a copy.
    new WaspCallbackHandler(a, us).handle(new Callback[] {d});
    assertSame(a, d.getAuthorization());
    X509Certificate[] certs = TestKeys.chain();
    CertificatesCallback cc = new CertificatesCallback();
    new WaspCallbackHandler(certs, ks, us).handle(new Callback[] {cc});
    assertSame(certs, cc.getCertificates());
    Map ctx = new HashMap();
    CallContextCallback cx = new CallContextCallback();
    // The call context map is passed through unchanged.
    new WaspCallbackHandler("alice", "pw", us, ctx).handle(new Callback[] {cx});
    assertSame(ctx, cx.getCallContext());

    // values it lacks, callbacks it does not know
    Callback[] lacking = {p, c, k, u, d, cc, cx, new TextOutputCallback(TextOutputCallback.INFORMATION, "hi")};
    // Each callback goes alone to a handler built from a name only. It has no password, store or
    // other value, and TextOutputCallback is a type it does not handle, so every call must throw.
    for (int i = 0; i < lacking.length; i++) {
      Callback[] one = {lacking[i]};
      assertThrows(UnsupportedCallbackException.class, () -> new WaspCallbackHandler("alice").handle(one));
    }
  }

  @Test
  void loginNeedsNamePasswordAndAUserStoreHoldingThem() {
    UserStoreImpl us = new UserStoreImpl();
    us.setUserProperty("bob", "password", "pw");
    // Status is 0 only when the store holds bob with password "pw"; a null store or a name-only
    // handler gives 1.
    assertEquals(0, login(new WaspCallbackHandler("bob", "pw", us)));
    assertEquals(1, login(new WaspCallbackHandler("bob", "pw", null)));
    assertEquals(1, login(new WaspCallbackHandler("bob")));
  }

  /**
   * CredentialsImpl authenticates while it is constructed, so the status can be read right after.
   */
  static int login(CallbackHandler h) {
    return new CredentialsImpl("bob", "SPKM", "Credentials", h).getAuthenticationStatus();
  }
}
