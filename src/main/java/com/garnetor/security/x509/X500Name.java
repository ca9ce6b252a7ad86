package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

/**
 * Represents the X.500 <code>Name</code> type: a sequence of RDNs.
 */
public class X500Name extends Sequence {
    private ArrayList rdns = new ArrayList();
    private String name;

    /**
     * Constructs a name from a distinguished name string, such as
     * "CN=alice, O=Garnetor".
     */
    public X500Name(String dn) throws Asn1Exception {
        byte[] encoded;
        try {
            encoded = new X500Principal(dn).getEncoded();
        } catch (IllegalArgumentException e) {
            throw new Asn1Exception("Invalid name: " + e.getMessage());
        }
        init(new ByteArrayInputStream(encoded));
    }

    public X500Name(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public X500Name(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        StringBuffer buf = new StringBuffer();
        // the most specific RDN comes last in the encoding, first in the name
        for (Iterator it = components.iterator(); it.hasNext();) {
            RDN rdn = new RDN(((Asn1) it.next()).encode());
            rdns.add(0, rdn);
            buf.insert(0, buf.length() == 0 ? rdn.getName() : rdn.getName() + ",");
        }
        name = buf.toString();
    }

    /**
     * Returns this name in its RFC 2253 form.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the <code>RDN</code>s of this name, the most specific first.
     */
    public ArrayList getRDNs() {
        return rdns;
    }

    public boolean equals(Object other) {
        return other instanceof X500Name && name.equals(((X500Name) other).name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
