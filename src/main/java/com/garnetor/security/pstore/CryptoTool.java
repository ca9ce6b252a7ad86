package com.garnetor.security.pstore;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * Password based encryption of the private keys of the key store, each
 * under its own password and a random salt and IV (PBES2 with HMAC-SHA256
 * and AES-256). Keys stored with a salt of another length than 32 bytes
 * are of the PBEWithSHA1AndDESede form and still open.
 *
 */
class CryptoTool {

   private static final String PBE_ALGORITHM = "PBEWithHmacSHA256AndAES_256";
   private static final int ITERATIONS = 10000;
   private static final String OLD_PBE_ALGORITHM = "PBEWithSHA1AndDESede";
   private static final int OLD_ITERATIONS = 1024;
   private static SecureRandom random = new SecureRandom();

   /**
    * Puts the key, encrypted under the password with a new salt, and the
    * chain into the data. The salt kept is the 16 bytes of the salt and
    * then the 16 bytes of the IV.
    */
   public static void modifyKeyData(KeyEntryImpl.Data data,
                                    Key key,
                                    String password,
                                    Certificate[] chain) {

       // The first 16 bytes are the PBE salt and the last 16 the AES IV. Length 32 is what marks
       // the new scheme in crypt.
       byte[] salt = new byte[32];
       random.nextBytes(salt);
       try {
             data.encodedKey = crypt(Cipher.ENCRYPT_MODE, password, salt,
                                     key.getEncoded());
             // The algorithm name is kept so getKey can pick the KeyFactory.
             data.algorithm  = key.getAlgorithm().getBytes("UTF-8");
             data.format     = key.getFormat().getBytes("UTF-8");
       } catch (Exception ex) {
             throw new RuntimeWrappedException("Unable to encrypt key", ex);
       }
       // Salt and encodedKey must stay paired: the key only decrypts with the salt it was made
       // with.
       data.salt       = salt;
       data.certChain  = chain;

   }

   /**
    * Decrypts the private key of the entry with the password.
    *
    * @throws BadPasswordException if the password does not open the key
    */
   public static Key getKey(KeyEntry entry, String password)
                            throws BadPasswordException {

       try {
             byte[] encoded = crypt(Cipher.DECRYPT_MODE, password,
                                    entry.getSalt(), entry.getEncodedKey());
             KeyFactory kf = KeyFactory.getInstance(
                                    new String(entry.getAlgorithm(), "UTF-8"));
             // The decrypted bytes are read as PKCS#8, so only keys whose getEncoded gives that
             // form come back.
             return kf.generatePrivate(new PKCS8EncodedKeySpec(encoded));
       } catch (GeneralSecurityException ex) {
             throw new BadPasswordException("Unable to open the key: " + ex);
       } catch (UnsupportedEncodingException ex) {
             throw new RuntimeWrappedException(ex);
       }

   }

   private static byte[] crypt(int mode, String password, byte[] salt,
                               byte[] input) throws GeneralSecurityException {

       // Any salt length but 32 selects the older scheme. It uses the whole salt with 1024
       // iterations and no IV.
       boolean old = salt.length != 32;
       String algorithm = old ? OLD_PBE_ALGORITHM : PBE_ALGORITHM;
       SecretKeyFactory kf = SecretKeyFactory.getInstance(algorithm);
       Cipher cipher = Cipher.getInstance(algorithm);
       cipher.init(mode, kf.generateSecret(new PBEKeySpec(password.toCharArray())),
                   old ? new PBEParameterSpec(salt, OLD_ITERATIONS)
                       : new PBEParameterSpec(Arrays.copyOf(salt, 16), ITERATIONS,
                                              new IvParameterSpec(salt, 16, 16)));
       return cipher.doFinal(input);

   }
}
