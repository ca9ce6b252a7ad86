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
 * <p>Represents the <code>ReqToken</code> type.
 */
public class ReqToken extends Sequence {
	
	/**
	 * ReqContents component within ReqToken
	 */
	private ReqContents reqContents;
	
	/**
	 * AlgId component within ReqToken
	 */
	private AlgorithmId algId;

	/**
	 * ReqInteg component within ReqToken
	 */
	private byte[] reqIntegrity;
	
	/**
	 * Constructs a new <code>ReqToken</code> object from the given
	 * <code>ReqContents</code>, <code>algName</code>,
	 * <code>algParams</code> and <code>reqIntegrity</code>. 
	 */
	public ReqToken(
		ReqContents reqContents,
		String algName,
		AlgorithmParameters algParams,
		byte[] reqIntegrity) 
	{
		this.reqContents = reqContents;
		// Components go in the order ReqContents, AlgorithmId, ReqInteg. init reads them back by
		// position 0, 1 and 2, so the two orders must match.
		addComponent(this.reqContents);
		
		try {
			// Parameters that cannot be encoded give an id without them. An unknown name fails
			// both attempts and is rethrown unchecked, as this constructor declares no
			// Asn1Exception.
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
		
		// The caller's array is stored by reference, not copied.
		this.reqIntegrity = reqIntegrity;
		addComponent(new BitString(this.reqIntegrity));
	}

	/**
	 * Constructs a new <code>ReqToken</code> object from the given 
	 * encoded array of bytes.
	 */
	public ReqToken(byte[] encoded) throws Asn1Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
		init(bin);
	}

	/**
	 * Constructs a new <code>ReqToken</code> object from the given 
     * encoded <code>InputStream</code>.
	 */
	public ReqToken(InputStream encoded) throws Asn1Exception {
		init(encoded);
	}
	
	private void init(InputStream encoded) throws Asn1Exception {
		doDecode(encoded);
		// Each decoded component is encoded again and parsed into its typed form. A component of
		// the wrong type at a position fails the cast.
		reqContents = new ReqContents(((Asn1)components.get(0)).encode());
		algId = new AlgorithmId(((Asn1)components.get(1)).encode());
		reqIntegrity = ((BitString)components.get(2)).getBytes();
	}
	
	/**
	 * Returns the <code>ReqContents</code> object for this type. 
	 */
	public ReqContents getReqContents() {
		return reqContents;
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
		return OID.getAlgName(algId.getOid());
	}
	
	/**
	 * Returns the algorithm parameters from the algId object.
	 */
	public AlgorithmParameters getAlgParams() {
		return algId.getParams();
	}
	
	/**
	 * Returns the encoded <code>ReqInteg</code> bytes stored by this type.
	 */
	public byte[] getReqIntegrity() {
		return reqIntegrity;
	}
}
