/*
 * Builds key entries for KeyStoreImpl without setting fields on an existing entry. Every
 * modifyEntry call first copies the old entry's fields into a fresh KeyEntryImpl.Data through
 * getKeyData. It then overwrites the fields being changed and wraps the result in a new
 * KeyEntryImpl. Key reading and password-based changes are passed to CryptoTool.
 */
package com.garnetor.security.pstore;

import java.security.Key;
import java.security.cert.Certificate;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;

/**
 * Utility class for creating modified key entries and reading their keys.
 *
 */
class KeyEntryManager {

   /**
    * Key material is carried over unchanged and only the chain is replaced. For a new alias, where
    * entry is null, the result holds just the chain.
    */
   public static KeyEntry modifyEntry(KeyEntry entry,
                                      Certificate[] chain) {

       KeyEntryImpl.Data data = getKeyData(entry);
       data.certChain   = chain;

       return new KeyEntryImpl(data);

   }

   public static KeyEntry modifyEntry(KeyEntry entry,
                                      String password,
                                      Key key,
                                      Certificate[] chain) {

       KeyEntryImpl.Data data = getKeyData(entry);

       CryptoTool.modifyKeyData(data,key,password,chain);

       return new KeyEntryImpl(data);

   }

   /**
    * The already-encoded key, algorithm, format and salt are stored exactly as passed. Nothing is
    * encrypted or checked here.
    */
   public static KeyEntry modifyEntry(KeyEntry entry,
                                      byte[] encKey  ,
                                      byte[] keyAlg  ,
                                      byte[] keyFormat ,
                                      byte[] salt    ,
                                      Certificate[] chain) {



       KeyEntryImpl.Data data = getKeyData(entry);

       data.encodedKey = encKey;
       data.algorithm  = keyAlg;
       data.format     = keyFormat;
       data.salt       = salt;
       data.certChain  = chain;

       return new KeyEntryImpl(data);

   }


   /**
    * A null entry gives an empty Data, which lets the modifyEntry methods create an entry for an
    * alias not yet stored. Field values are copied by reference from the getters.
    */
   public static KeyEntryImpl.Data getKeyData(KeyEntry entry) {

       KeyEntryImpl.Data data = new KeyEntryImpl.Data();
       if(entry!=null) {

             data.algorithm = entry.getAlgorithm();
             data.encodedKey = entry.getEncodedKey();
             data.format = entry.getFormat();
             data.salt = entry.getSalt();
             data.certChain = entry.getCertificateChain();

       }
       return data;

   }

   public static Key getKey(KeyEntry keyEntry,String password)
                            throws BadPasswordException { 

       return CryptoTool.getKey(keyEntry,password);

   }

   /**
    * An entry counts as a key entry only if it holds an encoded key. One built from a certificate
    * chain alone does not count. The entry must not be null.
    */
   public static boolean isKeyEntry(KeyEntry entry) {

       return entry.getEncodedKey() != null;

   }


}
