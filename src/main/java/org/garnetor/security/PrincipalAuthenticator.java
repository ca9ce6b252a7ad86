package org.garnetor.security;

/**
 * Authenticates a principal and makes its credentials.
 */
public interface PrincipalAuthenticator {

  /**
   * Authenticates the principal of the given name with the given authentication data.
   */
  public AuthResult authenticate(String securityName, byte[] authData);

  /**
   * Continues an authentication which needs more than one step.
   */
  public AuthResult continueAuthentication(byte[] responseData, Credentials creds);
}
