package org.garnetor.security;

/**
 * Result of one step of an authentication: the result code (0 for success),
 * the reason of a failure and the credentials made.
 */
public class AuthResult {
  public int resultCode;
  public Throwable errorReason;
  public Credentials creds;
}
