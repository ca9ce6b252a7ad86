package com.garnetor.security.pstore;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;

/**
 * Keeps entries in memory by alias and mirrors every add, edit and delete to a KeyStoreSource when
 * one is set.
 */
public class KeyStoreImpl implements KeyStore {
  ///////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////

  /**
   * Key entries by alias.  Access to the KeyStoreSource is
   * synchronized on the source separately.
   */
  private Map keys = Collections.synchronizedMap(new HashMap());

  /**
   * Part of persistance.  May be null if persistance is not desired.
   */
  private KeyStoreSource source = null;

  ///////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////
  /**
   * Creates an empty KeyStore.
   */
  public KeyStoreImpl() {
  }

  /**
   * Creates an empty KeyStore; the password is not used.
   */
  public KeyStoreImpl(String password) {
  }

  ///////////////////////////////////////////////////////////////////////
  // KeyStore Methods
  ///////////////////////////////////////////////////////////////////////
  /**
   * This is part of the KeyStore interface.
   */
  public boolean containsAlias(String alias)
  {
    return keys.containsKey(alias);
  }

  /**
   * This is part of the KeyStore interface.
   */
  public void deleteEntry(String alias)
         throws KeyStoreException
  {
    // The map entry is removed before the source is told, so if the source fails the alias is
    // still gone here.
    keys.remove(alias);

    if (source == null) return;

    // If persistence has been turned on, it is reflected here.
    synchronized(source) {
       source.deleteKey(alias);
    }
  }

  /**
   * This is part of the KeyStore interface.
   */
  public Certificate[] getCertificateChain(String alias) 
         throws KeyStoreException
  {
    // An unknown alias throws KeyStoreException rather than returning null.
    checkAlias(alias);
    KeyEntry entry = getKeyEntry(alias);
    if (entry == null) return null;
    return entry.getCertificateChain();
  }

  /**
   * Verifies that a given alias exists in this set of keys.
   * 
   * @throws KeyStoreException if key does not exist.
   */
  private void checkAlias(String alias)
          throws KeyStoreException {
    if (!containsAlias(alias))
      throw new KeyStoreException("alias "+alias+" doesn't exist.");
  }

  /**
   * This is part of the KeyStore interface.
   */
  public String getAlias(Certificate cert) 
  {
    // The map lock is held for the whole walk, as iteration over a synchronized map's views
    // requires. The first alias in iteration order with the certificate anywhere in its chain is
    // returned. HashMap order is not fixed, so with duplicates the result may be any matching
    // alias.
    synchronized (keys) {
      Iterator i = keys.keySet().iterator();
      while (i.hasNext()) {
        String alias = (String) i.next();
        KeyEntry entry = (KeyEntry) keys.get(alias);
        Certificate[] certs = entry.getCertificateChain();
        if (certs == null) continue;
        for (int j = 0; j < certs.length; j++) {
           if (certs[j] == null) continue;
           if (certs[j].equals(cert)) return alias;
        }
      }
    }
    return null;
  }

  /**
   * This is part of the KeyStore interface.
   */
  public String[] getAliases() 
  {
    synchronized (keys) {
      // The size and the copy happen under one lock so the array matches the keys exactly.
      String[] aliases = new String[keys.size()];
      keys.keySet().toArray(aliases);
      return aliases;
    }
  }

  /**
   * This is part of the KeyStore interface.
   */
  public AliasEntry[] getAliasEntries() 
  {
    synchronized (keys) {
      Set set = keys.entrySet();
      AliasEntry[] retVal = new AliasEntry[set.size()];
      Iterator iter = set.iterator();

      // Only filled slots are counted, and the array is cut to that count.
      int vals = 0;
      while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry)iter.next();
          if (entry != null) {
              // Stored values are only ever built by KeyEntryManager.modifyEntry, which returns a
              // KeyEntryImpl, so this cast holds.
              retVal[vals] = new AliasEntryImpl(
                  entry.getKey().toString(),
                  (KeyEntryImpl)entry.getValue());

              ++vals;
          }
      }

      if (vals != retVal.length) {
          AliasEntry[] newVal = new AliasEntry[vals];
          System.arraycopy(retVal, 0, newVal, 0, vals);

          retVal = newVal;
      }

      return retVal;
    }
  }

  /**
   * This is part of the KeyStore interface.
   */
  public Key getKey(String alias,
                    String password)
         throws BadPasswordException,
                KeyStoreException
  {
    checkAlias(alias);
    KeyEntry entry = getKeyEntry(alias);
    if (entry == null) return null;
    return KeyEntryManager.getKey(entry,password);
  }

  /**
   * This is part of the KeyStore interface.
   */
  public boolean isKeyEntry(String alias)
  {
    // An unknown alias gives false here, where getKeyEntry would throw.
    if (!keys.containsKey(alias)) return false;
    KeyEntry entry = (KeyEntry) keys.get(alias);
    if (entry == null) return false;
    return KeyEntryManager.isKeyEntry(entry);
  }

  /**
   * This is part of the KeyStore interface.
   */
  public void setCertificateEntry(String alias,
                                  Certificate[] chain)
              throws BadPasswordException,
                     KeyStoreException
  {
    // This replaces the chain but keeps any key material already stored under the alias.
    KeyEntry newEntry = KeyEntryManager.modifyEntry((KeyEntry)keys.get(alias),
                                                     chain);
    setKeyEntry(alias, newEntry);

  }

  private void editKey(String alias, KeyEntry entry) 
               throws KeyStoreException,
                      BadPasswordException
  {
    // Without a source, changes stay in memory only.
    if (source == null) return;

    synchronized (source) {
      source.editKey(alias, entry);
    }
  }

  private void addKey(String alias, KeyEntry entry) 
               throws KeyStoreException,
                      BadPasswordException
  {
    if (source == null) return;

    synchronized (source) {
      source.addKey(alias, entry);
    }
  }

  /**
   * This is part of the KeyStore interface.
   */
  public KeyEntry getKeyEntry(String alias) 
         throws KeyStoreException
  {
      checkAlias(alias);
      return (KeyEntry) keys.get(alias);
  }

  /**
   * This is part of the KeyStore interface.
   */
  public void setKeyEntry(String alias,
                          String password,
                          Key key,
                          Certificate[] chain)
              throws BadPasswordException,
                     KeyStoreException
  {
    KeyEntry newEntry = KeyEntryManager.modifyEntry((KeyEntry)keys.get(alias),
                                                    password,
                                                    key,
                                                    chain);
    setKeyEntry(alias, newEntry);

  }

  /**
   * This method is internally called from KeyStore to 
   *   accomplish its work.
   */
  private void setKeyEntry(String alias,
                           KeyEntry entry)
          throws BadPasswordException, KeyStoreException
  {
     // Whether the alias exists must be checked before the put; checking after it would always
     // edit. The map is updated before the source, so if the source throws, the new entry is still
     // held in memory.
     boolean toModify = false;
     if (keys.containsKey(alias)) toModify = true;
     keys.put(alias, entry);
     if(toModify) editKey(alias,entry);
     else {
      addKey(alias,entry);
     }
  }

  public void setKeyEntry(String alias,
                          byte[] encKey  ,
                          byte[] keyAlg  ,
                          byte[] keyFormat ,
                          byte[] salt    ,
                          Certificate[] chain)
              throws BadPasswordException,
                     KeyStoreException {

    KeyEntry newEntry = KeyEntryManager.modifyEntry((KeyEntry)keys.get(alias),
                                                     encKey,
                                                     keyAlg,
                                                     keyFormat,
                                                     salt  ,
                                                     chain );

    setKeyEntry(alias, newEntry);
  }

  /**
   * Null turns persistence off. Entries already in memory are not written to a newly set source;
   * only later changes are.
   */
  public void setKeyStoreSoure(KeyStoreSource source) {

         this.source=source;

  }


}
