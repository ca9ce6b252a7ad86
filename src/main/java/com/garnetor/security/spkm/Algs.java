/*
 * Models a list of algorithm identifiers as an ASN.1 SEQUENCE. The array constructor adds each
 * AlgorithmId as a component in array order. The byte and stream constructors decode the sequence
 * and rebuild the array from its components.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;

public class Algs extends Sequence {
    private AlgorithmId[] algs;
    
    public Algs(AlgorithmId[] algs) {
        // The caller's array is kept as given, and getAlgs returns that same reference.
        this.algs  =  algs;

        for (int i=0; i<algs.length; i++) {
            addComponent(this.algs[i]);
        }
    }
    
    public Algs(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }
    
    public Algs(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }
    
    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);

        int len = components.size();
        int i = 0;
        algs = new AlgorithmId[len];
        for (Iterator it=components.iterator(); it.hasNext();) {
            // Each decoded component is re-encoded and parsed again as an AlgorithmId, so the
            // array keeps the encoded order.
            algs[i++] = new AlgorithmId(((Asn1)it.next()).encode());
        }
    }

    public AlgorithmId[] getAlgs() {
        return algs;
    }
}
