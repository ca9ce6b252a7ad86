package org.garnetor.security.jaas;

import javax.security.auth.callback.Callback;

import org.garnetor.security.pstore.KeyStore;

/**
 * Asks the callback handler for the key store.
 */
public class KeyStoreCallback implements Callback {
  private KeyStore keyStore = null;

  public void setKeyStore(KeyStore keyStore) {
    this.keyStore = keyStore;
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }
}
