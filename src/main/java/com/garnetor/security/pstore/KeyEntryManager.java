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

   public static KeyEntry modifyEntry(KeyEntry uei,
                                      Certificate[] chain) {

       KeyEntryImpl.Data data = getKeyData(uei);
       data.certChain   = chain;

       return new KeyEntryImpl(data);

   }

   public static KeyEntry modifyEntry(KeyEntry uei,
                                      String password,
                                      Key key,
                                      Certificate[] chain) {

       KeyEntryImpl.Data data = getKeyData(uei);

       CryptoTool.modifyKeyData(data,key,password,chain);

       return new KeyEntryImpl(data);

   }

   public static KeyEntry modifyEntry(KeyEntry uei,
                                      byte[] encKey  ,
                                      byte[] keyAlg  ,
                                      byte[] keyFormat ,
                                      byte[] salt    ,
                                      Certificate[] chain) {



       KeyEntryImpl.Data data = getKeyData(uei);

       data.encodedKey = encKey;
       data.algorithm  = keyAlg;
       data.format     = keyFormat;
       data.salt       = salt;
       data.certChain  = chain;

       return new KeyEntryImpl(data);

   }


   public static KeyEntryImpl.Data getKeyData(KeyEntry uei) {

       KeyEntryImpl.Data data = new KeyEntryImpl.Data();
       if(uei!=null) {

             data.algorithm = uei.getAlgorithm();
             data.encodedKey = uei.getEncodedKey();
             data.format = uei.getFormat();
             data.salt = uei.getSalt();
             data.certChain = uei.getCertificateChain();

       }
       return data;

   }

   public static Key getKey(KeyEntry keyEntry,String password)
                            throws BadPasswordException { 

       return CryptoTool.getKey(keyEntry,password);

   }

   public static boolean isKeyEntry(KeyEntry entry) {

       return entry.getEncodedKey() != null;

   }


}
