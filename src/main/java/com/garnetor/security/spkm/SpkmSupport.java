package com.garnetor.security.spkm;

/**
 * <p>Constants shared by the SPKM token classes.
 */
public class SpkmSupport {
	
	/**
	 * Names of the SPKM token types, indexed by the
	 * <code>InitialContextToken.TYPE_SPKM_*</code> constants.
	 */
	public static final String[] tokenTypes = {
		"SPKM-REQ",
		"SPKM-REP-TI",
		"SPKM-REP-IT",
		"SPKM-ERROR",
		"SPKM-MIC",
		"SPKM-WRAP",
		"SPKM-DEL"
	};
}
