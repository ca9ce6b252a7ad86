package org.garnetor.security.pstore;

/**
 * Persistent storage behind a key store. The store hands every change of
 * its entries on to it; the keys stay encrypted.
 */
public interface KeyStoreSource {

  public void addKey(String alias, KeyEntry entry)
      throws KeyStoreException;

  public void editKey(String alias, KeyEntry entry)
      throws KeyStoreException;

  public void deleteKey(String alias)
      throws KeyStoreException;
}
