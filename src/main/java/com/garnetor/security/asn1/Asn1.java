package com.garnetor.security.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An ASN.1 element in its DER encoding: a tag (class and number),
 * a length and the contents.
 */
public abstract class Asn1 {
    /** Tag number of this element (low tag form, 0 to 30). */
    protected int tagNum;

    /** Class of the tag: 0 universal, 64 application, 128 context-specific, 192 private. */
    protected int classType;

    /**
     * Returns whether this element is encoded in the constructed form.
     */
    protected abstract boolean isConstructed();

    /**
     * Returns the encoded contents octets of this element.
     */
    protected abstract byte[] getContents();

    /**
     * Takes the contents octets read by <code>doDecode</code>.
     */
    protected abstract void setContents(byte[] contents) throws Asn1Exception;

    /**
     * Returns the tag number of this element.
     */
    public int getTagNumber() {
        return tagNum;
    }

    /**
     * Returns the DER encoding of this element.
     */
    public byte[] encode() {
        byte[] contents = getContents();
        ByteArrayOutputStream out = new ByteArrayOutputStream(contents.length + 6);
        // Tag octet: class in bits 0xC0, constructed flag 0x20, number in the low five bits.
        // tagNum must stay within 0 to 30 or it spills into the other bits. A universal
        // constructed tag 16 gives 0x30.
        out.write((classType & 0xC0) | (isConstructed() ? 0x20 : 0) | tagNum);
        int len = contents.length;
        // Below 128 the length takes one octet. Above that it is 0x80 plus the octet count, then
        // the length big-endian: 300 gives 0x82 0x01 0x2C.
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = 1;
            while (n < 4 && (len >>> (8 * n)) != 0) {
                n++;
            }
            out.write(0x80 | n);
            while (n-- > 0) {
                out.write(len >>> (8 * n));
            }
        }
        out.write(contents, 0, contents.length);
        return out.toByteArray();
    }

    /**
     * Reads one element from the stream into this object, whatever its tag:
     * the tag class and number read replace those of this object.
     */
    protected void doDecode(InputStream in) throws Asn1Exception {
        int tag = read(in);
        // Low five bits all set mean a multi-octet tag number, which this class cannot hold.
        if ((tag & 0x1F) == 0x1F) {
            throw new Asn1Exception("Unsupported tag number");
        }
        // The constructed flag read must match the subclass, since contents are handed to it as
        // they are.
        if (((tag & 0x20) != 0) != isConstructed()) {
            throw new Asn1Exception("Unexpected " + ((tag & 0x20) != 0 ? "constructed" : "primitive") + " encoding");
        }
        classType = tag & 0xC0;
        tagNum = tag & 0x1F;
        int len = read(in);
        // 0x80 is the indefinite length, which DER never uses, and 0xFF is reserved.
        if (len == 0x80 || len == 0xFF) {
            throw new Asn1Exception("Invalid length");
        }
        if (len > 0x80) {
            int n = len & 0x7F;
            if (n > 4) {
                throw new Asn1Exception("Length too long");
            }
            len = 0;
            while (n-- > 0) {
                len = (len << 8) | read(in);
            }
            // With four length octets and the top bit set, the int goes negative. That would be a
            // length above Integer.MAX_VALUE.
            if (len < 0) {
                throw new Asn1Exception("Invalid length");
            }
        }
        byte[] contents;
        try {
            contents = in.readNBytes(len);
        } catch (IOException e) {
            throw new Asn1Exception(e.getMessage());
        }
        // readNBytes returns fewer bytes when the stream ends early.
        if (contents.length != len) {
            throw new Asn1Exception("Unexpected end of data");
        }
        setContents(contents);
    }

    /**
     * Reads the next element from the stream into an object of the class
     * of its universal tag; other tags give a plain <code>Constructed</code>
     * or <code>Primitive</code>. The stream must support mark and reset.
     */
    public static Asn1 decode(InputStream in) throws Asn1Exception {
        // Only the tag is peeked. The reset lets doDecode read it again. A stream without mark
        // support fails at reset.
        in.mark(1);
        int tag = read(in);
        try {
            in.reset();
        } catch (IOException e) {
            throw new Asn1Exception(e.getMessage());
        }
        Asn1 comp;
        // The whole tag octet is matched, so only universal tags select a class. Context-specific
        // [0] constructed (0xA0) falls to the default.
        switch (tag) {
        case 0x02:
            comp = new Integer();
            break;
        case 0x03:
            comp = new BitString();
            break;
        case 0x04:
            comp = new Asn1String();
            break;
        case 0x05:
            comp = new Null();
            break;
        case 0x06:
            comp = new Oid();
            break;
        case 0x17:
            comp = new UTCTime();
            break;
        case 0x30:
            comp = new Sequence();
            break;
        default:
            comp = (tag & 0x20) != 0 ? new Constructed() : new Primitive();
        }
        comp.doDecode(in);
        return comp;
    }

    private static int read(InputStream in) throws Asn1Exception {
        int b;
        try {
            b = in.read();
        } catch (IOException e) {
            throw new Asn1Exception(e.getMessage());
        }
        // read returns -1 at end of stream.
        if (b < 0) {
            throw new Asn1Exception("Unexpected end of data");
        }
        return b;
    }
}
