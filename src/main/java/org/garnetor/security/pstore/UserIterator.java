package org.garnetor.security.pstore;

import java.util.NoSuchElementException;

/**
 * Iterates over the users of a user store.
 */
public interface UserIterator {

  public boolean hasNext();

  public UserEntry next() throws NoSuchElementException;
}
