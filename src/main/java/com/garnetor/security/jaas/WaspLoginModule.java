package com.garnetor.security.jaas;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.jaas.KeyStoreCallback;
import org.garnetor.security.jaas.UserStoreCallback;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.UserStore;

/**
 * Login module of the "Credentials" login context. It accepts the user
 * when the user store of the callback handler holds the name with the
 * password. On commit it adds a WASPPrincipal to the subject and, when the
 * key store holds a key entry under the name, the private key (opened with
 * the same password) as a private credential and its certificate chain
 * (X509Certificate[]) as a public credential.
 *
 */
public class WaspLoginModule
        implements LoginModule {
  private static Category log =
          Category.getCategory(WaspLoginModule.class.getName());
  private Subject subject = null;
  private CallbackHandler handler = null;
  private boolean succeeded = false;
  private String username = null;
  private String password = null;
  private KeyStore keyStore = null;
  private Key key = null;
  private X509Certificate[] chain = null;

  public void initialize(Subject subject, CallbackHandler handler,
                         Map sharedState, Map options) {
    this.subject = subject;
    this.handler = handler;
  }

  public boolean login() throws LoginException {
    NameCallback nc = new NameCallback("name: ");
    PasswordCallback pc = new PasswordCallback("password: ", false);
    if (!handle(nc) || !handle(pc))
      throw new LoginException("Name and password are required");
    username = nc.getName();
    password = new String(pc.getPassword());
    pc.clearPassword();

    // a store the handler lacks is skipped
    UserStoreCallback usc = new UserStoreCallback();
    KeyStoreCallback ksc = new KeyStoreCallback();
    handle(usc);
    handle(ksc);
    keyStore = ksc.getKeyStore();

    UserStore userStore = usc.getUserStore();
    Map filter = new HashMap(1);
    filter.put("password", password);
    if (userStore == null || !userStore.hasUser(username, filter)) {
      log.info("Login of " + username + " refused");
      throw new FailedLoginException("Bad user name or password");
    }
    succeeded = true;
    return true;
  }

  /**
   * Asks the handler; false when it cannot fill the callback.
   */
  private boolean handle(Callback callback) throws LoginException {
    try {
      handler.handle(new Callback[] {callback});
      return true;
    } catch (UnsupportedCallbackException e) {
      return false;
    } catch (IOException e) {
      throw new LoginException(e.toString());
    }
  }

  public boolean commit() throws LoginException {
    if (!succeeded) return false;

    subject.getPrincipals().add(new WASPPrincipal(username));
    if (keyStore != null && keyStore.isKeyEntry(username)) {
      try {
        key = keyStore.getKey(username, password);
        Certificate[] certs = keyStore.getCertificateChain(username);
        chain = new X509Certificate[certs.length];
        System.arraycopy(certs, 0, chain, 0, certs.length);
      } catch (Exception e) {
        throw new LoginException("Unable to open the key of " + username + ": " + e);
      }
      subject.getPrivateCredentials().add(key);
      subject.getPublicCredentials().add(chain);
    }
    return true;
  }

  public boolean abort() throws LoginException {
    if (!succeeded) return false;
    logout();
    return true;
  }

  public boolean logout() throws LoginException {
    subject.getPrincipals().remove(new WASPPrincipal(username));
    if (key != null) subject.getPrivateCredentials().remove(key);
    if (chain != null) subject.getPublicCredentials().remove(chain);
    succeeded = false;
    password = null;
    keyStore = null;
    key = null;
    chain = null;
    return true;
  }
}
