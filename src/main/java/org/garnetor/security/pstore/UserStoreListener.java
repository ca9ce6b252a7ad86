package org.garnetor.security.pstore;

/**
 * Listener of a user store, told of the users deleted from it.
 */
public interface UserStoreListener {

  public void userDeleted(String userId);
}
