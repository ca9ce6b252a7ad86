/*
 * Builds and reads a header sequence with a fixed token id, a context id bit string, an optional
 * integrity algorithm under tag number 0 and an optional send sequence number under tag number 1.
 * The first constructor appends these in that order and leaves out any optional part that is null.
 * Both decoding constructors go through init, which walks the decoded components by index.
 * getAlgName and getAlgParams return null when no algorithm was set or decoded.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.util.OID;
import com.garnetor.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.AlgorithmParameters;

import org.garnetor.security.util.RuntimeWrappedException;

public class MicHeader extends Sequence {
    private int tokId = 0x0101;
    private byte[] contextId;
    private AlgorithmId intAlg;
    private SeqNum sndSeq; 

    public MicHeader(byte[] contextId, String algName,
                     AlgorithmParameters algParams, SeqNum sndSeq) {
        addComponent(new com.garnetor.security.asn1.Integer(tokId));
        this.contextId = contextId;
        addComponent(new BitString(this.contextId));
        if (algName != null) {
            try {
                // If building the identifier with the parameters fails, it is retried without
                // them. Only a second failure is wrapped, as an unchecked exception, so this
                // constructor declares no checked exception.
                intAlg = new AlgorithmId(OID.getAlgOid(algName), algParams);
            } catch (Asn1Exception e) {
                try { 
                    intAlg = new AlgorithmId(OID.getAlgOid(algName));
                } catch (Asn1Exception e1) {
                    throw new RuntimeWrappedException("Unknown algorithm " + algName, e1);
                } 
            }
            // init tests for this tag number to recognize the algorithm when decoding.
            Implicit imp = new Implicit((byte) -128, (byte) 0);
            imp.addComponent(intAlg);
            addComponent(imp);
        }
        this.sndSeq = sndSeq;
        if (sndSeq != null) {
            Implicit imp = new Implicit((byte) -128, (byte) 1);
            imp.addComponent(this.sndSeq);
            addComponent(imp);
        }
    }

    public MicHeader(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public MicHeader(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
	int i = 0;
        doDecode(encoded);
        tokId = ((com.garnetor.security.asn1.Integer) components.get(i++)).getInt();
	// Any other token id is rejected before the remaining components are read.
	if (tokId != 0x0101)
	    throw new Asn1Exception("Invalid token id");
        contextId = ((BitString) components.get(i++)).getBytes();
	// A header with only the two mandatory components leaves intAlg and sndSeq null.
	if (i == components.size())
	    return;
	Asn1 comp = (Asn1) components.get(i);
	// With no tag 0 element, the same component is tested for tag 1 below, so a sequence number
	// can appear without an algorithm; any other tag is an error.
	if (comp.getTagNumber() == 0) {
	    intAlg = new AlgorithmId(comp.encode());		
	    i++;
	    if (i == components.size())
		return;
	}
	comp = (Asn1) components.get(i);
	if (comp.getTagNumber() == 1)
		sndSeq = new SeqNum(comp.encode());
	else 
	    throw new Asn1Exception("Bad tag number");
   }

    public byte[] getContextId() {
        return contextId;
    }

    public AlgorithmId getIntAlg() {
        return intAlg;
    }

    public String getAlgName() {
        if (intAlg != null)
            return OID.getAlgName(intAlg.getOid());
        else 
            return null;
    }

    public AlgorithmParameters getAlgParams() {
        if (intAlg != null)
            return intAlg.getParams();
        else
            return null;
    }

    public SeqNum getSndSeq() {
        return sndSeq;
    }
}
