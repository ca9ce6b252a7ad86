package org.garnetor.security.util;

/**
 * Unchecked exception which wraps a checked one (or only carries a message)
 * where the signature of the caller does not allow to throw it.
 */
public class RuntimeWrappedException extends RuntimeException {

  public RuntimeWrappedException(String message) {
    super(message);
  }

  public RuntimeWrappedException(String message, Throwable cause) {
    super(message, cause);
  }

  public RuntimeWrappedException(Throwable cause) {
    super(cause);
  }
}
