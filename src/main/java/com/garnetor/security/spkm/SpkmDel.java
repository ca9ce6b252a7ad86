package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Represents the <code>SPKM-Del</code> type.
 */
public class SpkmDel extends Sequence {
	
	/**
	 * DelHeader component within SpkmDel
	 */
	private DelHeader delHeader;
	
	/**
	 * IntegCksum component within SpkmDel
	 */
	private byte[] intCksum;

	/**
	 * Constructs a new <code>SpkmDel</code> object from the given
	 * <code>DelHeader</code> and integrity checksum. 
	 */
	public SpkmDel(DelHeader delHeader, byte[] intCksum) {
		
		this.delHeader = delHeader;
		addComponent(this.delHeader);
		
		this.intCksum = intCksum;
		addComponent(new BitString(this.intCksum));
	}
	
	/**
	 * Constructs a new <code>SpkmDel</code> object from the given 
	 * encoded array of bytes.
	 */
	public SpkmDel(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}
	
	/**
	 * Constructs a new <code>SpkmDel</code> object from the given 
     * encoded <code>InputStream</code>.
	 */
	public SpkmDel(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		delHeader = new DelHeader(((Asn1)components.get(0)).encode());
		intCksum = ((BitString)components.get(1)).getBytes();
	}
	
	/**
	 * Returns the <code>DelHeader</code> object associated with this type.
	 */
	public DelHeader getDelHeader() {
		return delHeader;
	}
	
	/**
	 * Returns the integrity checksum stored by this type.
	 */
	public byte[] getIntCksum() {
		return intCksum;
	}
}
