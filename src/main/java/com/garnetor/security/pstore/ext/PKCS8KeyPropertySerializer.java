package com.garnetor.security.pstore.ext;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.util.OID;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * PKCS8KeyPropertySerializer encodes a private key using PKCS#8 without encryption
 * support and converts in the other direction.
 *
 */
public class PKCS8KeyPropertySerializer implements PropertySerializer {
    
    /**
     * Encodes an input PKey prop.
     * @param prop A PKey.
     * @return A byte[] representation of the input prop.
     */
    public byte[] encode(Object prop) {
        // Rejected before the KeyFactory lookup so a non-Key input gets a clear failure rather
        // than a cast error.
        if (!(prop instanceof Key)) {
            throw new RuntimeWrappedException( "Encoding failure, key :" + prop);
        }
        Key key = (Key)prop;
        try {
            // A key whose algorithm has no KeyFactory, or which the factory cannot turn into a
            // PKCS8EncodedKeySpec, ends up wrapped below.
            KeyFactory kf = KeyFactory.getInstance(key.getAlgorithm());
            
            PKCS8EncodedKeySpec toReturn = kf.getKeySpec(key, PKCS8EncodedKeySpec.class);
            return toReturn.getEncoded();
        } catch (Exception e) {
            throw new RuntimeWrappedException( "Encoding failure, key :" + prop,e);
        }
    }
    /**
     * Decodes an encoded byte[] into a PrivateKey
     * @param prop A byte[]  representing a PrivateKey.
     * @return A PrivateKey based on the input.
     */
    public Object decode(byte[] prop) {
        try {
            KeyFactory kf;
            // KeyFactory needs an algorithm name, and raw PKCS#8 bytes don't carry one as text, so
            // it is read from the encoded OID. Truncated input that runs off the array is also
            // caught below.
            kf = KeyFactory.getInstance(getAlgorithm(prop));
            return kf.generatePrivate(new PKCS8EncodedKeySpec(prop));
        } catch (Exception e) {
            throw new RuntimeWrappedException(
                "Encoding failure, cannot determine type of key",e);
        }
    }
    
    /**
     * Walks PrivateKeyInfo by hand: SEQUENCE, then the version INTEGER, then the
     * AlgorithmIdentifier SEQUENCE whose first element is the OID.
     */
    private static String getAlgorithm(byte[] prop) throws Asn1Exception {
        //hack, this breaks abstraction!
        if ( (prop[0] & 0x3F) != 0x30) {
            throw new Asn1Exception("PrivateKeyInfo Sequence Expected");
        }
        // Tag byte plus first length byte. In long form the low 7 bits count the extra length
        // bytes, e.g. 30 82 LL LL gives offset 4.
        int offset = 2;
        if ( (prop[1] & 0x80) == 0x80) {
            offset+= (prop[1] & 0x7F);
        }
        if ( prop[offset] != 0x02) { throw new Asn1Exception("Version field Expected"); }
        offset++;
        
        // Long-form version length: read the length bytes big-endian and jump past the content.
        if ( (prop[offset] & 0x80) == 0x80 ) {
            int last = (prop[offset] & 0x7F) + offset;
            int length = 0;
            for (int i = offset + 1; i <= last; i++) {
                length = (length << 8) | (prop[i] & 0xFF);
            }
            offset = last + 1 + length;
        } else {
            // Short form assumes a one-byte version value, as in 02 01 00.
            offset+=2;
        }
        if ( (prop[offset] & 0x3F) != 0x30) {
            throw new Asn1Exception("PrivateKeyAlgorithmIdentifier Sequence Expected");
        }
        offset++;
        
        // Skips the AlgorithmIdentifier length the same way as the outer SEQUENCE.
        if ( (prop[offset] & 0x80) == 0x80) {
            offset+= (prop[offset] & 0x7F);
        }
        offset++;
        if (prop[offset] != 0x6) {
            throw new Asn1Exception("OID Primitive type was expected");
        }
        offset++;
        // Index of the last OID content byte. The length byte is read signed, so this holds only
        // for short-form lengths up to 127. E.g. a length byte at index 10 with value 9 gives
        // content at 11..19 and last = 19.
        int last = (prop[offset]+offset);
        offset++;
        StringBuffer retval = new StringBuffer();
        // The first content byte packs the first two arcs as 40*X+Y, e.g. 42 gives "1.2".
        retval.append(prop[offset] / 40);
        retval.append("."+prop[offset] % 40);
        offset++;
        int next = 0;
        for (int i=offset; i <= last; i++) {
            //below: base-128 sub-identifier, a set high bit means more bytes follow
            if ( (prop[i] & 0x80) == 0) {
                next <<= 7;
                // The final byte of a sub-identifier has its high bit clear, so no mask is needed.
                next |= prop[i];
                retval.append(".");
                retval.append(next);
                next = 0;
            } else {
                next <<= 7;
                next |= prop[i] & 0x7F;
            }
        }
        String oid = retval.toString();
        String algorithm = OID.getAlgName(oid);
        // The OID table has no name for this OID; decoding cannot pick a KeyFactory.
        if (algorithm == null) {
            throw new Asn1Exception("Algorithm is not known for OID: " + oid);
        }
        return algorithm;
    }
    
    /**
     * Retrieves a Private key class
     * @return privateKey class;
     */
    public Class getAcceptingClass() {
        return PrivateKey.class;
    }
    
    /**
     * @return A description about the serializer.
     */
    public String getPropertyDescription() {
        return "PKCS8 Serializer without support for encrypted content";
    }
    
    /**
     * @return The MIME Type, "application/pkcs8"
     */
    public String getType() {
        return "application/pkcs8";
    }
}
