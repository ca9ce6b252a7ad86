package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Represents the <code>SPKM-MIC</code> type.
 */
public class SpkmMic extends Sequence {
	
	/**
	 * MicHeader component within SpkmMic
	 */
	private MicHeader micHeader;
	
	/**
	 * IntegCksum component within SpkmMic
	 */
	private byte[] intCksum;

	/**
	 * Constructs a new <code>SpkmMic</code> object from the given
	 * <code>MicHeader</code> and integrity checksum. 
	 */
	public SpkmMic(MicHeader micHeader, byte[] intCksum) {
		
		this.micHeader = micHeader;
		addComponent(this.micHeader);
		
		this.intCksum = intCksum;
		addComponent(new BitString(this.intCksum));
	}
	
	/**
	 * Constructs a new <code>SpkmMic</code> object from the given 
	 * encoded array of bytes.
	 */
	public SpkmMic(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}
	
	/**
	 * Constructs a new <code>SpkmMic</code> object from the given 
     * encoded <code>InputStream</code>.
	 */
	public SpkmMic(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		micHeader = new MicHeader(((Asn1)components.get(0)).encode());
		intCksum = ((BitString)components.get(1)).getBytes();
	}
	
	/**
	 * Returns the <code>MicHeader</code> object associated with this type.
	 */
	public MicHeader getMicHeader() {
		return micHeader;
	}
	
	/**
	 * Returns the integrity checksum stored by this type.
	 */
	public byte[] getIntCksum() {
		return intCksum;
	}
}
