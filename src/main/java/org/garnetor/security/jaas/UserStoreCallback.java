package org.garnetor.security.jaas;

import javax.security.auth.callback.Callback;

import org.garnetor.security.pstore.UserStore;

/**
 * Asks the callback handler for the user store.
 */
public class UserStoreCallback implements Callback {
  private UserStore userStore = null;

  public void setUserStore(UserStore userStore) {
    this.userStore = userStore;
  }

  public UserStore getUserStore() {
    return userStore;
  }
}
