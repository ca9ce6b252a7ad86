package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Primitive;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Represents the <code>SeqNum</code> type: a sequence number and
 * a direction indicator.
 */
public class SeqNum extends Sequence {
	
	/**
	 * Num component within SeqNum
	 */
	private long num;
	
	/**
	 * Dir-ind component within SeqNum (BOOLEAN)
	 */
	private boolean dirInd;
	
	/**
	 * Constructs a new <code>SeqNum</code> object from the given
	 * sequence number and direction indicator.
	 */
	public SeqNum(long num, boolean dirInd) {
		this.num = num;
		addComponent(new com.garnetor.security.asn1.Integer(BigInteger.valueOf(this.num)));
		
		this.dirInd = dirInd;
		addComponent(new Primitive(1, new byte[] { dirInd ? (byte)0xFF : 0 }));
	}
	
	/**
	 * Constructs a new <code>SeqNum</code> object from the given 
	 * encoded array of bytes.
	 */
	public SeqNum(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}
	
	/**
	 * Constructs a new <code>SeqNum</code> object from the given 
     * encoded <code>InputStream</code>.
	 */
	public SeqNum(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		num = ((com.garnetor.security.asn1.Integer)components.get(0)).getBigInt().longValue();
		Primitive bool = (Primitive)components.get(1);
		if (bool.getTagNumber() != 1 || bool.getBytes().length != 1) {
			throw new Asn1Exception("Invalid direction indicator");
		}
		dirInd = bool.getBytes()[0] != 0;
	}
	
	/**
	 * Returns the sequence number.
	 */
	public long getNum() {
		return num;
	}
	
	/**
	 * Returns the direction indicator.
	 */
	public boolean getDirInd() {
		return dirInd;
	}
}
