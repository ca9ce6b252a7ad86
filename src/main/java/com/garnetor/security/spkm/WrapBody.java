package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Represents the <code>WrapBody</code> type.
 */
public class WrapBody extends Sequence {
	
	/**
	 * IntegCksum component within WrapBody
	 */
	private byte[] intCksum;
	
	/**
	 * Data component within WrapBody
	 */
	private byte[] data;
	
	/**
	 * Constructs a new <code>WrapBody</code> object from the given
	 * integrity checksum and data.
	 */
	public WrapBody(byte[] intCksum, byte[] data) {
		this.intCksum = intCksum;
		addComponent(new BitString(this.intCksum));
		
		this.data = data;
		addComponent(new BitString(this.data));
	}

	/**
	 * Constructs a new <code>WrapBody</code> object from the given 
	 * encoded array of bytes.
	 */
	public WrapBody(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}

	/**
	 * Constructs a new <code>WrapBody</code> object from the given 
     * encoded <code>InputStream</code>.
	 */
	public WrapBody(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		intCksum = ((BitString)components.get(0)).getBytes();
		data = ((BitString)components.get(1)).getBytes();
	}
	
	/**
	 * Returns the encoded <code>IntegCksum</code> bytes stored by this type.
	 */
	public byte[] getIntCksum() {
		return intCksum;
	}
	
	/**
	 * Returns the encoded <code>Data</code> bytes stored by this type.
	 */
	public byte[] getData() {
		return data;
	}
}
