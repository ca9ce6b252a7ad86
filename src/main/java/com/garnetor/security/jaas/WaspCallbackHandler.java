/*
 * A JAAS CallbackHandler that answers a login module's callbacks from values fixed at
 * construction. Those values can be a user name, password, config id, key store, user store, HTTP
 * Digest authorization, certificate chain or call context. Each constructor sets only its own
 * subset and leaves the other fields null. handle fills each callback of a known type whose value
 * is present. A callback asking for a null value, or of a type not listed, ends the call with
 * UnsupportedCallbackException. So the constructor chosen decides which login modules this handler
 * can serve; PrincipalAuthenticatorImpl uses the five-argument form.
 */
package com.garnetor.security.jaas;

import com.garnetor.debug.Category;

import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.garnetor.security.httpdigest.AuthorizationStructure;
import org.garnetor.security.jaas.CertificatesCallback;
import org.garnetor.security.jaas.ConfigIdCallback;
import org.garnetor.security.jaas.HttpDigestAuthorizationCallback;
import org.garnetor.security.jaas.KeyStoreCallback;
import org.garnetor.security.jaas.UserStoreCallback;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.UserStore;

/**
 * This callback handler is intended to support
 * multiple login contexts: username/password, 
 * certificates with public keys and real HTTP Digest authentication
 * scheme.
 * 
 */
public class WaspCallbackHandler
        implements CallbackHandler {
  private static Category log =
          Category.getCategory(WaspCallbackHandler.class.getName());
  /**
   * A set of username
   */
  private String username = null;
  /**
   * A set of password
   */
  private String password = null;
  /**
   * A configuration id for this authenticator
   */
  private String configId = null;
  /**
   * A key store.
   */
  private KeyStore keyStore = null;
  /**
   * A user store.
   */
  private UserStore userStore = null;
  /**
   * Set only by the constructor taking an AuthorizationStructure and read only for
   * HttpDigestAuthorizationCallback.
   */
  private AuthorizationStructure authorization = null;
  private X509Certificate[] certs = null;
  private Map callContext = null;

  /**
   * The fullest username/password form. Its handler can answer name, password, config id, key
   * store and user store callbacks.
   */
  public WaspCallbackHandler(  String username, String password,
                               String configId , KeyStore keyStore,
                               UserStore userStore ) {
    this.username = username;
    this.password = password;
    this.configId = configId;
    this.keyStore = keyStore;
    this.userStore = userStore;
  }

  /**
   * With no config id or key store, ConfigIdCallback and KeyStoreCallback are refused.
   */
  public WaspCallbackHandler(  String username, String password,
                               UserStore userStore ) {
    this.username = username;
    this.password = password;
    this.userStore = userStore;
  }

  /**
   * HTTP Digest form. No name or password is set, so those callbacks are refused.
   */
  public WaspCallbackHandler(  AuthorizationStructure authorization,
                               UserStore userStore ) {
    this.userStore = userStore;
    this.authorization = authorization;
  }

  /**
   * Only NameCallback can be answered. Every other callback type makes handle throw.
   */
  public WaspCallbackHandler( String username ) {
    this.username = username;
  }

  /**
   * Certificate form for login by certificate chain. It can answer certificate, key store and user
   * store callbacks.
   */
  public WaspCallbackHandler( X509Certificate[] certs,
                               KeyStore keyStore,
                               UserStore userStore ) {
    this.certs = certs;
    this.keyStore = keyStore;
    this.userStore = userStore;
  }

  /**
   * Like the three-argument username/password form, plus the map served to CallContextCallback.
   */
  public WaspCallbackHandler(  String username, String password,
                               UserStore userStore, Map callContext ) {
    this.username = username;
    this.password = password;
    this.userStore = userStore;
    this.callContext = callContext;
  }

  /**
   * Callbacks are filled in array order, and the first one that cannot be answered stops the loop.
   * For example, a handler built with the name-only constructor and given a NameCallback then a
   * PasswordCallback sets the name and then throws on the password. Callbacks before the failing
   * one stay filled.
   */
  public void handle(Callback[] callbacks)
          throws UnsupportedCallbackException {

    for (int i = 0; i < callbacks.length; i++) {
      if (callbacks[i] instanceof NameCallback) {
        if (username == null)
          throw new UnsupportedCallbackException(callbacks[i]);

        ((NameCallback) callbacks[i]).setName(username);

      } else if (callbacks[i] instanceof PasswordCallback) {
        // Each PasswordCallback receives a new char array from toCharArray, so clearing it does
        // not touch the stored String.
        if (password == null)
          throw new UnsupportedCallbackException(callbacks[i]);

        ((PasswordCallback) callbacks[i]).setPassword(
                password.toCharArray());

      } else if (callbacks[i] instanceof ConfigIdCallback) {
        if (configId == null)
          throw new UnsupportedCallbackException(callbacks[i]);

        ((ConfigIdCallback) callbacks[i]).setConfigId(configId);

      } else if (callbacks[i] instanceof KeyStoreCallback) {
        if (keyStore == null)
          throw new UnsupportedCallbackException(callbacks[i]);

        ((KeyStoreCallback) callbacks[i]).setKeyStore(keyStore);

      } else if (callbacks[i] instanceof UserStoreCallback) {
        if (userStore == null)
          throw new UnsupportedCallbackException(callbacks[i]);

        ((UserStoreCallback) callbacks[i]).setUserStore(userStore);

      } else if (callbacks[i] instanceof HttpDigestAuthorizationCallback) {
        if (authorization == null)
          throw new UnsupportedCallbackException(callbacks[i]);

        ((HttpDigestAuthorizationCallback) callbacks[i]).
                setAuthorization(authorization);
      } else if (callbacks[i] instanceof CertificatesCallback) {
        if (certs == null)
          throw new UnsupportedCallbackException(callbacks[i]);

        ((CertificatesCallback) callbacks[i]).setCertificates(certs);
      } else if (callbacks[i] instanceof CallContextCallback) {
        if (callContext == null)
          throw new UnsupportedCallbackException(callbacks[i]);

        ((CallContextCallback) callbacks[i]).setCallContext(callContext);
      } else
        throw new UnsupportedCallbackException(callbacks[i]);
    }
  }
}
