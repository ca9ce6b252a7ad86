package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;

import java.io.InputStream;

/**
 * <p>Represents the <code>ERROR-TOKEN</code> type.
 */
public class ErrorToken extends Sequence {
	
	private int tokId = 0x0400;
	
	private byte[] contextId;
	
	/**
	 * Constructs a new <code>ErrorToken</code> object for the context
	 * of the given <code>contextId</code>.
	 */
	public ErrorToken(byte[] contextId) {
		addComponent(new com.garnetor.security.asn1.Integer(tokId));
		
		this.contextId = contextId;
		addComponent(new BitString(this.contextId));
	}
	
	/**
	 * Constructs a new <code>ErrorToken</code> object from the given 
	 * encoded <code>InputStream</code>.
	 */
	public ErrorToken(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		tokId = ((com.garnetor.security.asn1.Integer)components.get(0)).getInt();
		if (tokId != 0x0400)
			throw new Asn1Exception("Invalid token id");
		contextId = ((BitString)components.get(1)).getBytes();
	}
	
	/**
	 * Returns the encoded <code>ContextId</code> bytes stored by this type.
	 */
	public byte[] getContextId() {
		return contextId;
	}
}
