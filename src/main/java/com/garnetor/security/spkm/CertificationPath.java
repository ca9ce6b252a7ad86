package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Represents the <code>CertificationPath</code> type. It carries an X.509
 * certificate chain: the user's certificate as <code>userCertif</code> [1],
 * the certificates of the CAs as the forward certificates [0] of the
 * <code>CertificatePair</code>s of <code>theCACertificates</code> [4].
 */
public class CertificationPath extends Sequence {
	
	/**
	 * The certificate chain, the user's certificate first
	 */
	private X509Certificate[] certChain;
	
	/**
	 * Constructs a new <code>CertificationPath</code> object from the given
	 * certificate chain, the user's certificate first.
	 */
	public CertificationPath(X509Certificate[] certChain) throws Asn1Exception {
		this.certChain = certChain;
		
		Implicit imp = new Implicit((byte)0x80, (byte)0x01);
		imp.addComponent(certificate(certChain[0]));
		addComponent(imp);
		
		if (certChain.length > 1) {
			Sequence caCerts = new Sequence();
			for (int i = 1; i < certChain.length; i++) {
				Implicit forward = new Implicit((byte)0x80, (byte)0x00);
				forward.addComponent(certificate(certChain[i]));
				Sequence pair = new Sequence();
				pair.addComponent(forward);
				caCerts.addComponent(pair);
			}
			imp = new Implicit((byte)0x80, (byte)0x04);
			imp.addComponent(caCerts);
			addComponent(imp);
		}
	}
	
	/**
	 * Constructs a new <code>CertificationPath</code> object from the given 
	 * encoded array of bytes.
	 */
	public CertificationPath(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}
	
	/**
	 * Constructs a new <code>CertificationPath</code> object from the given 
     * encoded <code>InputStream</code>.
	 */
	public CertificationPath(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private CertificationPath() {
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		ArrayList chain = new ArrayList();
		for (Iterator it = components.iterator(); it.hasNext();) {
			Asn1 comp = (Asn1)it.next();
			switch (comp.getTagNumber()) {
			case 1:
				chain.add(0, certificate(comp.encode()));
				break;
			case 4:
				for (Iterator pairs = components(comp.encode()).iterator(); pairs.hasNext();) {
					Iterator pair = components(((Asn1)pairs.next()).encode()).iterator();
					while (pair.hasNext()) {
						Asn1 cert = (Asn1)pair.next();
						if (cert.getTagNumber() == 0) {
							chain.add(certificate(cert.encode()));
						}
					}
				}
				break;
			case 0:
			case 2:
			case 3:
				// key ids and the verification certificate are accepted and ignored
				break;
			default:
				throw new Asn1Exception("Bad tag number");
			}
		}
		certChain = (X509Certificate[])chain.toArray(new X509Certificate[chain.size()]);
	}
	
	/**
	 * Returns the components of the given encoded constructed element.
	 */
	private static Vector components(byte[] encoded) throws Asn1Exception {
		CertificationPath cons = new CertificationPath();
		cons.doDecode(new ByteArrayInputStream(encoded));
		return cons.components;
	}
	
	private static Asn1 certificate(X509Certificate cert) throws Asn1Exception {
		try {
			return Asn1.decode(new ByteArrayInputStream(cert.getEncoded()));
		} catch (CertificateException e) {
			throw new Asn1Exception(e.getMessage());
		}
	}
	
	/**
	 * Returns the certificate of the given encoding, whatever its tag.
	 */
	private static X509Certificate certificate(byte[] encoded) throws Asn1Exception {
		encoded[0] = 0x30;
		try {
			return (X509Certificate)CertificateFactory.getInstance("X509").
				generateCertificate(new ByteArrayInputStream(encoded));
		} catch (CertificateException e) {
			throw new Asn1Exception(e.getMessage());
		}
	}
	
	/**
	 * Returns the certificate chain, the user's certificate first.
	 */
	public X509Certificate[] getCertChain() {
		return certChain;
	}
}
