package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Represents the <code>SPKM-WRAP</code> type.
 */
public class SpkmWrap extends Sequence {
	
	/**
	 * WrapHeader component within SpkmWrap
	 */
	private WrapHeader wrapHeader;
	
	/**
	 * WrapBody component within SpkmWrap
	 */
	private WrapBody wrapBody;

	/**
	 * Constructs a new <code>SpkmWrap</code> object from the given
	 * <code>WrapHeader</code> and <code>WrapBody</code>. 
	 */
	public SpkmWrap(WrapHeader wrapHeader, WrapBody wrapBody) {
		
		this.wrapHeader = wrapHeader;
		addComponent(this.wrapHeader);
		
		this.wrapBody = wrapBody;
		addComponent(this.wrapBody);
	}
	
	/**
	 * Constructs a new <code>SpkmWrap</code> object from the given 
	 * encoded array of bytes.
	 */
	public SpkmWrap(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}
	
	/**
	 * Constructs a new <code>SpkmWrap</code> object from the given 
     * encoded <code>InputStream</code>.
	 */
	public SpkmWrap(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		wrapHeader = new WrapHeader(((Asn1)components.get(0)).encode());
		wrapBody = new WrapBody(((Asn1)components.get(1)).encode());
	}
	
	/**
	 * Returns the <code>WrapHeader</code> object associated with this type.
	 */
	public WrapHeader getWrapHeader() {
		return wrapHeader;
	}
	
	/**
	 * Returns the <code>WrapBody</code> object associated with this type.
	 */
	public WrapBody getWrapBody() {
		return wrapBody;
	}
}
