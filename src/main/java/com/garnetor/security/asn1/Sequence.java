package com.garnetor.security.asn1;

/**
 * The ASN.1 <code>SEQUENCE</code> type.
 */
public class Sequence extends Constructed {

    public Sequence() {
        tagNum = 16;
    }
}
