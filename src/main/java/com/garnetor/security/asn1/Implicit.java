package com.garnetor.security.asn1;

/**
 * An implicitly tagged element: its one component encoded with the given
 * class and tag number in place of its own tag.
 */
public class Implicit extends Constructed {

    public Implicit(byte classType, byte tagNum) {
        this.classType = classType & 0xC0;
        this.tagNum = tagNum & 0x1F;
    }

    public byte[] encode() {
        byte[] enc = ((Asn1) components.get(0)).encode();
        enc[0] = (byte) (classType | (enc[0] & 0x20) | tagNum);
        return enc;
    }
}
