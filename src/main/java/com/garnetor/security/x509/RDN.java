package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Constructed;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;

import javax.security.auth.x500.X500Principal;

/**
 * Represents a <code>RelativeDistinguishedName</code>: a set of
 * attribute type and value pairs of an X.500 name.
 */
public class RDN extends Constructed {
    private String name;

    public RDN(byte[] encoded) throws Asn1Exception {
        doDecode(new ByteArrayInputStream(encoded));
        Sequence seq = new Sequence();
        seq.addComponent(this);
        try {
            name = new X500Principal(seq.encode()).getName();
        } catch (IllegalArgumentException e) {
            throw new Asn1Exception("Invalid name: " + e.getMessage());
        }
    }

    /**
     * Returns this RDN in its RFC 2253 form, such as "CN=alice".
     */
    public String getName() {
        return name;
    }
}
