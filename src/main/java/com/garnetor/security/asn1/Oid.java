/*
 * Converts object identifiers between their dotted text, such as "1.2.840.113549", and their DER
 * contents octets, keeping both forms together. The constructor encodes the dotted text, and
 * setContents, called when decoding, rebuilds the dotted text from the octets.
 */
package com.garnetor.security.asn1;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

/**
 * The ASN.1 <code>OBJECT IDENTIFIER</code> type.
 */
public class Oid extends Primitive {
    /**
     * The dotted form returned by toString, set together with contents.
     */
    private String oid;

    Oid() {
        tagNum = 6;
    }

    /**
     * Constructs an object identifier from its dotted form, such as "1.2.840.113549".
     */
    public Oid(String oid) throws Asn1Exception {
        this();
        if (oid == null) {
            throw new Asn1Exception("No object identifier");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringTokenizer st = new StringTokenizer(oid, ".");
        // A missing second arc or a non-numeric arc throws a RuntimeException, which the catch
        // turns into an Asn1Exception.
        try {
            long first = Long.parseLong(st.nextToken());
            long second = Long.parseLong(st.nextToken());
            // The first arc must be 0, 1 or 2, and below 2 the second arc must be under 40, so the
            // packed value first * 40 + second can be split again.
            if (first < 0 || first > 2 || (first < 2 && second >= 40) || second < 0) {
                throw new Asn1Exception("Invalid object identifier: " + oid);
            }
            writeArc(out, first * 40 + second);
            while (st.hasMoreTokens()) {
                long arc = Long.parseLong(st.nextToken());
                if (arc < 0) {
                    throw new Asn1Exception("Invalid object identifier: " + oid);
                }
                writeArc(out, arc);
            }
        } catch (RuntimeException e) {
            throw new Asn1Exception("Invalid object identifier: " + oid);
        }
        this.oid = oid;
        contents = out.toByteArray();
    }

    private static void writeArc(ByteArrayOutputStream out, long arc) {
        // n counts the 7-bit groups above the lowest. For 113549, n is 2 and the octets are 0x86
        // 0xF7 0x0D, with the high bit set on all but the last.
        int n = 0;
        while ((arc >>> (7 * (n + 1))) != 0) {
            n++;
        }
        for (; n > 0; n--) {
            out.write((int) (0x80 | (arc >>> (7 * n)) & 0x7F));
        }
        out.write((int) (arc & 0x7F));
    }

    /**
     * Returns the dotted form of this object identifier.
     */
    public String toString() {
        return oid;
    }

    protected void setContents(byte[] contents) throws Asn1Exception {
        if (contents.length == 0 || (contents[contents.length - 1] & 0x80) != 0) {
            throw new Asn1Exception("Invalid object identifier");
        }
        StringBuffer buf = new StringBuffer();
        long arc = 0;
        for (int i = 0; i < contents.length; i++) {
            arc = (arc << 7) | (contents[i] & 0x7F);
            if ((contents[i] & 0x80) == 0) {
                if (buf.length() == 0) {
                    // The first value packs two arcs, so 42 gives "1.2" and 90 gives "2.10".
                    long first = Math.min(arc / 40, 2);
                    buf.append(first).append('.').append(arc - first * 40);
                } else {
                    buf.append('.').append(arc);
                }
                arc = 0;
            }
        }
        this.oid = buf.toString();
        this.contents = contents;
    }
}
