package org.garnetor.security.pstore;

/**
 * An alias of a key store with the type of its entry.
 */
public interface AliasEntry {

  /**
   * An entry holding a key (and its certificate chain).
   */
  public static final int KEY_ENTRY = 1;

  /**
   * An entry holding certificates only.
   */
  public static final int CERTIFICATE_ENTRY = 2;

  public String getAlias();

  public int getEntryType();
}
