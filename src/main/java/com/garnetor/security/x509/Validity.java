/*
 * Holds a validity period as a sequence of two UTC times, start then end. It is built from two
 * dates or decoded from bytes or a stream, and only the end date is kept as a field.
 */
package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.asn1.UTCTime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Represents the <code>Validity</code> type: the times a context or
 * certificate is valid from and until.
 */
public class Validity extends Sequence {
    private Date notAfter;

    public Validity(Date notBefore, Date notAfter) {
        // The start goes in first so that the end is component 1, the index init reads back.
        addComponent(new UTCTime(notBefore));
        this.notAfter = notAfter;
        addComponent(new UTCTime(notAfter));
    }

    public Validity(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public Validity(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    /**
     * Both decoding constructors share this method; it expects the decoded sequence to hold the
     * end time as its second component.
     */
    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        notAfter = ((UTCTime) components.get(1)).getDate();
    }

    public Date getNotAfter() {
        return notAfter;
    }
}
