package org.garnetor.security.pstore;

import java.util.Vector;

/**
 * Base of the user stores: keeps the store's listeners and matches user ids
 * against filter strings.
 */
public abstract class AbstractUserStore implements UserStore {

  private Vector listeners = new Vector();

  public void addUserStoreListener(UserStoreListener listener) {
    listeners.addElement(listener);
  }

  /**
   * Tells every listener that the user was deleted.
   */
  protected void fireDeleteUserAction(String userId) {
    Object[] copy = listeners.toArray();
    for (int i = 0; i < copy.length; i++) {
      ((UserStoreListener) copy[i]).userDeleted(userId);
    }
  }

  /**
   * Matches a value against a filter string stripped of its wildcards:
   * checkStart asks the value to start with it, checkEnd to end with it,
   * both to contain it and none to equal it.
   */
  protected boolean match(String value, String filter,
                          boolean checkStart, boolean checkEnd) {
    if (checkStart && checkEnd) return value.indexOf(filter) >= 0;
    if (checkStart) return value.startsWith(filter);
    if (checkEnd) return value.endsWith(filter);
    return value.equals(filter);
  }
}
