package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * <p>Represents the <code>SPKM-Req</code> type.
 */
public class SpkmReq extends Sequence {
	
	/**
	 * ReqToken component within SpkmReq
	 */
	private ReqToken requestToken;
	
	/**
	 * CertifData component within SpkmReq
	 */
	private CertificationData certifData;
	
	/**
	 * Constructs a new <code>SpkmReq</code> object from the given
	 * <code>ReqToken</code> and <code>CertificationData</code>.
	 */
	public SpkmReq(
		ReqToken requestToken,
		CertificationData certifData)
	{
		this.requestToken = requestToken;
		addComponent(this.requestToken);
		
		this.certifData = certifData;
		if (certifData != null) {
			Implicit imp = new Implicit((byte)0x80, (byte)0x00);
			imp.addComponent(this.certifData);
			addComponent(imp);
		}
	}
	
	/**
	 * Constructs a new <code>SpkmReq</code> object from the given 
	 * encoded array of bytes.
	 */
	public SpkmReq(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}
	
	/**
	 * Constructs a new <code>SpkmReq</code> object from the given 
     * encoded <code>InputStream</code>.
	 */
	public SpkmReq(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		requestToken = new ReqToken(((Asn1)components.get(0)).encode());
		if (components.size() > 1) {
			Asn1 comp = (Asn1)components.get(1);
			switch (comp.getTagNumber()) {
			case 0: 
				certifData = new CertificationData(comp.encode());
				break;
			case 1:
				// tag 1 is accepted and ignored
				break;
			default:
				throw new Asn1Exception("Bad tag number");
			}
		}
	}
	
	/**
	 * Returns the <code>ReqToken</code> object for this type.
	 */
	public ReqToken getRequestToken() {
		return requestToken;
	}
	
	/**
	 * Returns the <code>CertificationData</code> object for this type.
	 */
	public CertificationData getCertifData() {
		return certifData;
	}
}
