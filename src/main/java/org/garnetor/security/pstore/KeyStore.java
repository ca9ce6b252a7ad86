package org.garnetor.security.pstore;

import java.security.Key;
import java.security.cert.Certificate;

/**
 * A store of keys and certificates by alias. Keys are kept encrypted under
 * their own password.
 */
public interface KeyStore {

  public boolean containsAlias(String alias);

  public void deleteEntry(String alias) throws KeyStoreException;

  public Certificate[] getCertificateChain(String alias)
      throws KeyStoreException;

  /**
   * Returns the alias of the entry whose chain holds the certificate, null if none.
   */
  public String getAlias(Certificate cert);

  public String[] getAliases();

  public AliasEntry[] getAliasEntries();

  /**
   * Returns the key of the alias, decrypted with the password.
   *
   * @throws BadPasswordException if the password is not the key's one
   */
  public Key getKey(String alias, String password)
      throws BadPasswordException, KeyStoreException;

  public boolean isKeyEntry(String alias);

  public void setCertificateEntry(String alias, Certificate[] chain)
      throws BadPasswordException, KeyStoreException;

  public KeyEntry getKeyEntry(String alias) throws KeyStoreException;

  /**
   * Stores the key encrypted under the password, with its certificate chain.
   */
  public void setKeyEntry(String alias, String password, Key key,
                          Certificate[] chain)
      throws BadPasswordException, KeyStoreException;
}
