package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.util.OID;
import com.garnetor.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.AlgorithmParameters;

import org.garnetor.security.util.RuntimeWrappedException;

/**
 * <p>Represents the <code>SPKM-ERROR</code> type.
 */
public class SpkmError extends Sequence {
	
	/**
	 * ErrorToken component within SpkmError
	 */
	private ErrorToken errorToken;
	
	/**
	 * AlgId component within SpkmError
	 */
	private AlgorithmId algId;

	/**
	 * Integrity component within SpkmError
	 */
	private byte[] integrity;
	
	/**
	 * Constructs a new <code>SpkmError</code> object from the given
	 * <code>ErrorToken</code>, <code>algName</code>,
	 * <code>algParams</code> and <code>integrity</code>. 
	 */
	public SpkmError(
		ErrorToken errorToken,
		String algName,
		AlgorithmParameters algParams,
		byte[] integrity) 
	{
		// Component order is errorToken, algId, integrity; init reads them back by index 0, 1 and
		// 2.
		this.errorToken = errorToken;
		addComponent(this.errorToken);
		
		// If the parameters cannot be encoded, the algorithm id is made without them. An unknown
		// name is a runtime failure.
		try {
			algId = new AlgorithmId(OID.getAlgOid(algName), algParams);
		} catch (Asn1Exception e) {
			/* Fall back to an algorithm id without parameters. */
			try {
				algId = new AlgorithmId(OID.getAlgOid(algName));
			} catch (Asn1Exception fatal) {
				throw new RuntimeWrappedException("Unknown algorithm " + algName, fatal);
			}
		}
		addComponent(algId);
		
		this.integrity = integrity;
		// The integrity value goes out as a BIT STRING with no unused bits.
		addComponent(new BitString(this.integrity));
	}

	/**
	 * Constructs a new <code>SpkmError</code> object from the given 
	 * encoded array of bytes.
	 */
	public SpkmError(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}

	/**
	 * Constructs a new <code>SpkmError</code> object from the given 
     * encoded <code>InputStream</code>.
	 */
	public SpkmError(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		// The token is parsed again from the re-encoded component.
		errorToken = new ErrorToken(new ByteArrayInputStream(((Asn1)components.get(0)).encode()));
		algId = new AlgorithmId(((Asn1)components.get(1)).encode());
		// Fewer than three components, or a third that is not a BIT STRING, fails here.
		integrity = ((BitString)components.get(2)).getBytes();
	}
	
	/**
	 * Returns the <code>ErrorToken</code> object for this type. 
	 */
	public ErrorToken getErrorToken() {
		return errorToken;
	}
	
	/**
	 * Returns the <code>AlgorithmId</code> object for this type.
	 */
	public AlgorithmId getAlgId() {
		return algId;
	}
	
	/**
	 * Returns the algorithm name from the algId object.
	 */
	public String getAlgName() {
		// algId is set by every constructor, so this holds after construction.
		return OID.getAlgName(algId.getOid());
	}
	
	/**
	 * Returns the algorithm parameters from the algId object.
	 */
	public AlgorithmParameters getAlgParams() {
		return algId.getParams();
	}
	
	/**
	 * Returns the <code>Integrity</code> bytes stored by this type.
	 */
	public byte[] getIntegrity() {
		return integrity;
	}
}
