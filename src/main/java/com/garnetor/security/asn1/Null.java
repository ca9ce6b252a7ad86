/*
 * Encodes ASN.1 NULL with empty contents; decoding rejects any contents octets.
 */
package com.garnetor.security.asn1;

/**
 * The ASN.1 <code>NULL</code> type.
 */
public class Null extends Primitive {

    public Null() {
        tagNum = 5;
        contents = new byte[0];
    }

    protected void setContents(byte[] contents) throws Asn1Exception {
        if (contents.length != 0) {
            throw new Asn1Exception("Invalid null");
        }
    }
}
