package com.garnetor.security.pstore;

import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * The Triple DES property serializer wrapping a nested serializer
 *
 */
public class CipherSerializer implements PropertySerializer {

    /**
     * The property batch that contains the Triple DES key ( 24 bytes length)
     * with this name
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

    public CipherSerializer(Cipher cipher,SecretKey key,PropertySerializer nested) {
        this.cipher=cipher;
        this.key=key;
        this.nested=nested;
    }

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
             key = keyFac.generateSecret(desKeySpec);

             cipher=Cipher.getInstance("DESede/ECB/PKCS5Padding");

         } catch (Exception ex) {

         throw new RuntimeWrappedException
         ("Unable to initialize cipher serializer",ex);

         }

    }

    public byte[] encode(Object property) {
     try {

       synchronized(this) {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(nested.encode(property));
       }

     } catch (Exception ex) {

     throw new RuntimeWrappedException("Unable to encrypt property",ex);

     }
    }

    public Object decode(byte[] encoded) {

     try {

       synchronized(this) {
        cipher.init(Cipher.DECRYPT_MODE, key);
        return nested.decode(cipher.doFinal(encoded));
       }

     } catch (Exception ex) {

     throw new RuntimeWrappedException("Unable to decrypt property",ex);

     }

    }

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
