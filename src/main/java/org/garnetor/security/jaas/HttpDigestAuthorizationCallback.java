package org.garnetor.security.jaas;

import javax.security.auth.callback.Callback;

import org.garnetor.security.httpdigest.AuthorizationStructure;

/**
 * Asks the callback handler for the Authorization of an HTTP Digest request.
 */
public class HttpDigestAuthorizationCallback implements Callback {
  private AuthorizationStructure authorization = null;

  public void setAuthorization(AuthorizationStructure authorization) {
    this.authorization = authorization;
  }

  public AuthorizationStructure getAuthorization() {
    return authorization;
  }
}
