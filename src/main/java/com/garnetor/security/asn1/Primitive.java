package com.garnetor.security.asn1;

/**
 * An ASN.1 element in the primitive form: its contents are plain octets.
 */
public class Primitive extends Asn1 {
    /** The contents octets. */
    protected byte[] contents;

    public Primitive() {
    }

    /**
     * Constructs a universal primitive element of the given tag number and contents.
     */
    public Primitive(int tagNum, byte[] contents) {
        this.tagNum = tagNum;
        this.contents = contents;
    }

    /**
     * Returns the contents octets.
     */
    public byte[] getBytes() {
        return contents;
    }

    protected boolean isConstructed() {
        return false;
    }

    protected byte[] getContents() {
        return contents;
    }

    protected void setContents(byte[] contents) throws Asn1Exception {
        this.contents = contents;
    }
}
