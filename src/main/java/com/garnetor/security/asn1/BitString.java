package com.garnetor.security.asn1;

/**
 * The ASN.1 <code>BIT STRING</code> type. Its contents hold the number
 * of unused bits of the last octet first, then the octets of the bits.
 */
public class BitString extends Primitive {

    protected BitString() {
        tagNum = 3;
    }

    /**
     * Constructs a bit string of all the bits of the given octets.
     */
    public BitString(byte[] bytes) {
        this();
        // The leading unused-bits octet stays 0 because every bit of every octet is used.
        contents = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, contents, 1, bytes.length);
    }

    /**
     * Returns the octets of the bits, without the unused bits octet.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[contents.length - 1];
        System.arraycopy(contents, 1, bytes, 0, bytes.length);
        return bytes;
    }

    protected void setContents(byte[] contents) throws Asn1Exception {
        // The unused-bits count must be 0 to 7, and a string with no bit octets can have none
        // unused.
        if (contents.length == 0 || (contents[0] & 0xFF) > 7
            || (contents.length == 1 && contents[0] != 0)) {
            throw new Asn1Exception("Invalid bit string");
        }
        this.contents = contents;
    }
}
