package org.garnetor.security.pstore;

import java.util.Iterator;
import java.util.Map;

/**
 * A store of users, each identified by its user id and holding a map of
 * properties (e.g. "password", "X509Certificate", "X509CertificateChain").
 */
public interface UserStore {

  /**
   * Removes the user and tells the store's listeners.
   */
  public void deleteUser(String userId) throws UserStoreException;

  /**
   * Tells whether the user exists and has every property of the filter;
   * a null value in the filter asks only for the property to be present.
   */
  public boolean hasUser(String userId, Map filterProperties);

  public Map getUserProperties(String userId) throws UserStoreException;

  public Object getUserProperty(String userId, String key)
      throws UserStoreException;

  public void removeUserProperty(String userId, String key)
      throws UserStoreException;

  /**
   * Sets the properties of the user, creating the user when it does not exist.
   */
  public void setUserProperties(String userId, Map properties)
      throws UserStoreException;

  /**
   * Sets one property of the user, creating the user when it does not exist.
   */
  public void setUserProperty(String userId, String key, Object value)
      throws UserStoreException;

  public UserIterator getUsers();

  /**
   * Returns the users matching the filter; its "FILTER_STRING" entry is
   * matched against the user id, with a leading or trailing '*' as wildcard.
   */
  public UserIterator getUsers(Map filterProperties);

  public String[] getUserIds();

  public void setUserStoreSource(UserStoreSource source);

  /**
   * Sets the serializer of a property; a second one for the same key is refused.
   */
  public void setPropertySerializer(String propertyKey,
                                    PropertySerializer serializer)
      throws UserStoreException;

  public PropertySerializer getPropertySerializer(String propertyKey)
      throws UserStoreException;

  /**
   * Returns the property keys for which a serializer is registered.
   */
  public Iterator getSupportedAttributes();
}
