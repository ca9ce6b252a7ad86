package org.garnetor.security.pstore;

/**
 * Thrown when the password given for a protected entry is not the right one.
 */
public class BadPasswordException extends Exception {

  public BadPasswordException(String message) {
    super(message);
  }
}
