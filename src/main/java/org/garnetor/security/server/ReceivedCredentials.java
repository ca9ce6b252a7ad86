package org.garnetor.security.server;

import javax.security.auth.Subject;

/**
 * Credentials received with the current invocation in the server.
 */
public interface ReceivedCredentials {

  /**
   * Returns the subject authenticated for the invocation.
   */
  public Subject getSubject();
}
