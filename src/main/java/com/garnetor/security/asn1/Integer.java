/*
 * Stores an ASN.1 INTEGER as the big-endian two's-complement octets of a BigInteger and reads it
 * back through BigInteger.
 */
package com.garnetor.security.asn1;

import java.math.BigInteger;

/**
 * The ASN.1 <code>INTEGER</code> type.
 */
public class Integer extends Primitive {

    Integer() {
        tagNum = 2;
    }

    public Integer(int value) {
        this(BigInteger.valueOf(value));
    }

    public Integer(BigInteger value) {
        this();
        // toByteArray gives the shortest two's-complement form with a sign bit; for example, 128
        // becomes {0x00, (byte) 0x80}.
        contents = value.toByteArray();
    }

    /**
     * Returns the value as an <code>int</code>.
     */
    public int getInt() {
        // intValue keeps only the low 32 bits, so a larger value comes back wrapped around.
        return getBigInt().intValue();
    }

    /**
     * Returns the value.
     */
    public BigInteger getBigInt() {
        return new BigInteger(contents);
    }

    protected void setContents(byte[] contents) throws Asn1Exception {
        // Rejected here because new BigInteger on zero-length contents throws
        // NumberFormatException.
        if (contents.length == 0) {
            throw new Asn1Exception("Empty integer");
        }
        this.contents = contents;
    }
}
