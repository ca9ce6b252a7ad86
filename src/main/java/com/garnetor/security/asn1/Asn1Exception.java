package com.garnetor.security.asn1;

/**
 * Thrown when an ASN.1 structure cannot be encoded or decoded.
 */
public class Asn1Exception extends Exception {

    public Asn1Exception(String message) {
        super(message);
    }
}
