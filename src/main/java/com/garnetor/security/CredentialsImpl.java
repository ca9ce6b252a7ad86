package com.garnetor.security;

import com.garnetor.debug.Category;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.garnetor.security.Credentials;

/**
 * Credentials made by a JAAS login under the given login context name with
 * the given callback handler; they keep the authenticated Subject. The
 * authentication mechanism is not used by the login.
 */
public class CredentialsImpl implements Credentials {

  private static Category dbg = Category.getCategory(CredentialsImpl.class.getName());
  private Subject subject = null;
  private int authenticationStatus = 1;    // 0 after a successful login

  public CredentialsImpl(
    String securityName,
    String authMech,
    String loginContextName,
    CallbackHandler handler
  ) {
    try {
      LoginContext lc = new LoginContext(loginContextName, handler);
      lc.login();
      subject = lc.getSubject();
      authenticationStatus = 0;
    } catch (LoginException le) {
      dbg.info("Login of " + securityName + " failed: " + le.getMessage());
    }
  }

  /**
   * Returns 0 when the login succeeded, 1 when it failed.
   */
  public int getAuthenticationStatus() {
    return authenticationStatus;
  }

  /**
   * Returns the authenticated subject, null when the login failed.
   */
  public Subject getSubject() {
    return subject;
  }
}
