package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * <p>Represents the <code>REP-IT-TOKEN</code> type.
 */
public class RepITToken extends Sequence {
	
	private int tokId = 0x0300;
	
	private byte[] contextId;
	
	private byte[] randSrc;
	
	private byte[] randTarg;
	
	private X500Name targName;
	
	private X500Name srcName;
	
	private byte[] keyEstbRep;
	
	/**
	 * Constructs a new <code>RepITToken</code> object from the given
	 * <code>contextId</code>, <code>randSrc</code>, <code>randTarg</code>,
	 * <code>targName</code>, <code>srcName</code> and
	 * <code>keyEstbRep</code>; the last two may be null.
	 */
	public RepITToken(
		byte[] contextId,
		byte[] randSrc,
		byte[] randTarg,
		X500Name targName,
		X500Name srcName,
		byte[] keyEstbRep)
	{
		addComponent(new com.garnetor.security.asn1.Integer(tokId));
		
		this.contextId = contextId;
		addComponent(new BitString(this.contextId));
		
		this.randSrc = randSrc;
		addComponent(new BitString(this.randSrc));
		
		this.randTarg = randTarg;
		addComponent(new BitString(this.randTarg));
		
		this.targName = targName;
		addComponent(this.targName);
		
		this.srcName = srcName;
		if (srcName != null) {
			addComponent(this.srcName);
		}
		
		this.keyEstbRep = keyEstbRep;
		if (keyEstbRep != null) {
			addComponent(new BitString(this.keyEstbRep));
		}
	}
	
	/**
	 * Constructs a new <code>RepITToken</code> object from the given 
	 * encoded array of bytes.
	 */
	public RepITToken(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}
	
	/**
	 * Constructs a new <code>RepITToken</code> object from the given 
	 * encoded <code>InputStream</code>.
	 */
	public RepITToken(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		int i = 0;
		
		doDecode(encoded);
		
		tokId = ((com.garnetor.security.asn1.Integer)components.get(i++)).getInt();
		if (tokId != 0x0300)
			throw new Asn1Exception("Invalid token id");
		
		contextId = ((BitString)components.get(i++)).getBytes();
		randSrc = ((BitString)components.get(i++)).getBytes();
		randTarg = ((BitString)components.get(i++)).getBytes();
		targName = new X500Name(((Asn1)components.get(i++)).encode());
		
		if (i == components.size()) return;
		// the optional src-name is a Name, key-estb-rep a BIT STRING
		if (components.get(i) instanceof Sequence) {
			srcName = new X500Name(((Asn1)components.get(i)).encode());
			if (++i == components.size()) return;
		}
		keyEstbRep = ((BitString)components.get(i)).getBytes();
	}
	
	/**
	 * Returns the encoded <code>ContextId</code> bytes stored by this type.
	 */
	public byte[] getContextId() {
		return contextId;
	}
	
	/**
	 * Returns the initiator's random number.
	 */
	public byte[] getRandSrc() {
		return randSrc;
	}
	
	/**
	 * Returns the target's random number.
	 */
	public byte[] getRandTarg() {
		return randTarg;
	}
	
	/**
	 * Returns the target name.
	 */
	public X500Name getTargName() {
		return targName;
	}
	
	/**
	 * Returns the source name, null if absent.
	 */
	public X500Name getSrcName() {
		return srcName;
	}
	
	/**
	 * Returns the reply to the target's key establishment, null if absent.
	 */
	public byte[] getKeyEstbRep() {
		return keyEstbRep;
	}
}
