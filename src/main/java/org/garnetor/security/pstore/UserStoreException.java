package org.garnetor.security.pstore;

/**
 * Thrown when a user store cannot perform an operation.
 */
public class UserStoreException extends RuntimeException {

  public UserStoreException(String message) {
    super(message);
  }

  public UserStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
