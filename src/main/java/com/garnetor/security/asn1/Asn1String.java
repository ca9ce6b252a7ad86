package com.garnetor.security.asn1;

/**
 * The ASN.1 <code>OCTET STRING</code> type.
 */
public class Asn1String extends Primitive {

    Asn1String() {
        tagNum = 4;
    }

    public Asn1String(byte[] bytes) {
        this();
        contents = bytes;
    }
}
