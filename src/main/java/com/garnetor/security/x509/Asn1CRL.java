package com.garnetor.security.x509;

import com.garnetor.security.asn1.Sequence;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;

import org.garnetor.security.util.RuntimeWrappedException;

/**
 * An X.509 <code>CertificateList</code> as a component: encodes to the
 * DER of the CRL it wraps.
 */
public class Asn1CRL extends Sequence {
    private X509CRL crl;

    public Asn1CRL(X509CRL crl) {
        this.crl = crl;
    }

    public byte[] encode() {
        try {
            return crl.getEncoded();
        } catch (CRLException e) {
            throw new RuntimeWrappedException(e);
        }
    }
}
