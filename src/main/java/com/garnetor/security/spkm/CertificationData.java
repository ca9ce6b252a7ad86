/*
 * Models a SEQUENCE with two optional entries: a certification path under context tag [0] and an
 * X.509 CRL under context tag [1]. The building constructor adds only the entries that are
 * non-null, with the path first. Decoding reads the components in that same order, and a getter
 * returns null for an entry that was absent.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Constructed;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.x509.Asn1CRL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class CertificationData extends Sequence {
    private CertificationPath certPath;
    private X509CRL crl;
    
    public CertificationData(CertificationPath certPath, X509CRL crl) {
        this.certPath  =  certPath;
        this.crl = crl;
        
        if (this.certPath != null) {
            // The path goes under context tag [0]. If both arguments are null, the sequence has no
            // components.
            Implicit imp = new Implicit((byte)0x80, (byte)0x00);
            imp.addComponent(this.certPath);
            addComponent(imp);
        }

        if (this.crl != null) {
            // The CRL is wrapped in Asn1CRL under context tag [1], so it always follows the path
            // when both are present.
            Implicit imp = new Implicit((byte)0x80, (byte)0x01);;
            imp.addComponent(new Asn1CRL(this.crl));
            addComponent(imp);
        }
    }
    
    public CertificationData(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }
    
    public CertificationData(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }
    
    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        
        int i = 0;
        // The first component is taken as the path only if its tag number is 0. Otherwise the
        // index stays at 0, and the same component is tested as the CRL.
        Constructed cons = (Constructed)components.get(i);
        if (cons.getTagNumber() == 0x00) {
            certPath = new CertificationPath(cons.encode());
            i++;
        }
        // This stops here when the path was the only component.
        if (i == components.size()) {
            return;
        }
        
        cons = (Constructed)components.get(i);
        // Any component in this position not tagged [1] is rejected. Any components after the CRL
        // are ignored.
        if (cons.getTagNumber() == 0x01) {
            byte[] der = cons.encode();
            der[0] = 0x30; // the CRL's SEQUENCE tag in place of the implicit [1]
            ByteArrayInputStream bi = new ByteArrayInputStream(der);
            try {
                // The CRL is parsed by the platform's X.509 CertificateFactory. Both of its
                // checked exceptions become an Asn1Exception carrying only the message.
                crl = (X509CRL)CertificateFactory.getInstance("X509").
                    generateCRL(bi);
            } catch (CertificateException e) {
                throw new Asn1Exception(e.getMessage());
            } catch (CRLException e) {
                throw new Asn1Exception(e.getMessage());
            }
        } else {
            throw new Asn1Exception("Invalid tag number");
        }
    }
    
    public CertificationPath getCertPath() {
        return certPath;
    }
    
    public X509CRL getCRL() {
        return crl;
    }
}
