package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * <p>Represents the <code>SPKM-REP-TI</code> type.
 */
public class SpkmRepTI extends Sequence {
	
	/**
	 * RepTIToken component within SpkmRepTI
	 */
	private RepTIToken responseToken;
	
	/**
	 * CertifData component within SpkmRepTI
	 */
	private CertificationData certifData;
	
	/**
	 * Constructs a new <code>SpkmRepTI</code> object from the given
	 * <code>RepTIToken</code> and <code>CertificationData</code>
	 * (null when the initiator did not ask for it).
	 */
	public SpkmRepTI(
		RepTIToken responseToken,
		CertificationData certifData)
	{
		this.responseToken = responseToken;
		addComponent(this.responseToken);
		
		this.certifData = certifData;
		if (certifData != null) {
			Implicit imp = new Implicit((byte)0x80, (byte)0x00);
			imp.addComponent(this.certifData);
			addComponent(imp);
		}
	}
	
	/**
	 * Constructs a new <code>SpkmRepTI</code> object from the given 
	 * encoded array of bytes.
	 */
	public SpkmRepTI(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}
	
	/**
	 * Constructs a new <code>SpkmRepTI</code> object from the given 
	 * encoded <code>InputStream</code>.
	 */
	public SpkmRepTI(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		responseToken = new RepTIToken(((Asn1)components.get(0)).encode());
		if (components.size() > 1) {
			Asn1 comp = (Asn1)components.get(1);
			if (comp.getTagNumber() == 0) {
				certifData = new CertificationData(comp.encode());
			} else {
				throw new Asn1Exception("Bad tag number");
			}
		}
	}
	
	/**
	 * Returns the <code>RepTIToken</code> object for this type.
	 */
	public RepTIToken getResponseToken() {
		return responseToken;
	}
	
	/**
	 * Returns the <code>CertificationData</code> object for this type.
	 */
	public CertificationData getCertifData() {
		return certifData;
	}
}
