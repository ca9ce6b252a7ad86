/*
 * Bundles a GSS context, mechanism OID and token type index, and formats them as one bracketed,
 * comma-separated string.
 */
package com.garnetor.security.spkm;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.Oid;

public class SpkmParseTokenResult {

	public GSSContext context;
	
	public Oid mechType;
	
	public int tokenType;
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("SpkmParseTokenResult[");
		buf.append(context).append(",");
		buf.append(mechType).append(",");
		// The token type is shown by name, so tokenType must be a valid index into
		// SpkmSupport.tokenTypes, or this throws ArrayIndexOutOfBoundsException.
		buf.append(SpkmSupport.tokenTypes[tokenType]).append("]");
		return buf.toString();
	}
}
