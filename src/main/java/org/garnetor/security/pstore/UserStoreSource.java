package org.garnetor.security.pstore;

/**
 * Persistent storage behind a user store. The store hands every change of
 * its users on to it, the properties encoded by their serializers.
 */
public interface UserStoreSource {

  public void addUser(String userId, PropertyEntry[] properties)
      throws UserStoreException;

  public void editUser(String userId, PropertyEntry[] properties)
      throws UserStoreException;

  public void deleteUser(String userId)
      throws UserStoreException;
}
