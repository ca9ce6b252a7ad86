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

/**
 * Represents the <code>Del-Header</code> type.
 */
public class DelHeader extends Sequence {
	
	/**
	 * Token id of this header. Decoding rejects any other value.
	 */
	private int tokId = 0x0301;
	
	private byte[] contextId;
	
	private AlgorithmId intAlg;
	
	private AlgorithmId confAlg;
	
	private SeqNum sndSeq;
	
	/**
	 * Constructs a new <code>DelHeader</code> object from the given
	 * <code>contextId</code>, <code>intAlgName</code>,
	 * <code>intAlgParameters</code>, <code>confAlgName</code>,
	 * <code>confAlgParameters</code>, and <code>sndSeq</code>. 
	 */
	public DelHeader(
		byte[] contextId,
		String intAlgName,
		AlgorithmParameters intAlgParams,
		String confAlgName,
		AlgorithmParameters confAlgParams,
		SeqNum sndSeq) 
	{
		// Component order is token id, context id, then the optional [0] intAlg, [1] confAlg and
		// [2] sndSeq. init depends on this order.
		addComponent(new com.garnetor.security.asn1.Integer(tokId));
		
		this.contextId = contextId;
		addComponent(new BitString(this.contextId));

		// If the parameters cannot be encoded, the algorithm id is made without them. An unknown
		// name is a runtime failure.
		if (intAlgName != null) {
			try {
				intAlg = new AlgorithmId(OID.getAlgOid(intAlgName), intAlgParams);
			} catch (Asn1Exception e) {
				/* Fall back to an algorithm id without parameters. */
				try {
					intAlg = new AlgorithmId(OID.getAlgOid(intAlgName));
				} catch (Asn1Exception fatal) {
					throw new RuntimeWrappedException("Unknown algorithm " + intAlgName, fatal);
				}
			}
			// Class 0x80 is context-specific. init tells the optional fields apart by these tag
			// numbers.
			Implicit imp = new Implicit((byte)0x80, (byte)0x00);
			imp.addComponent(intAlg);
			addComponent(imp);	
		}

		if (confAlgName != null) {
			try {
				confAlg = new AlgorithmId(OID.getAlgOid(confAlgName), confAlgParams);
			} catch (Asn1Exception e) {
				/* Fall back to an algorithm id without parameters. */
				try {
					confAlg = new AlgorithmId(OID.getAlgOid(confAlgName));
				} catch (Asn1Exception fatal) {
					throw new RuntimeWrappedException("Unknown algorithm " + confAlgName, fatal);
				}
			}
			Implicit imp = new Implicit((byte)0x80, (byte)0x01);
			imp.addComponent(confAlg);
			addComponent(imp);	
		}

		this.sndSeq = sndSeq;
		if (sndSeq != null) {
			Implicit imp = new Implicit((byte)0x80, (byte)0x02);
			imp.addComponent(this.sndSeq);
			addComponent(imp);	
		}
	}
	
	/**
	 * Constructs a new <code>DelHeader</code> object from the given 
	 * encoded array of bytes.
	 */
	public DelHeader(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}
	
	/**
	 * Constructs a new <code>DelHeader</code> object from the given 
     * encoded <code>InputStream</code>.
	 */
	public DelHeader(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		int i = 0;
		
		doDecode(encoded);

		// The first two components must be an INTEGER and a BIT STRING; anything else fails the
		// cast.
		tokId = ((com.garnetor.security.asn1.Integer)components.get(i++)).getInt();
		if (tokId != 0x0301) 
			throw new Asn1Exception("Invalid token id");
		
		contextId = ((BitString)components.get(i++)).getBytes();
		
		// Each optional field may be absent, but those present must come in the order 0, 1, 2. A
		// repeated or out-of-order tag ends in "Bad tag number".
		if (i == components.size()) return;
		Asn1 comp = (Asn1)components.get(i);
		if (comp.getTagNumber() == 0) {
			intAlg = new AlgorithmId(comp.encode());
			if (++i == components.size()) return;
		}
		
		comp = (Asn1)components.get(i);
		if (comp.getTagNumber() == 1) {
			confAlg = new AlgorithmId(comp.encode());
			if (++i == components.size()) return;
		}

		comp = (Asn1)components.get(i);
		if (comp.getTagNumber() == 2) {
			sndSeq = new SeqNum(comp.encode());
			// Components after sndSeq are not read.
			return;
		} else {
			throw new Asn1Exception("Bad tag number");
		}
	}
	
	/**
	 * Returns the encoded <code>ContextId</code> bytes stored by
	 * this type.
	 */
	public byte[] getContextId() {
		return contextId;
	}
	
	/**
	 * Returns the <code>IntAlgorithm</code> object stored
	 * by this type.
	 */
	public AlgorithmId getIntAlg() {
		return intAlg;
	}
	
	/**
	 * Returns the <code>IntAlgorithm</code> name.
	 */
	public String getIntAlgName() {
		if (intAlg != null) {
			return OID.getAlgName(intAlg.getOid());
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the <code>IntAlgorithm</code> parameters.
	 */
	public AlgorithmParameters getIntAlgParams() {
		if (intAlg != null) {
			return intAlg.getParams();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the <code>ConfAlgorithm</code> object stored
	 * by this type. 
	 */
	public AlgorithmId getConfAlg() {
		return confAlg;
	}
	
	/**
	 * Returns the <code>ConfAlgorithm</code> name.
	 */	
	public String getConfAlgName() {
		if (confAlg != null) {
			return OID.getAlgName(confAlg.getOid());
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the <code>ConfAlgorithm</code>  parameters.
	 */	
	public AlgorithmParameters getConfAlgParams() {
		if (confAlg != null) {
			return confAlg.getParams();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the <code>SeqNum</code> object stored by this type.
	 */
	public SeqNum getSndSeq() {
		return sndSeq;
	}
}
