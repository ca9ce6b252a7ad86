package org.garnetor.security.pstore;

/**
 * Thrown when a key store cannot perform an operation.
 */
public class KeyStoreException extends Exception {

  public KeyStoreException(String message) {
    super(message);
  }
}
