/*
 * Wraps reply-token contents with the integrity algorithm and the integrity value, as a
 * three-element sequence in that order. The building constructor resolves the algorithm by name.
 * init decodes each position in turn and hands the re-encoded first element to the RepTIContents
 * decoder, which checks its own token id. Once construction completes, algId is set, and
 * getAlgName and getAlgParams rely on that.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.util.OID;
import com.garnetor.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.AlgorithmParameters;

import org.garnetor.security.util.RuntimeWrappedException;

public class RepTIToken extends Sequence {
    private RepTIContents repTIContents;
    private AlgorithmId algId; 
    private byte[] repTIInteg;

    public RepTIToken(RepTIContents repTIContents,
                      String algName, AlgorithmParameters algParams,
                      byte[] repTIInteg) {
        this.repTIContents = repTIContents;
        addComponent(this.repTIContents);
        // Same fallback as the header: the parameters are dropped when building with them fails,
        // and only a second failure becomes an unchecked exception.
        try {
            algId = new AlgorithmId(OID.getAlgOid(algName), algParams);
        } catch (Asn1Exception e) {
            try { 
                algId = new AlgorithmId(OID.getAlgOid(algName));
            } catch (Asn1Exception e1) {
                throw new RuntimeWrappedException("Unknown algorithm " + algName, e1);
            }
        }
        addComponent(algId);
        this.repTIInteg = repTIInteg;
        addComponent(new BitString(this.repTIInteg));
    }

    public RepTIToken(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public RepTIToken(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        // Positions are fixed: contents, algorithm, then the bit string. A different layout fails
        // on a cast or inside the nested decoders.
        repTIContents = new RepTIContents( ((Asn1) components.get(0)).encode() );
        algId = new AlgorithmId(((Asn1) components.get(1)).encode());
        repTIInteg = ((BitString) components.get(2)).getBytes();
    }

    public RepTIContents getRepTIContents() {
        return repTIContents;
    }
   
    public AlgorithmId getAlgId() {
        return algId;
    }

    public String getAlgName() {
        return OID.getAlgName(algId.getOid());
    }

    public AlgorithmParameters getAlgParams() {
        return algId.getParams();
    }

    public byte[] getRepTIInteg() {
        return repTIInteg;
    }
}
