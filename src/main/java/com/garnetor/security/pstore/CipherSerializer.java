package com.garnetor.security.pstore;

import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * The AES/GCM property serializer wrapping a nested serializer; it still
 * reads the values stored before in the Triple DES (ECB) form
 *
 */
public class CipherSerializer implements PropertySerializer {

    /**
     * The property batch that contains the key ( 24 bytes length) with this
     * name: the AES key, and the Triple DES key of the values stored before
     */
    public static final String KEY_FOR_DESede_Key = "DESede.key";
    /**
     * The property batch that contains the nested  password property serializer
     * with this name
     */
    public static final String KEY_FOR_Nested_Serializer = "nested.prop.serializer";

    private Cipher cipher;
    private SecretKey key;
    private PropertySerializer nested;
    // the Triple DES (ECB) form of the values stored before; none when the
    // cipher and key are given, which then encode and decode alone
    private Cipher oldCipher;
    private SecretKey oldKey;

    public CipherSerializer(Cipher cipher,SecretKey key,PropertySerializer nested) {
        this.cipher=cipher;
        this.key=key;
        this.nested=nested;
    }

    /**
     * The map must hold a PropertySerializer under nested.prop.serializer and exactly 24 bytes
     * under DESede.key. The same 24 bytes become the Triple DES key for values stored before and a
     * 192-bit AES key for new ones.
     */
    public CipherSerializer(Map factoryProperties) throws RuntimeWrappedException {

        Object obj=factoryProperties.get(KEY_FOR_Nested_Serializer);
        if ((obj==null)||(!(obj instanceof PropertySerializer))) {

         throw new RuntimeWrappedException
         ("nested.prop.serializer property must be "
          +"associated with property serialize instance");

        } else {

         nested=(PropertySerializer)obj;
        }


        obj=factoryProperties.get(KEY_FOR_DESede_Key);
        if ((obj==null)||
            (!(obj instanceof byte[]))||
            (((byte[])obj).length!=24)
           ) {

           throw new RuntimeWrappedException("DESede.key property must be"
                                               +" associated with byte"
                                               +" array of the 24 bytes length");

        } else try {

             DESedeKeySpec desKeySpec = new DESedeKeySpec((byte[])obj);
             SecretKeyFactory keyFac = SecretKeyFactory.getInstance("DESede");
             oldKey = keyFac.generateSecret(desKeySpec);

             // ECB with PKCS5 padding uses no IV, so old values are just the ciphertext.
             oldCipher=Cipher.getInstance("DESede/ECB/PKCS5Padding");
             key = new SecretKeySpec((byte[])obj, "AES");
             cipher=Cipher.getInstance("AES/GCM/NoPadding");

         } catch (Exception ex) {

         throw new RuntimeWrappedException
         ("Unable to initialize cipher serializer",ex);

         }

    }

    public byte[] encode(Object property) {
     try {

       // The ciphers keep state between init and doFinal, so encode and decode share one lock on
       // this serializer.
       synchronized(this) {
        // Initialising with the key alone lets the provider choose a new random IV on each call.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(nested.encode(property));
        // Without an old key the IV is not stored, and decode expects the bare ciphertext in that
        // case.
        if (oldKey == null) return encrypted;
        // the new random IV goes before the encrypted value and its tag
        byte[] iv = cipher.getIV();
        // The stored layout is IV, ciphertext, then the 128-bit tag. For example, a 20-byte nested
        // encoding becomes 12 + 20 + 16 = 48 bytes, because decode takes the first 12 bytes as the
        // IV.
        byte[] encoded = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, encoded, 0, iv.length);
        System.arraycopy(encrypted, 0, encoded, iv.length, encrypted.length);
        return encoded;
       }

     } catch (Exception ex) {

     throw new RuntimeWrappedException("Unable to encrypt property",ex);

     }
    }

    public Object decode(byte[] encoded) {

     try {

       synchronized(this) {
        if (oldKey == null) {
         cipher.init(Cipher.DECRYPT_MODE, key);
         return nested.decode(cipher.doFinal(encoded));
        }
        try {
         // Input shorter than 12 bytes, or a failed tag check, throws here and falls through to
         // the Triple DES path.
         cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encoded, 0, 12));
         return nested.decode(cipher.doFinal(encoded, 12, encoded.length - 12));
        } catch (Exception ex) {
         // not of this key's AES/GCM form: a value stored in the Triple DES form
         oldCipher.init(Cipher.DECRYPT_MODE, oldKey);
         // If Triple DES also fails, the outer catch reports "Unable to decrypt property".
         return nested.decode(oldCipher.doFinal(encoded));
        }
       }

     } catch (Exception ex) {

     throw new RuntimeWrappedException("Unable to decrypt property",ex);

     }

    }

    /**
     * Description, accepting class and type all come from the nested serializer.
     */
    public String getPropertyDescription() {
        return nested.getPropertyDescription();
    }

    public Class getAcceptingClass() {
        return nested.getAcceptingClass();
    }

    public String getType() {
        return nested.getType();
    }
}
